package app.net;

import android.util.Base64;

import app.error.ServerException;
import app.ticket.request2.ProductLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Calls the operator's web service.
 * The method code is (credentials ? 4 : 0) + (GET 0, POST 1, PUT 2, DELETE 3); with credentials the
 * usr and pwd parameters also go as HTTP Basic authentication. A status other than 2xx is thrown as
 * a ServerException with the status, its reason and the server's text.
 */
public class HttpClient {

    private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE" };

    public static class HttpResponse {
        public int code;
        public String message;
        public String body;
        public Header[] headers;
    }

    public static HttpResponse request(String url, int method, HashMap<String, String> params)
            throws IOException, URISyntaxException, ServerException {
        return request(url, method, params, null);
    }

    public static HttpResponse request(String url, int method, HashMap<String, String> params, String ifModifiedSince)
            throws IOException, URISyntaxException, ServerException {
        String verb = METHODS[method % 4];
        boolean inBody = verb.equals("POST") || verb.equals("PUT");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0)
                query.append('&');
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        String server = System.getProperty("tide.server");
        if (server != null)
            url = url.replaceFirst("^https?://[^/]+/", server.endsWith("/") ? server : server + "/");
        URI uri = new URI(url + (!inBody && query.length() > 0 ? "?" + query : ""));

        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setRequestMethod(verb);
        for (Map.Entry<String, String> header : ProductLoader.getHeaders().entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        if (method >= 4) {
            String credentials = params.get("usr") + ":" + params.get("pwd");
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        if (ifModifiedSince != null)
            connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
        if (inBody) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes("UTF-8"));
            }
        }

        HttpResponse response = new HttpResponse();
        response.code = connection.getResponseCode();
        response.message = connection.getResponseMessage();
        InputStream in = response.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
            } finally {
                in.close();
            }
        }
        response.body = body.toString("UTF-8");
        List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() != null) {
                for (String value : field.getValue())
                    headers.add(new BasicHeader(field.getKey(), value));
            }
        }
        response.headers = headers.toArray(new Header[0]);
        connection.disconnect();

        if (response.code / 100 != 2)
            throw new ServerException(response.message, response.code, response.body);
        return response;
    }
}
