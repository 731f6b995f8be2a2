/*
 * Posts an analytics event named by method, with the map as its parameters, through
 * HttpClient.request and turns a successful reply into an ApiResponse. Success and failure are
 * both logged with the method name. The optional listener hears only of replies whose success flag
 * is set. reportSafely sends the same request with no listener and swallows exceptions.
 */
package com.s.core.analytics;

import android.content.Context;

import com.s.core.util.Log;
import com.s.core.model.ApiResponse;
import com.s.core.http.HttpClient;
import com.s.core.http.ResponseCallback;

import java.util.Map;

public final class AnalyticsReporter {

    /**
     * 提交Analytics
     */
    public static void report(
            final Context context,
            final String method,
            final Map<String, String> map,
            final ReportListener listener
    ) {
        HttpClient.request(
                context,
                2,
                method,
                map,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        ApiResponse entity = new ApiResponse(response);
                        if (entity.success) {
                            Log.info("Analytics " + method + " 提交成功");
                            // A null listener is allowed; server-side and transport failures never
                            // reach it and are only logged.
                            if (listener != null) {
                                listener.onReport(entity);
                            }
                        } else {
                            Log.error("Analytics " + method + " 提交失败，error is " + entity.errorMessage);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        Log.error("Analytics " + method + " 提交失败，error is " + message);
                    }
                }
        );
    }

    /**
     * 提交Analytics，忽略错误
     */
    public static void reportSafely(
            final Context context,
            final String method,
            final Map<String, String> map
    ) {
        // Only exceptions thrown while starting the request are caught here; failures reported
        // later through the callback are logged by report.
        try {
            report(context, method, map, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
