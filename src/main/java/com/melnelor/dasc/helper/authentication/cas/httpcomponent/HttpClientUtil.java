package com.melnelor.dasc.helper.authentication.cas.httpcomponent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {
    /**
     * One client serves the whole process and is never closed, so its connection pool lasts until
     * the JVM ends.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * Runs the request on the shared client. The body is read into memory, which gives the connection
     * back to the pool, so callers need not close the response.
     */
    public static CloseableHttpResponse execute(HttpContext context, HttpUriRequest request) throws IOException {
        CloseableHttpResponse response = httpClient.execute(request, context);
        if (response.getEntity() != null) {
            // A BufferedHttpEntity can be read more than once, so getResult may be called
            // repeatedly on the same response.
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return response;
    }

    /**
     * The body as UTF-8 text.
     */
    public static String getResult(CloseableHttpResponse response) throws IOException {
        // UTF-8 applies only when the Content-Type names no charset. A response without a body has
        // a null entity, and EntityUtils rejects that with IllegalArgumentException.
        return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }
}
