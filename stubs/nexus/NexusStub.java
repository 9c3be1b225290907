/*
 * A plain stand-in for a Nexus 2 server, which can't be run here, so that PatchDeleteJar can be tried
 * and tested. It serves <folder> as the repository "releases" and does only what the tool uses:
 * GET of a folder gives its JSON listing, DELETE removes a file or folder when the cookie carries the
 * session. Start: java stubs/nexus/NexusStub.java <folder> <port> <session-id>
 */
package nexus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class NexusStub {
    static final String CONTENT = "/nexus/service/local/repositories/releases/content/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Nexus stand-in on http://127.0.0.1:" + server.getAddress().getPort() + CONTENT);
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 takes a free port.
     */
    public static HttpServer start(File folder, int port, String sessionId) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(CONTENT, exchange -> {
            try {
                handle(exchange, folder, sessionId);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, File folder, String sessionId) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(CONTENT.length());
        File target = new File(folder, path);
        if ("DELETE".equals(exchange.getRequestMethod())) {
            if (!hasSession(exchange.getRequestHeaders().getFirst("Cookie"), sessionId)) {
                reply(exchange, 401, "text/plain", "Unauthorized");
            } else if (!target.exists()) {
                reply(exchange, 404, "text/plain", "Not Found");
            } else {
                try (Stream<Path> paths = Files.walk(target.toPath())) {
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
                exchange.sendResponseHeaders(204, -1);
            }
        } else if (target.isDirectory()) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + CONTENT + path;
            if (!base.endsWith("/")) {
                base += "/";
            }
            StringBuilder json = new StringBuilder("{\"data\":[");
            File[] children = target.listFiles();
            // Each listing entry here carries only resourceURI, text and leaf. Nexus 2 listing
            // entries also carry fields such as relativePath and lastModified.
            for (int i = 0; i < children.length; i++) {
                File child = children[i];
                String name = child.getName() + (child.isDirectory() ? "/" : "");
                json.append(i == 0 ? "" : ",")
                        .append("{\"resourceURI\":\"").append(quote(base + name))
                        .append("\",\"text\":\"").append(quote(child.getName()))
                        .append("\",\"leaf\":").append(child.isFile()).append('}');
            }
            reply(exchange, 200, "application/json", json.append("]}").toString());
        } else {
            // A GET of a file gives 404 in this stub, unlike Nexus, which serves the file's
            // content.
            reply(exchange, 404, "text/plain", "Not Found");
        }
    }

    static boolean hasSession(String cookieHeader, String sessionId) {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                if (cookie.trim().equals("NXSESSIONID=" + sessionId)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
