/*
 * Routes every link tapped in the article WebView to a native screen instead of letting the
 * WebView navigate. The URL is tested against a fixed list of site patterns in order, and the
 * first match supplies the numeric id or alias that is passed to that screen's actionStart. A URL
 * that matches nothing opens in WebViewActivity. When a page finishes loading, the context is
 * treated as the hosting CmsReadActivity and asked to fetch related content and ads, so this
 * client must be built with that activity as its context.
 */
package com.lanvetor.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvetor.BrandChannelActivity;
import com.lanvetor.CmsReadActivity;
import com.lanvetor.MainActivity;
import com.lanvetor.SeriesChannelActivity;
import com.lanvetor.WatchActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件名：CmsReadWebViewClient.java
 * 功能：供CmsReadActivity中WebView使用
 */

public class CmsReadWebViewClient extends WebViewClient{

	/**
	 * Used to start every target screen; onPageFinished also casts it to CmsReadActivity.
	 */
	private Context mContext;

	public CmsReadWebViewClient(Context context){
		this.mContext = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri.parse(url);

		String regCmsRead = "^http://(.*)biao12.com/cms/read/(\\d+)\\.html(.*)";
		// \w+ cannot span a slash, so read and list URLs, which have an extra path segment, never
		// match this category pattern.
		String regCmsCate = "^http://(.*)biao12.com/cms/(\\w+)\\.html(.*)";
		String regCmsList = "^http://(.*)biao12.com/cms/list/(\\d+)\\.html(.*)";
		String regBrand = "^http://(.*)biao12.com/watch/brand/(\\d+)\\.html(.*)";
		String regSeries = "^http://(.*)biao12.com/watch/series/(\\d+)\\.html(.*)";
		String regWatch = "^http://(.*)biao12.com/watch/show/(\\d+)\\.html(.*)";
		// These three shop-list patterns have no trailing wildcard, so the query must be exactly e
		// then b, exactly b then e, or b alone; extra parameters send the URL to the final branch.
		String regShopList = "^http://(.*)biao12.com/saler/shop\\.html\\?e=(\\d+)&b=(\\d+)";
		String regShopList2 = "^http://(.*)biao12.com/saler/shop\\.html\\?b=(\\d+)&e=(\\d+)";
		String regShopList3 = "^http://(.*)biao12.com/saler/shop\\.html\\?b=(\\d+)";
		String regShop = "^http://(.*)biao12.com/saler/shop/(\\d+)\\.html$";
		String regIndex = "^http://(.*)biao12.com(/*)$";

		Pattern patCmsRead = Pattern.compile(regCmsRead);
		Pattern patCmsCate = Pattern.compile(regCmsCate);
		Pattern patCmsList = Pattern.compile(regCmsList);
		Pattern patBrand = Pattern.compile(regBrand);
		Pattern patSeries = Pattern.compile(regSeries);
		Pattern patWatch = Pattern.compile(regWatch);
		Pattern patShopList = Pattern.compile(regShopList);
		Pattern patShopList2 = Pattern.compile(regShopList2);
		Pattern patShopList3 = Pattern.compile(regShopList3);
		Pattern patShop = Pattern.compile(regShop);
		Pattern patIndex = Pattern.compile(regIndex);

		Matcher matcherCmsRead = patCmsRead.matcher(url);
		Matcher matcherCmsCate = patCmsCate.matcher(url);
		Matcher matcherCmsList = patCmsList.matcher(url);
		Matcher matcherBrand = patBrand.matcher(url);
		Matcher matcherSeries = patSeries.matcher(url);
		Matcher matcherWatch = patWatch.matcher(url);
		Matcher matcherShopList = patShopList.matcher(url);
		Matcher matcherShopList2 = patShopList2.matcher(url);
		Matcher matcherShopList3 = patShopList3.matcher(url);
		Matcher matcherShop = patShop.matcher(url);
		Matcher matcherIndex = patIndex.matcher(url);

		// Ids come from \d+ groups, so parseInt sees only digits, but a value above 2147483647
		// makes it throw NumberFormatException.
		int brandid, pid, areaid, cmsid, seriesid;

		// The first pattern that matches wins; a URL that matches the shop-detail pattern starts
		// nothing, so tapping it leaves the page unchanged.
		if (matcherCmsRead.matches()){	// CmsReadActivity
			cmsid = Integer.parseInt(matcherCmsRead.group(2));
			CmsReadActivity.actionStart(mContext, cmsid);
		}else if (matcherCmsCate.matches()){  // MainActivity
			String ctalias = matcherCmsCate.group(2);
			Bundle mBundle = new Bundle();
			mBundle.putString("ctalias", ctalias);
			mBundle.putBoolean("allowDbClick", false);
			MainActivity.actionStart(mContext, mBundle);
		}else if (matcherCmsList.matches()){  // MainActivity
			Bundle mBundle = new Bundle();
			mBundle.putInt("ctid", Integer.parseInt(matcherCmsList.group(2)));
			mBundle.putBoolean("allowDbClick", false);
			MainActivity.actionStart(mContext, mBundle);
		}else if (matcherBrand.matches()){  // BrandChannelActivity
			brandid = Integer.parseInt(matcherBrand.group(2));
			BrandChannelActivity.actionStart(mContext, brandid, 0, 0);
		}else if (matcherSeries.matches()){  // SeriesChannelActivity
			seriesid = Integer.parseInt(matcherSeries.group(2));
			SeriesChannelActivity.actionStart(mContext, seriesid);
		}else if (matcherWatch.matches()){  // WatchActivity
			pid = Integer.parseInt(matcherWatch.group(2));
			WatchActivity.actionStart(mContext, pid);
		}else if (matcherShopList.matches()){  // BrandChannelActivity
			// In this ordering e is captured first, so the area id is group 2 and the brand id is
			// group 3; the next branch swaps them.
			brandid = Integer.parseInt(matcherShopList.group(3));
			areaid = Integer.parseInt(matcherShopList.group(2));
			BrandChannelActivity.actionStart(mContext, brandid, 2, areaid);
		}else if (matcherShopList2.matches()){  // BrandChannelActivity
			brandid = Integer.parseInt(matcherShopList2.group(2));
			areaid = Integer.parseInt(matcherShopList2.group(3));
			BrandChannelActivity.actionStart(mContext, brandid, 2, areaid);
		}else if (matcherShopList3.matches()){  // BrandChannelActivity
			brandid = Integer.parseInt(matcherShopList3.group(2));
			// With no e parameter the area id defaults to 0.
			areaid = 0;
			BrandChannelActivity.actionStart(mContext, brandid, 2, areaid);
		}else if (matcherShop.matches()){  // shop detail pages are not handled
		}else if (matcherIndex.matches()){  // MainActivity
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("allowDbClick", false);
			MainActivity.actionStart(mContext, mBundle);
		}else{  // WebViewActivity
			// Any unmatched URL, including other hosts, is handed to the generic web screen under
			// the "url" key.
			Bundle mBundle = new Bundle();
			mBundle.putString("url", url);
			WebViewActivity.actionStart(mContext, mBundle);
		}

		// Returning true for every URL means the WebView never loads a link itself; all navigation
		// goes through the branches above.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Throws ClassCastException if the context is not a CmsReadActivity; both fetches run
		// again each time a page finishes.
		CmsReadActivity cmsReadActivity = (CmsReadActivity) mContext;
		cmsReadActivity.getCmsRelevanceWithHttp();
		cmsReadActivity.getCmsAdvWithHttp();
		super.onPageFinished(view, url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		return super.shouldInterceptRequest(view, url);
	}

}
