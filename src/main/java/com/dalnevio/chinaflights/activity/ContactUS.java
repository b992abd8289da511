/*
 * Shows the contact web page in a WebView with JavaScript enabled, under a loading overlay that is
 * hidden once the page finishes. The back key and back icon both close the screen with the
 * slide-right animation.
 */
package com.dalnevio.chinaflights.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinaflights.R;

@SuppressWarnings("deprecation") public class ContactUS extends Activity implements View.OnClickListener{

	private TextView titleText;
	private ImageView backIcon;
	/**
	 * Visible from onCreate until onPageFinished hides it.
	 */
	private LinearLayout loadingLayout;

	@SuppressWarnings("unused")
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_us_webview);
		titleText = (TextView)findViewById(R.id.tv_title_content);
		titleText.setText("Contact Us");
		backIcon = (ImageView)findViewById(R.id.iv_back);		
		backIcon.setVisibility(View.VISIBLE);
		backIcon.setOnClickListener(this);
		loadingLayout = (LinearLayout)findViewById(R.id.loading);
		loadingLayout.setVisibility(View.VISIBLE);
		WebView webview = (WebView)findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl("https://data.flightapp.example/app/public/app_contact_trainFlight.html");
		webview.setWebViewClient(new WebViewClient() {	    

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingLayout.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url.replace("//", "")));
					ContactUS.this.startActivity(intent);
				}

				return true;
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back :
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
			break;
		default:
			break;
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled") 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
