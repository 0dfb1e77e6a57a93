/*
 * Robolectric tests drive an OBWebView built in an activity's onCreate, with every SDK HTTP
 * request rerouted to a MockWebServer so each report arrives as a JSON request body. Robolectric's
 * WebView fetches nothing, so the tests load a URL and then call the installed chrome client's
 * onProgressChanged themselves. The expected flow is: a paid URL reaches 100, then a later page
 * crossing the threshold sends a percent event (type 100). Once that page reaches 100 and stays
 * for 500 ms, a finished event (type 200) follows. The manager and HTTP client are singletons that
 * outlive each test, so setUp resets settings and adds an interceptor that tearDown removes.
 */
package com.fentario.OBSDK.CustomWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fentario.OBSDK.Entities.OBSettings;
import com.fentario.OBSDK.HttpClient.OBHttpClient;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OBWebViewTest {

    /** The README's example, as an app writes it. */
    public static class ArticleActivity extends Activity {
        /**
         * setUp reads this field to reach the view built in onCreate.
         */
        OBWebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this key no event is sent, as nothingIsSentWithoutPartnerKey checks by
            // setting it to null.
            OBWebViewManager.getInstance(this).setPartnerKey("YOUR_PARTNER_KEY");
            webView = new OBWebView(this);
            // These plain clients become forward targets: the installed clients stay the OB
            // wrappers, as the forwarding tests show through the shadow.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            setContentView(webView);
            webView.loadUrl("https://example.com/article");
        }
    }

    /**
     * Static, so ids keep rising across tests in one run. Every paid URL then differs, which
     * matters because a percent event is sent once per paid URL.
     */
    private static int paidUrls = 0;

    private final MockWebServer server = new MockWebServer();
    /**
     * Rewrites every outgoing URL to the mock server, so the body lands there whatever endpoint
     * the SDK uses.
     */
    private final Interceptor toServer = chain -> chain.proceed(
            chain.request().newBuilder().url(server.url("/logger/v1/mobile")).build());
    private OBWebView webView;
    private OBWebViewManager manager;

    @Before
    public void setUp() throws Exception {
        // MockWebServer 2 waits for a queued response, and would not shut down without one.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse());
        }
        server.start();
        // setup() runs the activity through create, start and resume, so onCreate has built and
        // loaded the view.
        webView = Robolectric.buildActivity(ArticleActivity.class).setup().get().webView;
        manager = OBWebViewManager.getInstance(webView.getContext());
        // The client is a process-wide singleton, so without the removal in tearDown interceptors
        // would pile up and point at stopped servers.
        OBHttpClient.getInstance(webView.getContext()).interceptors().add(toServer);
        // Undoes settings that an earlier test changed through a URL fragment or directly.
        manager.updateOBWebViewSettings(new OBSettings(new JSONObject()));
    }

    @After
    public void tearDown() throws Exception {
        OBHttpClient.getInstance(webView.getContext()).interceptors().remove(toServer);
        server.shutdown();
    }

    /** Loads a new paid URL and brings it to 100, as the engine would; returns the URL. */
    private String paidUrl(String cwvContext) {
        // Anything after a '#' in cwvContext ends up as the URL's fragment, which is how the
        // fragment tests pass settings.
        String url = "https://paid.fentario.com/click?id=" + (++paidUrls) + "&cwvContext=" + cwvContext;
        progress(url, 100);
        return url;
    }

    private void progress(String url, int newProgress) {
        webView.loadUrl(url);
        // Goes through the installed OB chrome client, the same path the engine's progress would
        // take.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, newProgress);
    }

    private JSONObject event() throws Exception {
        // takeRequest returns null after the timeout, so a missing event fails here with an
        // exception.
        return new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
    }

    private void assertNoEvent() throws Exception {
        // Runs delayed main-thread work for 500 ms first, so a pending finished event would be
        // sent before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void createdFromCodeOrXmlInstallsObClientsWithJavaScript() {
        Context context = webView.getContext();
        for (OBWebView view : new OBWebView[] {new OBWebView(context),
                new OBWebView(context, Robolectric.buildAttributeSet().build())}) {
            assertTrue(shadowOf(view).getWebViewClient() instanceof OBWebViewClient);
            assertTrue(shadowOf(view).getWebChromeClient() instanceof OBWebChromeClient);
            assertTrue(view.getSettings().getJavaScriptEnabled());
        }
    }

    @Test
    public void paidRedirectReportsPercentLoadThenFinishedLoad() throws Exception {
        String paid = paidUrl("sdk");
        progress("https://publisher.example/article", 85);
        JSONObject percent = event();
        assertEquals(100, percent.getInt("event_type"));
        assertEquals(85, percent.getInt("event_data"));
        assertEquals(paid, percent.getString("redirectURL"));
        assertEquals("https://publisher.example/article", percent.getString("event_url"));
        assertEquals("YOUR_PARTNER_KEY", percent.getString("partner_key"));
        assertEquals(80, percent.getInt("threshold_setting"));
        assertEquals("1.0.0", percent.getString("sdk_version"));
        // Robolectric's default active network is a connected mobile one.
        assertEquals("Mobile Network", percent.getString("network"));
        assertEquals("OBWebView", percent.getString("event_group"));
        assertTrue(percent.has("elapsed_time") && percent.has("app_ver"));

        progress("https://publisher.example/article", 100);
        // Lets the 500 ms wait pass so the finished event is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        JSONObject finished = event();
        assertEquals(200, finished.getInt("event_type"));
        assertEquals(100, finished.getInt("event_data"));
        // The eleven keys are the ten checked above plus event_url, so the finished event has no
        // extra fields.
        assertEquals(11, finished.length());
        assertNoEvent();
    }

    @Test
    public void paidUrlFragmentSetsThresholdAndTurnsReportingOff() throws Exception {
        // Threshold 60 means progress 65 on the next page counts as crossing it.
        paidUrl("app_js_widget#obwebviewReportingThreshold=60");
        progress("https://publisher.example/a", 65);
        JSONObject percent = event();
        assertEquals(65, percent.getInt("event_data"));
        assertEquals(60, percent.getInt("threshold_setting"));

        paidUrl("app_js_widget#isOBWebViewReportingEnabled=false");
        progress("https://publisher.example/b", 85);
        // With reporting off, neither the 85 crossing nor reaching 100 produces an event.
        progress("https://publisher.example/b", 100);
        assertNoEvent();
    }

    @Test
    public void callersWebViewClientIsForwardedToAndManagerStillSeesPages() throws Exception {
        final List<String> finished = new ArrayList<>();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                finished.add(url);
            }
        });
        WebViewClient installed = shadowOf(webView).getWebViewClient();
        // True here comes from the caller's override, passed back through the wrapper.
        assertTrue(installed.shouldOverrideUrlLoading(webView, "https://publisher.example/a"));

        String paid = "https://paid.fentario.com/click?id=" + (++paidUrls) + "&cwvContext=sdk";
        webView.loadUrl(paid);
        // Calling the wrapper directly sends this URL both to the caller's list and to the
        // manager, which then treats it as the paid URL.
        installed.onPageFinished(webView, paid);
        assertEquals(paid, finished.get(0));
        progress("https://publisher.example/a", 85);
        assertEquals(paid, event().getString("redirectURL"));
    }

    @Test
    public void callersWebChromeClientIsForwardedTo() {
        final List<Integer> progress = new ArrayList<>();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.add(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return true;
            }
        });
        WebChromeClient installed = shadowOf(webView).getWebChromeClient();
        installed.onProgressChanged(webView, 42);
        assertEquals(42, (int) progress.get(0));
        assertTrue(installed.onJsAlert(webView, "https://publisher.example/a", "hello", null));
        // With no forward client the default onJsAlert answers false.
        webView.setWebChromeClient(null);
        assertFalse(installed.onJsAlert(webView, "https://publisher.example/a", "hello", null));
    }

    @Test
    public void nothingIsSentWithoutPartnerKey() throws Exception {
        manager.setPartnerKey(null);
        paidUrl("sdk");
        progress("https://publisher.example/a", 85);
        progress("https://publisher.example/a", 100);
        assertNoEvent();
    }

    @Test
    public void pageThatMovesOnWithin500msIsNotReportedFinished() throws Exception {
        paidUrl("sdk");
        progress("https://publisher.example/a", 85);
        assertEquals(100, event().getInt("event_type"));
        progress("https://publisher.example/a", 100);
        webView.loadUrl("https://publisher.example/b");
        assertNoEvent();
    }

    @Test
    public void percentEventNeedsThresholdAndIsSentOncePerPaidUrl() throws Exception {
        paidUrl("sdk");
        // 79 is below the default threshold of 80, so 85 is the first crossing and is sent. 90 on
        // the same paid URL is not sent again, while the new paid URL lets 90 be sent once more.
        progress("https://publisher.example/a", 79);
        progress("https://publisher.example/a", 85);
        progress("https://publisher.example/a", 90);
        assertEquals(85, event().getInt("event_data"));
        String secondPaid = paidUrl("sdk");
        progress("https://publisher.example/b", 90);
        assertEquals(secondPaid, event().getString("redirectURL"));
        assertNoEvent();
    }

    @Test
    public void fragmentWithTwoHashesLeavesSettingsAsTheyWere() throws Exception {
        manager.updateOBWebViewSettings(new OBSettings(new JSONObject("{\"obwebviewReportingThreshold\":90}")));
        // With two '#' the settings stay as set above: the threshold remains 90, so 85 sends
        // nothing and 95 is reported.
        paidUrl("app_js_widget#obwebviewReportingThreshold=50#isOBWebViewReportingEnabled=false");
        progress("https://publisher.example/a", 85);
        progress("https://publisher.example/a", 95);
        JSONObject percent = event();
        assertEquals(95, percent.getInt("event_data"));
        assertEquals(90, percent.getInt("threshold_setting"));
    }

    @Test
    public void networkFieldTellsWifiAndNoInternet() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) webView.getContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes the next event report "WiFi".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        paidUrl("sdk");
        progress("https://publisher.example/a", 85);
        assertEquals("WiFi", event().getString("network"));

        // With no active network the field becomes "No Internet".
        shadowOf(cm).setActiveNetworkInfo(null);
        paidUrl("sdk");
        progress("https://publisher.example/a", 85);
        assertEquals("No Internet", event().getString("network"));
    }
}
