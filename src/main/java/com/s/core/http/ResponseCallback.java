package com.s.core.http;

/**
 * Outcome of an HttpClient request, delivered on the main thread.
 */
public interface ResponseCallback {

    /**
     * The raw 2xx body, not yet parsed; it may be any text.
     */
    void onSuccess(String response);

    /**
     * code is the HTTP status, or -1 when no answer came.
     */
    void onFailure(int code, String message);
}
