/*
 * Shows the terms and conditions page in a web view with JavaScript enabled, behind a loading
 * layout that is hidden when the page finishes. Links inside the page are not followed. The back
 * icon steps back in the web view history when it can, and otherwise closes the screen with a
 * slide-out animation.
 */
package com.dalnevio.chinaflights.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinaflights.R;

public class TermsActivity extends Activity implements OnClickListener {

	private WebView webView;
	private LinearLayout loadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.terms_activity);
		loadTerms();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadTerms(){
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_title_content);
		title.setText("Terms and conditions");
		loadingLayout = (LinearLayout) findViewById(R.id.loading);
		loadingLayout.setVisibility(View.VISIBLE);
		webView = (WebView) findViewById(R.id.web_terms);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		webView.loadUrl("https://www.flightbooking.example/flights/terms.htm#app");
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Only forwards to the default handling; the loading layout is already visible
				// before the load begins.
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hidden when a page finishes and never shown again, because nothing makes it
				// visible after this.
				loadingLayout.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links inside the terms page are not followed
				return true;
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				// Since link clicks are blocked above, going back happens only when the web view
				// has recorded an earlier page.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					this.finish();
					overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
				}
				break;
		}
	}
}
