/*
 * Feeds page-load progress from the WebView to the shared OBWebViewManager singleton, then hands
 * each callback on to an optional app-supplied chrome client. Progress below 100 goes to progress
 * reporting, and 100 goes to the finished-page check; only after that does the forward client see
 * the same progress. Every other override only delegates: void callbacks do nothing when no
 * forward client is set, and value-returning ones fall back to the WebChromeClient defaults.
 * OBWebView installs this client and turns its own setWebChromeClient into a call to
 * setForwardChromeClient.
 */
package com.fentario.OBSDK.CustomWebView;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class OBWebChromeClient extends WebChromeClient
{

	/**
	 * Null until setForwardChromeClient is called; every override checks it before delegating, so
	 * null means there is no app client and only the manager hooks in onProgressChanged run.
	 */
	private WebChromeClient forwardChromeClient;


	/**
	 * Replaces any earlier forward client, and passing null turns forwarding off again;
	 * OBWebView.setWebChromeClient routes here.
	 */
	public void setForwardChromeClient(WebChromeClient fwd)
	{
		forwardChromeClient = fwd;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		// Example: progress 85 goes to reportOnProgressAndReportIfNeeded, which reports once, and
		// only if a paid redirect URL has been remembered, the current URL is not the paid one and
		// 85 reaches the stored threshold (default 80); progress 100 goes to the finished-page
		// check instead.
		if(newProgress < 100)
		{
			// view.getUrl() can be null, and the manager then returns without doing anything.
			OBWebViewManager.getInstance(view.getContext()).reportOnProgressAndReportIfNeeded(newProgress, view.getUrl());
		}
		else
		{
			// The view is passed so the manager can compare its URL again after a 500 ms delay; a
			// paid redirect URL seen here is only remembered and starts the load timer, while any
			// other URL schedules that delayed check.
			OBWebViewManager.getInstance(view.getContext()).checkUrlOnPageFinishedAndReportIfNeeded(view,view.getUrl());
		}
		// Forwarding comes after the manager call, so the app client sees the progress only once
		// the reporting state has been updated.
		if(forwardChromeClient != null)
			forwardChromeClient.onProgressChanged(view,newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title)
	{
		if(forwardChromeClient != null) forwardChromeClient.onReceivedTitle(view,title);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon)
	{
		if(forwardChromeClient != null) forwardChromeClient.onReceivedIcon(view,icon);
	}

	@Override
	public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed)
	{
		if(forwardChromeClient != null) forwardChromeClient.onReceivedTouchIconUrl(view,url,precomposed);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback)
	{
		if(forwardChromeClient != null) forwardChromeClient.onShowCustomView(view, callback);
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
	{
		if(forwardChromeClient != null) forwardChromeClient.onShowCustomView(view,requestedOrientation,callback);
	}

	@Override
	public void onHideCustomView()
	{
		if(forwardChromeClient != null) forwardChromeClient.onHideCustomView();
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
	{
		// With no forward client, the default WebChromeClient behaviour is used, and no new window
		// is created.
		if(forwardChromeClient != null) return forwardChromeClient.onCreateWindow(view,isDialog,isUserGesture,resultMsg);
		else return super.onCreateWindow(view,isDialog,isUserGesture,resultMsg);
	}

	@Override
	public void onRequestFocus(WebView view)
	{
		if(forwardChromeClient != null) forwardChromeClient.onRequestFocus(view);
	}

	@Override
	public void onCloseWindow(WebView window)
	{
		if(forwardChromeClient != null) forwardChromeClient.onCloseWindow(window);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		if(forwardChromeClient != null) return forwardChromeClient.onJsAlert(view,url,message,result);
		else return super.onJsAlert(view,url,message,result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
	{
		if(forwardChromeClient != null) return forwardChromeClient.onJsConfirm(view,url,message,result);
		else return super.onJsConfirm(view,url,message,result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
	{
		if(forwardChromeClient != null) return forwardChromeClient.onJsPrompt(view,url,message,defaultValue,result);
		else return super.onJsPrompt(view,url,message,defaultValue,result);
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
	{
		if(forwardChromeClient != null) return forwardChromeClient.onJsBeforeUnload(view,url,message,result);
		else return super.onJsBeforeUnload(view,url,message,result);
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
	{
		if(forwardChromeClient != null) forwardChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
	}

	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
	{
		if(forwardChromeClient != null) forwardChromeClient.onReachedMaxAppCacheSize(requiredStorage,quota,quotaUpdater);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
	{
		if(forwardChromeClient != null) forwardChromeClient.onGeolocationPermissionsShowPrompt(origin,callback);
	}

	@Override
	public void onGeolocationPermissionsHidePrompt()
	{
		if(forwardChromeClient != null) forwardChromeClient.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void onPermissionRequest(PermissionRequest request)
	{
		// Below Lollipop the request is not forwarded at all, even when a forward client is set.
		if(forwardChromeClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) forwardChromeClient.onPermissionRequest(request);
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request)
	{
		if(forwardChromeClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) forwardChromeClient.onPermissionRequestCanceled(request);
	}

	@Override
	public boolean onJsTimeout()
	{
		if(forwardChromeClient != null) return forwardChromeClient.onJsTimeout();
		else return super.onJsTimeout();
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID)
	{
		if(forwardChromeClient != null) forwardChromeClient.onConsoleMessage(message,lineNumber,sourceID);
	}

	/**
	 * The returned value tells WebView whether the message was handled; without a forward client
	 * the default result is used.
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		if(forwardChromeClient != null) return forwardChromeClient.onConsoleMessage(consoleMessage);
		else return super.onConsoleMessage(consoleMessage);
	}

	@Override
	public Bitmap getDefaultVideoPoster()
	{
		if(forwardChromeClient != null) return forwardChromeClient.getDefaultVideoPoster();
		else return super.getDefaultVideoPoster();
	}

	@Override
	public View getVideoLoadingProgressView()
	{
		if(forwardChromeClient != null) return forwardChromeClient.getVideoLoadingProgressView();
		else return super.getVideoLoadingProgressView();
	}

	@Override
	public void getVisitedHistory(ValueCallback<String[]> callback)
	{
		if(forwardChromeClient != null) forwardChromeClient.getVisitedHistory(callback);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
	{
		// Below Lollipop, or with no forward client, this falls back to the default, which does
		// not show a chooser.
		if(forwardChromeClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return forwardChromeClient.onShowFileChooser(webView,filePathCallback,fileChooserParams);
		else return super.onShowFileChooser(webView,filePathCallback,fileChooserParams);
	}
}
