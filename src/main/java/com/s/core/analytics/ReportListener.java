package com.s.core.analytics;

import com.s.core.model.ApiResponse;

/**
 * Receives the successful answer to an analytics report.
 */
public interface ReportListener {

    /**
     * Failed reports never arrive here; AnalyticsReporterTest expects them only in the error log.
     */
    void onReport(ApiResponse response);
}
