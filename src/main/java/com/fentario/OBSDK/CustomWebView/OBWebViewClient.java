/*
 * Places itself between a WebView and an optional caller-supplied client: each callback reads
 * forwardWebviewClient when it runs and goes to that client if one is set, otherwise to the
 * WebViewClient default. onPageFinished is the one callback that does more. It first passes the
 * view and URL to the OBWebViewManager instance looked up through the stored context, then
 * forwards. Swapping the forward client therefore takes effect from the next callback onward, with
 * no other state to reset.
 */
package com.fentario.OBSDK.CustomWebView;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Wraps a caller-supplied WebViewClient so finished pages reach OBWebViewManager before the
 * caller sees them.
 */
public class OBWebViewClient extends WebViewClient
{

	/**
	 * Read only in onPageFinished, to look up the manager instance.
	 */
	private Context context;

	/**
	 * Null until setForwardWebviewClient is called. While null, every callback falls back to the
	 * WebViewClient defaults.
	 */
	private WebViewClient forwardWebviewClient;

	/**
	 * The forward client starts unset, so the wrapper behaves like a plain WebViewClient until
	 * setForwardWebviewClient is called.
	 */
	public OBWebViewClient(Context context)
	{
		this.context = context;
	}

	/**
	 * Passing null removes the forward client and restores the default behaviour described above.
	 */
	public void setForwardWebviewClient(WebViewClient fwd)
	{
		forwardWebviewClient = fwd;
	}

	/**
	 * The boolean decides the navigation: true means the client handled the URL and the WebView
	 * does not load it, so the forward client's answer must be returned unchanged.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if(forwardWebviewClient != null) return forwardWebviewClient.shouldOverrideUrlLoading(view,url);
		else return super.shouldOverrideUrlLoading(view,url);
	}

	/**
	 * The two shouldOverrideUrlLoading overloads are forwarded separately. If the forward client
	 * overrides only one of them, the other is answered by that client's own WebViewClient base.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		if(forwardWebviewClient != null) return forwardWebviewClient.shouldOverrideUrlLoading(view,request);
		else return super.shouldOverrideUrlLoading(view,request);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onPageStarted(view,url,favicon);
		else super.onPageStarted(view,url,favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// The manager sees the page first, so reporting runs whatever the caller's client does.
		OBWebViewManager.getInstance(context).checkUrlOnPageFinishedAndReportIfNeeded(view,url);
		// Forwarding the same URL after the report lets the caller's client see every finished
		// page exactly as the WebView reported it.
		if(forwardWebviewClient != null) forwardWebviewClient.onPageFinished(view,url);
		else super.onPageFinished(view,url);
	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onLoadResource(view,url);
		else super.onLoadResource(view,url);
	}

	@Override
	public void onPageCommitVisible(WebView view, String url)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onPageCommitVisible(view,url);
		else super.onPageCommitVisible(view,url);
	}

	/**
	 * Returning null lets the WebView fetch the resource itself, which is also what the default
	 * does. A non-null response from the forward client replaces the network load.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		if(forwardWebviewClient != null) return forwardWebviewClient.shouldInterceptRequest(view,url);
		else return super.shouldInterceptRequest(view,url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
	{
		if(forwardWebviewClient != null) return forwardWebviewClient.shouldInterceptRequest(view,request);
		else return super.shouldInterceptRequest(view,request);
	}

	/**
	 * The choice is made by sending one of the two messages. A forward client must send cancelMsg
	 * or continueMsg, or the load waits.
	 */
	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onTooManyRedirects(view,cancelMsg,continueMsg);
		else super.onTooManyRedirects(view,cancelMsg,continueMsg);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onReceivedError(view,errorCode,description,failingUrl);
		else super.onReceivedError(view,errorCode,description,failingUrl);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onReceivedError(view,request,error);
		else super.onReceivedError(view,request,error);
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onReceivedHttpError(view,request,errorResponse);
		else super.onReceivedHttpError(view,request,errorResponse);
	}

	/**
	 * The default sends dontResend, so without a forward client a form is never posted again.
	 */
	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onFormResubmission(view,dontResend,resend);
		else super.onFormResubmission(view,dontResend,resend);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.doUpdateVisitedHistory(view,url,isReload);
		else super.doUpdateVisitedHistory(view,url,isReload);
	}

	/**
	 * The handler must be told to proceed or cancel. The default cancels, so pages with
	 * certificate errors fail unless the forward client proceeds.
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onReceivedSslError(view,handler,error);
		else super.onReceivedSslError(view,handler,error);
	}

	/**
	 * The default cancels the request, so no client certificate is offered unless the forward
	 * client supplies one.
	 */
	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onReceivedClientCertRequest(view,request);
		else super.onReceivedClientCertRequest(view,request);
	}

	/**
	 * The default cancels HTTP authentication, so a protected page loads only if the forward
	 * client calls proceed on the handler.
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onReceivedHttpAuthRequest(view,handler,host,realm);
		else super.onReceivedHttpAuthRequest(view,handler,host,realm);
	}

	/**
	 * Returning true keeps the key event from the WebView; the default returns false.
	 */
	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	{
		if(forwardWebviewClient != null) return forwardWebviewClient.shouldOverrideKeyEvent(view,event);
		else return super.shouldOverrideKeyEvent(view,event);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onUnhandledKeyEvent(view,event);
		else super.onUnhandledKeyEvent(view,event);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onScaleChanged(view,oldScale,newScale);
		else super.onScaleChanged(view,oldScale,newScale);
	}

	@Override
	public void onReceivedLoginRequest(WebView view, String realm, String account, String args)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onReceivedLoginRequest(view,realm,account,args);
		else super.onReceivedLoginRequest(view,realm,account,args);
	}

	/**
	 * Returning false, as the default does, lets the crash of the render process end the app. Only
	 * a forward client that returns true keeps it alive.
	 */
	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
	{
		if(forwardWebviewClient != null) return forwardWebviewClient.onRenderProcessGone(view,detail);
		else return super.onRenderProcessGone(view,detail);
	}

	/**
	 * Without a forward client the default shows the platform's warning page through the callback.
	 */
	@Override
	public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback)
	{
		if(forwardWebviewClient != null) forwardWebviewClient.onSafeBrowsingHit(view,request,threatType,callback);
		else super.onSafeBrowsingHit(view,request,threatType,callback);
	}
}
