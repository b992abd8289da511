/*
 * Shows the user's saved bookings in a web view, or a placeholder text when none are saved. The
 * booking numbers come from the "config" preferences under "myBookings" and are appended as the
 * tnos query value of the order page URL. A loading layout stays visible until that page finishes
 * loading. The back key and the back icon both close the screen with the same slide-out animation.
 */
package com.dalnevio.chinaflights.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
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

public class MyBookings extends Activity implements OnClickListener {

	private WebView webView;
	private LinearLayout loadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_booking);
		loadBookings();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadBookings(){
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_title_content);
		title.setText("My Bookings");
		loadingLayout = (LinearLayout) findViewById(R.id.loading);
		loadingLayout.setVisibility(View.VISIBLE);
		TextView nullText = (TextView) findViewById(R.id.tv_my_bookings_content_null);
		webView = (WebView) findViewById(R.id.wv_my_bookings);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		// An absent "myBookings" entry reads as the empty string, which takes the placeholder
		// branch below.
		SharedPreferences myOrderCache=super.getSharedPreferences("config",MODE_PRIVATE);
		String myBookingNums = myOrderCache.getString("myBookings","");
		if (myBookingNums.equals("")){
			loadingLayout.setVisibility(View.GONE);
			nullText.setVisibility(View.VISIBLE);
		}else{
			nullText.setVisibility(View.GONE);
			// The stored value is appended unchanged, so it must already be in the form the tnos
			// parameter takes.
			webView.loadUrl("https://service.flightbooking.example/booking/showflightorders.aspx?tnos="+myBookingNums);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links inside the bookings page are not followed
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// This is the only place the loading layout is hidden on the web branch, so it
					// stays up until the first page finishes.
					loadingLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				this.finish();
				overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
				// Returning true consumes the back key, so the default back handling does not also
				// run after finish().
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				this.finish();
				overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
				break;
		}
	}
}
