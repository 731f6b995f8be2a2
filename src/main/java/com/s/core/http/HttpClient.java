/*
 * Sends one form-encoded POST to the configured API address plus a method name on a fresh
 * background thread, then hands the outcome to a ResponseCallback on the main thread. The worker
 * thread encodes params with encode(), writes the body and reads the status. It reads the body
 * with read() only for a 2xx status; otherwise it builds a status-line message, and any
 * IOException becomes code -1. The Handler, created on the caller's thread but bound to the main
 * looper, carries the result back to the main thread.
 */
package com.s.core.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.s.core.util.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends API requests off the main thread and answers on the main thread.
 */
public final class HttpClient {

    /**
     * Used for both connecting and reading, so a request that gets no answer ends after at most
     * about 15 s per phase with code -1.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Posts params form-encoded (type 2, the one request type) to the API address followed by
     * method; a 2xx body goes to onSuccess, an HTTP error status, or -1 where no answer came, to
     * onFailure.
     */
    public static void request(
            final Context context,
            final int type,
            final String method,
            final Map<String, String> params,
            final ResponseCallback callback
    ) {
        // Bound to the main looper whatever thread calls request, so both callback methods run on
        // the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, so concurrent requests run in parallel and their
        // callbacks may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String text;
                try {
                    // The base address is joined to method by plain concatenation, so the base
                    // must end with the separator; a base ending in "/" plus "login" gives
                    // ".../login".
                    HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getInstance().getApiUrl() + method).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(encode(params).getBytes("UTF-8"));
                    out.close();
                    code = connection.getResponseCode();
                    // Integer division accepts 200 to 299, for example 204 / 100 == 2. For other
                    // statuses the body is not read, and the text becomes a line such as "HTTP 500
                    // Internal Server Error".
                    text = code / 100 == 2 ? read(connection.getInputStream()) : "HTTP " + code + " " + connection.getResponseMessage();
                    connection.disconnect();
                } catch (IOException e) {
                    // Connection refused, timeouts and write failures all land here, and the
                    // exception message becomes the failure text.
                    code = -1;
                    text = e.getMessage();
                }
                // Copied into effectively final locals so the anonymous Runnable posted to the
                // main thread can capture them.
                final int answerCode = code;
                final String answerText = text;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answerCode / 100 == 2) {
                            callback.onSuccess(answerText);
                        } else {
                            callback.onFailure(answerCode, answerText);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Joins key=value pairs with '&', URL-encoding both sides as UTF-8 (a space becomes '+'). An
     * empty map gives an empty body.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    /**
     * Collects every byte before decoding, so a multi-byte UTF-8 character split across two
     * 4096-byte reads is still decoded whole.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
