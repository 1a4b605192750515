package com.fenrovo.android.model.interfaces;

/**
 * Receives the server's reply to an issue report, on a worker thread.
 */
public interface ReportIssueCallbacks {
    void onReportResponse(String response);
}
