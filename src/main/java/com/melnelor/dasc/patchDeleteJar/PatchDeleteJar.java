/*
 * Fetches a repository directory listing as JSON, picks the entries whose resource URI contains
 * the configured type, and sends an HTTP DELETE for the configured version under each one. main
 * builds a GET with a JSON accept header and parses the "data" array into per-entry JSON strings.
 * It then passes them to getDeleteURIListOfBdf and sends each DELETE with the cookie header,
 * counting only 204 replies as deletions. The listing URL and cookie can be overridden through
 * system properties, while type and version are fixed constants.
 */
package com.melnelor.dasc.patchDeleteJar;

import com.alibaba.fastjson.JSON;
import com.melnelor.dasc.helper.authentication.cas.httpcomponent.HttpClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;

public class PatchDeleteJar {
    /**
     * 查询路径
     */
    public static final String pathUrl = System.getProperty("pathUrl", "http://203.0.113.10:22280/nexus/service/local/repositories/releases/content/com/melnelor/?isLocal&_dc=1597729217808");
    /**
     * cookie信息
     */
    public static final String cookie = System.getProperty("cookie", "NXSESSIONID=<session-id>");
    /**
     * 删除的type类型
     */
    public static final String type = "bdf";
    /**
     * 删除的版本号
     */
    public static final String version = "6.19.0";
    /**
     * 运行之前请设置上述变量的值，其中URL为收集包列表的路径，下列参数类似
     */
    public static void main(String[] args) throws Exception {
        // 1.构建HttpGet对象并设置header
        HttpGet httpGet = new HttpGet(pathUrl);
        httpGet.setHeader("accept", "application/json");
        // 2.执行Http请求
        CloseableHttpResponse response = HttpClientUtil.execute(null, httpGet);
        // 3.取出所有的目录路径
        String data = HttpClientUtil.getResult(response);
        // The body is an object whose "data" field is an array; each element is kept as a raw JSON
        // string, and the filter methods parse it again to read resourceURI.
        String dataMap = JSON.parseObject(data).getString("data");
        List<String> pathMapList = JSON.parseArray(dataMap, String.class);
        // 4.根据查询到的目录信息筛选出bdf包即将删除的目录
        List<String> deleteURIList = getDeleteURIListOfBdf(pathMapList);
        // 5.循环删除
        int count = 0;
        for (String deleteURI : deleteURIList) {
            System.out.println("即将删除目录：" + deleteURI);
            HttpDelete httpDelete = new HttpDelete(deleteURI);
            // Only the DELETE requests carry the session cookie; the listing GET is sent without
            // it.
            httpDelete.setHeader("cookie", cookie);
            CloseableHttpResponse result = HttpClientUtil.execute(null, httpDelete);
            // A 204 counts as deleted, a 404 means the version folder is already absent, and
            // anything else is reported as a failure; in every case the loop goes on to the next
            // URI.
            if (result.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT){
                count ++;
                System.out.println("删除成功");
            } else if (result.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
                System.out.println("该目录不存在");
            } else {
                System.out.println("删除失败");
            }
        }
        System.out.println("共删除" + count + "个目录");
    }

    /**
     * 筛选出bdf包即将被删除的目录
     * @param pathMapList 所有目录的集合
     * @return deleteUriList
     */
    public static List<String> getDeleteURIListOfBdf(List<String> pathMapList) {
        List<String> deleteURIList = new ArrayList<>();
        for (String pathMap : pathMapList) {
            String resourceURI = JSON.parseObject(pathMap).getString("resourceURI");
            // This is a plain substring test, so any URI containing "bdf" anywhere qualifies, not
            // only a matching path segment.
            if (resourceURI.contains(type)) {
                // The version is appended directly, so resourceURI must already end with a slash;
                // e.g. ".../com/melnelor/bdf-core/" becomes ".../com/melnelor/bdf-core/6.19.0".
                String deleteURI = resourceURI + version;
                deleteURIList.add(deleteURI);
            }
        }
        return deleteURIList;
    }

    /**
     * Filters the same way as getDeleteURIListOfBdf but for URIs containing "dasc". "/dasc-sso/"
     * entries get a fixed release folder with a trailing slash, and the others get the shared
     * version constant.
     */
    public static List<String> getDeleteURIListOfDasc(List<String> pathMapList) {
        List<String> deleteURIList = new ArrayList<>();
        for (String pathMap : pathMapList) {
            String resourceURI = JSON.parseObject(pathMap).getString("resourceURI");
            // This check must come first: a "/dasc-sso/" URI also contains "dasc", so swapping the
            // branches would send it into the generic branch with the wrong version.
            if (resourceURI.contains("/dasc-sso/")) {
                String deleteURI = resourceURI + "3.5.2.42.RELEASE/";
                deleteURIList.add(deleteURI);
            } else if (resourceURI.contains("dasc")) {
                String deleteURI = resourceURI + version;
                deleteURIList.add(deleteURI);
            }
        }
        return deleteURIList;
    }
}
