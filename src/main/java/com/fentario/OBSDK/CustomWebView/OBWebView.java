/*
 * A WebView subclass that always installs its own OBWebViewClient and OBWebChromeClient during
 * construction and enables JavaScript. The app's client setters are overridden so that they only
 * register forward clients, which keeps the reporting hooks in place whatever client the app sets.
 */
package com.fentario.OBSDK.CustomWebView;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OBWebView extends WebView {

    private OBWebViewClient obWebViewClient;
    private OBWebChromeClient obWebChromeClient;

    public OBWebView(Context context) {
	super(context);
	commonInit(context);
    }

    public OBWebView(Context context, AttributeSet attrs) {
	super(context, attrs);
	commonInit(context);
    }

    private void commonInit(Context context) {

	obWebViewClient = new OBWebViewClient(context);
	obWebChromeClient = new OBWebChromeClient();

        // Call super so the OB clients are installed on the WebView itself; the overrides below only set forward clients.
        super.setWebViewClient(obWebViewClient);
        super.setWebChromeClient(obWebChromeClient);
        
        // Every instance starts with JavaScript on; an app can still turn it off later through
        // getSettings().
        this.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
	// Passing null only clears the forward client; the OB client stays installed on the WebView.
	obWebViewClient.setForwardWebviewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
	obWebChromeClient.setForwardChromeClient(client);
    }
}
