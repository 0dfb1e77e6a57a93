package com.fentario.OBSDK.Entities;

import org.json.JSONObject;

/**
 * OBWebView reporting settings. Each getter reads the key of its own name; values may be JSON
 * booleans and numbers or their strings, as a URL fragment gives them. An absent key keeps the
 * default: reporting on, threshold 80.
 */
public class OBSettings {

    private final boolean obwebviewReportingEnabled;
    private final int obwebviewReportingThreshold;

    public OBSettings(JSONObject json) {
        obwebviewReportingEnabled = json.optBoolean("isOBWebViewReportingEnabled", true);
        obwebviewReportingThreshold = json.optInt("obwebviewReportingThreshold", 80);
    }

    public boolean isOBWebViewReportingEnabled() {
        return obwebviewReportingEnabled;
    }

    public int obwebviewReportingThreshold() {
        return obwebviewReportingThreshold;
    }
}
