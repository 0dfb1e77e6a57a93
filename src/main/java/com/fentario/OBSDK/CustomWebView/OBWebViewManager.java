package com.fentario.OBSDK.CustomWebView;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.fentario.OBSDK.Entities.OBSettings;
import com.fentario.OBSDK.HttpClient.OBHttpClient;
import com.fentario.OBSDK.Registration.RegistrationService;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Process-wide singleton holding the state of one paid-redirect load at a time. A new paid URL
 * resets it.
 */
public class OBWebViewManager {

    private Context ctx;
    private String partnerKey;
    private static OBWebViewManager mInstance = null;

    /*
     * These constants are used to recognize paid redirect URLs in the WebView.
     * Changing them changes which page loads get reported.
     * */
    private final static String PAID_OUTBRAIN_PREFIX = "paid.fentario.com";
    private final static String CWV_CONTEXT_FLAG = "cwvContext=";

    private final static String BI_SERVER_URL = "https://eventlog.fentario.com/logger/v1/mobile";
    private final String OBWEBVIEW_SHARED_PREFS_NAME = "OBWEBVIEW_SHARED_PREFS";
    private final String OBWEBVIEW_IS_ENABLE_KEY = "OBWEBVIEW_IS_ENABLE_KEY";
    private final String OBWEBVIEW_THRESHOLD_KEY = "OBWEBVIEW_THRESHOLD_KEY";
    private final static int REPORT_EVENT_PERCENT_LOAD = 100;
    private final static int REPORT_EVENT_FINISHED = 200;

    private String paidOutbrainUrl = null;
    private boolean alreadyReportedOnPercentLoad = false;
    private boolean alreadyReportedOnLoadComplete = false;
    private long loadStartDate = 0;

    private OBWebViewManager() {
    }

    public static OBWebViewManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new OBWebViewManager();
            // The application context is kept, so the singleton does not hold on to the Activity
            // or view that first asked for it.
            mInstance.ctx = context.getApplicationContext();
        }

        return mInstance;
    }

    public void checkUrlOnPageFinishedAndReportIfNeeded(final WebView webView, final String url) {
        if (null == url) {
            return;
        }

        // If URL is paid.outbrain with CWV flag then remember it and start timing the load
        if (url.contains(PAID_OUTBRAIN_PREFIX) && url.contains(CWV_CONTEXT_FLAG)) {
            // A new paid click starts fresh: both once-only flags are cleared and the elapsed-time
            // clock restarts.
            alreadyReportedOnPercentLoad = false;
            alreadyReportedOnLoadComplete = false;
            paidOutbrainUrl = url;
            loadStartDate = System.currentTimeMillis();
            // Only this widget context carries settings in the URL fragment.
            if (url.contains("cwvContext=app_js_widget")) {
                parseOdbSettingsFromPaidOutbrainUrl(url);
            }
            return;
        } else if (alreadyReportedOnLoadComplete) { // else check if already reported and abort.
            return;
        }

        // Last Check: identify the finished load by time.
        // If URL is still the same as the current one after the delay then deem it REPORT_EVENT_FINISHED.
        // The check is deferred by 500 ms on the calling thread's looper. Redirects that move on
        // within that window fail the URL comparison below and are not reported.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (alreadyReportedOnLoadComplete) // If Already Reported on Load Complete return immediately.
                    return;

                if (null == url)
                    return;

                // check that URL is in fact the current URL, and only if it is continue, else abort.
                if (url.equals(webView.getUrl())) {
                    if (paidOutbrainUrl != null) {
                        reportServerOnPercentLoad(REPORT_EVENT_PERCENT_LOAD, url);
                        paidOutbrainUrl = null;  // Reset paidOutbrainUrl to avoid sending it again by mistake
                        // Blocks further finished reports until the next paid URL clears the flag.
                        alreadyReportedOnLoadComplete = true;
                    }
                }
            }
        }, 500); // Time in milliSeconds to wait until check against current URL.
    }

    public void reportOnProgressAndReportIfNeeded(int progress, String url) {

        if (url == null) {
            return;
        }
        // Reports once per paid URL, and only for pages past the redirect, not the paid URL
        // itself. The threshold is re-read from preferences on every call.
        if (progress >= percentLoadThreshold() && paidOutbrainUrl != null && !alreadyReportedOnPercentLoad) {
            if (!url.contains(PAID_OUTBRAIN_PREFIX)) {
                reportServerOnPercentLoad(progress, url);
                alreadyReportedOnPercentLoad = true;
            }
        }
    }

    /**
     * Progress 100 is sent as event type REPORT_EVENT_FINISHED (200). Any other value, for example
     * 85 with the default threshold 80, is sent as REPORT_EVENT_PERCENT_LOAD (100).
     */
    private void reportServerOnPercentLoad(final int progress, String url) {
        if (!isReportingEnabled()) {
            return;
        }

        // Save event local data and call sendOBWebViewDataToServer.
        int eventType;
        if (100 == progress) // Report Load Complete or REPORT_EVENT_FINISHED.
            eventType = REPORT_EVENT_FINISHED;
        else  // Report progress is different than 100%.// REPORT_EVENT_PERCENT_LOAD.
            eventType = REPORT_EVENT_PERCENT_LOAD;

        //init map with post body data
        HashMap<String, Object> postData = preparePostBodyForServerReport(eventType, url, progress);
        if (postData == null) {
            return;
        }

        //call server
        sendOBWebViewDataToServer(postData);
    }

    private HashMap<String, Object> preparePostBodyForServerReport(int eventType, String url, int progress) {
        long executionTime = System.currentTimeMillis() - loadStartDate;
        String elapsedTime = String.valueOf(executionTime);
	// If the package lookup fails, app_ver is still sent, as an empty string.
	String appVersionString = "";
	try {
	    PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	    appVersionString = pInfo.versionName;
	} catch (PackageManager.NameNotFoundException e) {
	    Log.e("OBSDK", "preparePostBodyForServerReport() - getPackageName throw Exception: " + e.getLocalizedMessage());
	}

        // No body is built until setPartnerKey has been called with a non-null key and a paid URL
        // is pending.
        if ((paidOutbrainUrl != null) && (url != null) && (getPartnerKey()!=null)) {
            HashMap<String, Object> postData = new HashMap<String, Object>();
            postData.put("redirectURL", paidOutbrainUrl);
            postData.put("event_type", eventType);
            postData.put("event_data", progress);
            postData.put("threshold_setting", percentLoadThreshold());
            postData.put("elapsed_time", elapsedTime);
            postData.put("event_url", url);
            postData.put("partner_key", getPartnerKey());
            postData.put("sdk_version", RegistrationService.getOutbrainVersion());
            postData.put("app_ver", appVersionString);
            postData.put("network", getNetworkInterface(ctx));
            postData.put("event_group", "OBWebView");

            return postData;
        }

        Log.e("OBSDK", "preparePostBodyForServerReport() - Failed to build body because of null value.");
        return null;
    }

    private String getNetworkInterface(Context context) {

        if (OBConnectivity.isConnectedWifi(context)) {
            return "WiFi";
        } else if (OBConnectivity.isConnectedMobile(context)) {
            return "Mobile Network";
        } else {
            return "No Internet";
        }
    }

    private void sendOBWebViewDataToServer(HashMap<String, Object> obWebViewData) {


        OBHttpClient httpClient = OBHttpClient.getInstance(ctx);

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, new JSONObject(obWebViewData).toString());

        final Request request = new Request.Builder()
                .url(BI_SERVER_URL)
                .post(body)
                .build();

        // The request is sent asynchronously. Failures and non-2xx responses are only logged, and
        // the event is not retried.
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("OBSDK", "Erorr in sendOBWebViewDataToServer: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Response response) throws IOException {

                if (!response.isSuccessful()) {
                    Log.e("OBSDK", "Erorr in sendOBWebViewDataToServer Unexpexted response code: " + response.code());
                }
                response.body().close();
            }
        });
    }

    private void parseOdbSettingsFromPaidOutbrainUrl(String paidOutbrainUrl) {

        // Settings live in the fragment. For example, "...#a=1&b=2" yields {"a":"1","b":"2"}. Zero
        // or several '#' characters abort the parse.
        String[] parts = paidOutbrainUrl.split("#");
        if (parts.length != 2){
            Log.e("OBSDK","Error in parseOdbSettingsFromPaidOutbrainUrl, string in wrong format");
            return;
        }
        // parts.length == 2;
        String[] paramsAsKeyValue = parts[1].split("&");

        HashMap<String, String> params = new HashMap<>();

        for (String keyValPair : paramsAsKeyValue) {

            String[] values = keyValPair.split("=");
            // Pairs without '=' are skipped. For "a=b=c" only "b" is kept as the value.
            if (values.length < 2) {
                continue;
            }
            params.put(values[0], values[1]);
        }

        JSONObject json = new JSONObject(params);
        OBSettings obSettings = new OBSettings(json);

        updateOBWebViewSettings(obSettings);
    }

    // Set enable / disable settings and upate thershold
    public void updateOBWebViewSettings(OBSettings obSettings) {

        // apply() updates the in-memory preferences at once, so the next isReportingEnabled or
        // percentLoadThreshold call sees the new values before the disk write ends.
        SharedPreferences mPrefs = ctx.getSharedPreferences(OBWEBVIEW_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        prefsEditor.putBoolean(OBWEBVIEW_IS_ENABLE_KEY, obSettings.isOBWebViewReportingEnabled());
        prefsEditor.putInt(OBWEBVIEW_THRESHOLD_KEY, obSettings.obwebviewReportingThreshold());
        prefsEditor.apply();
    }

    // read the current OBWebview settings if we need to enable / disable
    private boolean isReportingEnabled() {
        SharedPreferences mPrefs = ctx.getApplicationContext().getSharedPreferences(OBWEBVIEW_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Reporting is on until settings say otherwise.
        return mPrefs.getBoolean(OBWEBVIEW_IS_ENABLE_KEY, true);
    }

    // read the latest trashold which manage limit for percent loading to report to Outbrain server
    private int percentLoadThreshold() {
        SharedPreferences mPrefs = ctx.getApplicationContext().getSharedPreferences(OBWEBVIEW_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // The threshold is 80 percent until settings provide one.
        return mPrefs.getInt(OBWEBVIEW_THRESHOLD_KEY, 80);
    }

    private String getPartnerKey() {
        return partnerKey;
    }

    public void setPartnerKey(String partnerKey) {
        this.partnerKey = partnerKey;
    }

}
