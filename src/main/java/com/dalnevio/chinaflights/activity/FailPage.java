/*
 * Booking failure screen whose only action, like the back key, resets the app to the search tab.
 */
package com.dalnevio.chinaflights.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.global.MyApplication;

/**
 * Shown after a failed booking. It registers with the shared activity manager so finishAllActivities closes
 * it along with the rest of the booking flow.
 */
public class FailPage extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fail_page);
		// Registered here and removed in onDestroy, so a destroyed page does not stay in the
		// manager's list.
		MyApplication.activityManager.addActivity(this);
		TextView titleText = (TextView)findViewById(R.id.tv_title_content);
		titleText.setText("Booking Fail");
		((TextView)findViewById(R.id.tv_search_again)).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search_again:
			// The registered booking screens are closed first. The "search" extra makes MainUi
			// show its search tab if the intent arrives in onNewIntent, and a fresh MainUi opens
			// on search from onCreate anyway.
			MyApplication.activityManager.finishAllActivities();
			Intent searchAgain = new Intent(this, MainUi.class);
			searchAgain.putExtra("MainUi", "search");
			startActivity(searchAgain);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
			break;
		default:
			break;
		}
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled") 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does the same reset as search-again, differing only in the slide direction of
			// the animation.
			MyApplication.activityManager.finishAllActivities();
			Intent searchAgain = new Intent(this, MainUi.class);
			searchAgain.putExtra("MainUi", "search");
			startActivity(searchAgain);
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {		
		MyApplication.activityManager.removeActivity(this);
		super.onDestroy();
	}

}
