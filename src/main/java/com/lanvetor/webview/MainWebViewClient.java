package com.lanvetor.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 文件名：MainWebViewClient.java
 * 功能：供WebViewActivity中WebView使用，链接在本WebView内打开
 * Page start and finish show and hide the activity's progress bar; every history change
 * refreshes its back and forward buttons.
 */
public class MainWebViewClient extends WebViewClient
{
	private WebViewActivity mActivity;
	
	public MainWebViewClient(WebViewActivity activity)
	{
		this.mActivity = activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		view.loadUrl(url);
		return true;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		mActivity.onPageStarted();
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		mActivity.onPageFinished();
		mActivity.refreshOperateStatus();
	}
	
	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		super.doUpdateVisitedHistory(view, url, isReload);
		mActivity.refreshOperateStatus();
	}
}
