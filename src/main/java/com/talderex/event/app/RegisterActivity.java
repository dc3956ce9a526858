/*
 * Shows a web page inside the activity, under a navigation bar whose left back icon closes the
 * screen.
 */
package com.talderex.event.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talderex.event.R;
import com.talderex.event.view.DouNavigationOnClickListener;
import com.talderex.event.view.DouNavigationView;

/**
 * The activity is its own navigation listener, registered in setupViews.
 */
public class RegisterActivity extends DouActivity implements DouNavigationOnClickListener {
	
	private WebViewClient webViewClient;
	
	private DouNavigationView navView;
	private WebView webview;
	
	private final String oauthUrl = "https://www.talderex.com/accounts/app/main?schema=doubanlocation&app_name=\u8c46\u74e3\u6d3b\u52a8";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onHandleMessage(Message msg) {
		
	}

	@Override
	protected void setupViews() {
		setContentView(R.layout.login);
		
		navView = (DouNavigationView) findViewById(R.id.registernav);
		ImageView imageView = new ImageView(this);
		LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(childParams);
		imageView.setImageResource(R.drawable.icon_nav_back);
		navView.setLeftNavItem(imageView);
		navView.addNavigationOnClickListener(this);
		
		webview = (WebView) findViewById(R.id.webView1);
		// Scripts may run and may open windows on their own, which the loaded page may need.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Both overrides only call super. Setting any client still makes links open inside this
		// WebView rather than in an external browser.
		webViewClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		};
		
		webview.setWebViewClient(webViewClient);
		webview.loadUrl(oauthUrl);
	}

	/**
	 * Left empty; this screen has no data to refresh.
	 */
	@Override
	public void activityUpdate() {
		
	}

	@Override
	public void 
		onLeftNavigationClicked(DouNavigationView aView) {
			finish();
	}

	@Override
	public void 
		onRightNavigationClicked(DouNavigationView aView) {
	}
}
