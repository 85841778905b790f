/*
 * Stand-in for DataDroid's NetworkConnection (DataDroid is not served): one HTTP call with form or
 * query parameters and extra headers. The system property tide.server, when set, sends every call
 * to that address (the stand-in server on this machine) instead of the URL's own host.
 */
package com.foxykeep.datadroid.network;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NetworkConnection {

    public enum Method {
        GET, POST, PUT, DELETE
    }

    public static final class ConnectionResult {
        public final Map<String, List<String>> headerMap;
        public final String body;

        ConnectionResult(Map<String, List<String>> headerMap, String body) {
            this.headerMap = headerMap;
            this.body = body;
        }
    }

    private final String url;
    private Method method = Method.GET;
    private HashMap<String, String> parameters = new HashMap<>();
    private HashMap<String, String> headers = new HashMap<>();

    /**
     * The context is ignored here. The library uses it to build its own User-Agent header, while
     * this connection sends HttpURLConnection's default.
     */
    public NetworkConnection(Context context, String url) {
        this.url = url;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setHeaderList(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public ConnectionResult execute() throws ConnectionException {
        try {
            String query = encode(parameters);
            boolean inBody = method == Method.POST || method == Method.PUT;
            String target = local(url) + (!inBody && !query.isEmpty() ? (url.contains("?") ? "&" : "?") + query : "");
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (inBody) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; in != null && (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
            }
            // an error status comes with the server's text as the message
            if (status / 100 != 2)
                throw new ConnectionException(body.toString("UTF-8"), status);
            return new ConnectionResult(connection.getHeaderFields(), body.toString("UTF-8"));
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    private static String encode(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (query.length() > 0)
                query.append('&');
            query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameter.getValue() == null ? "" : parameter.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private static String local(String url) {
        String server = System.getProperty("tide.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+/", server.endsWith("/") ? server : server + "/");
    }
}
