/*
 * Shows the web page whose address arrives in the Intent extra "url", with buttons to close the
 * screen, move back or forward in history and reload. Callers start it through actionStart, which
 * copies their bundle into the Intent. onCreate sets the layout before any view lookup, and the
 * lookups happen once, in ViewHolder. The hardware back key steps back through page history before
 * it leaves the activity.
 */
package com.lanvetor.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanvetor.R;

/**
 * 文件名：WebViewActivity.java
 * 功能：WebView通用Activity	 
 */

public class WebViewActivity extends Activity implements View.OnClickListener{

	public ViewHolder mViewHolder;
	protected Bundle mBundle;

	/**
	 * The bundle must carry the page address under "url", which showWebView reads.
	 */
	public static void actionStart(Context context, Bundle bundle){
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		initViews();
	}

	private void initViews() {
		getActionBar().hide();
		// ViewHolder's fields call findViewById as it is constructed, so it must be created after
		// setContentView.
		mViewHolder = new ViewHolder();

		//添加按键监听器
		addListener();

		//显示页面内容
		mBundle = this.getIntent().getExtras();
		// mBundle is assigned just above because showWebView reads the URL from it.
		showWebView();
	}

	protected void addListener() {
		mViewHolder.webview_finish.setOnClickListener(this);
		mViewHolder.webview_back.setOnClickListener(this);
		mViewHolder.webview_forward.setOnClickListener(this);
		mViewHolder.webview_refresh.setOnClickListener(this);
	}

	protected void showWebView() {
		WebSettings webSettings = mViewHolder.webview_show.getSettings();
   		webSettings.setJavaScriptEnabled(true);
   		webSettings.setLoadWithOverviewMode(true);
   		webSettings.setUseWideViewPort(true);
   		// Page events go to a MainWebViewClient bound to this activity.
   		mViewHolder.webview_show.setWebViewClient(new MainWebViewClient(this));
   		String url = mBundle.getString("url");
   		mViewHolder.webview_show.loadUrl(url);
   		// loadUrl returns before the page has loaded, so this hides the progress bar straight
   		// away.
   		onPageFinished();
	}
	
    public void onPageStarted() {
    	mViewHolder.progressBar.setVisibility(View.VISIBLE);
    }
    	
	public void onPageFinished() {
		mViewHolder.progressBar.setVisibility(View.GONE);
	}

	/**
	 * Switches each arrow to its gray icon when the WebView history cannot move in that direction.
	 */
	public void refreshOperateStatus() {
		if (mViewHolder.webview_show.canGoBack()){
			mViewHolder.webview_back.setImageResource(R.drawable.webview_back);
		}else{
			mViewHolder.webview_back.setImageResource(R.drawable.webview_back_gray);
		}
		if (mViewHolder.webview_show.canGoForward()){
			mViewHolder.webview_forward.setImageResource(R.drawable.webview_forward);
		}else{
			mViewHolder.webview_forward.setImageResource(R.drawable.webview_forward_gray);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key only while history exists; otherwise the default handling closes
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mViewHolder.webview_show.canGoBack()){
			mViewHolder.webview_show.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.webview_finish:
			finish();
			break;
		case R.id.webview_back:
			if (mViewHolder.webview_show.canGoBack()){
				mViewHolder.webview_show.goBack();
			}
			break;
		case R.id.webview_forward:
			if (mViewHolder.webview_show.canGoForward()){
				mViewHolder.webview_show.goForward();
			}
			break;
		case R.id.webview_refresh:
			mViewHolder.webview_show.reload();
			break;
		}
	}

	/**
	 * Inner class, so its initializers run findViewById against the enclosing activity's current
	 * layout.
	 */
	public class ViewHolder {
		public View progressBar = findViewById(R.id.loading_progress_bar);
		public ImageView webview_finish = (ImageView) findViewById(R.id.webview_finish);
		public ImageView webview_back = (ImageView) findViewById(R.id.webview_back);
		public ImageView webview_forward = (ImageView) findViewById(R.id.webview_forward);
		public ImageView webview_refresh = (ImageView) findViewById(R.id.webview_refresh);
		public WebView webview_show = (WebView) findViewById(R.id.webview_show);
	}

}
