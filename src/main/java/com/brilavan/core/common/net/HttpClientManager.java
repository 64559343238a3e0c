/*
 * Sends one blocking POST of raw bytes and wraps the status code and the reply body in an
 * HttpResponse, and all callers share one instance. The request gets 10-second connect and read
 * timeouts and every given header before the body is written. Any Throwable along the way is
 * logged and turns into a null result, and the connection is disconnected in every case.
 */
package com.brilavan.core.common.net;

import com.brilavan.core.common.utils.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpClientManager {
    private static final HttpClientManager INSTANCE = new HttpClientManager();

    public static HttpClientManager getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the bytes with the given headers and waits for the reply; null when the server can't
     * be reached.
     */
    public HttpResponse postByteDataSync(String url, byte[] data, HashMap<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int code = connection.getResponseCode();
            // getInputStream throws for codes of 400 and up, so those replies read the error
            // stream instead. That stream can be null, which leaves the body null, so a 500 with
            // no content gives HttpResponse(500, null).
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = null;
            if (in != null) {
                try (InputStream stream = in) {
                    body = stream.readAllBytes();
                }
            }
            return new HttpResponse(code, body);
        } catch (Throwable throwable) {
            LogUtil.e("http", "postByteDataSync " + url + " Throwable: " + throwable);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
