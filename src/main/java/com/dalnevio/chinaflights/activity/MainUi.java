/*
 * Hosts three tabs (search, account, about us) chosen through a bottom radio group, each swapping
 * a new fragment into the content frame. onCreate always opens on search, and an intent delivered
 * later picks search or account by its MainUi extra. The back key first closes the search
 * fragment's calendar if it is open. Otherwise it asks for a second press within two seconds
 * before finishing.
 */
package com.dalnevio.chinaflights.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.fragment.page.AboutUsFragment;
import com.dalnevio.chinaflights.fragment.page.AccountFragment;
import com.dalnevio.chinaflights.fragment.page.SearchFragment;

import java.util.Timer;
import java.util.TimerTask;

public class MainUi extends Activity {

	private RadioButton searchButton,accountButton;	
	private FragmentManager fragmentManager;
	/**
	 * The latest transaction; each tab change begins and commits its own.
	 */
	private FragmentTransaction transaction;
	private FrameLayout contentLayout;
	/**
	 * Static, so every MainUi instance shares it; it is true between a first back press and either
	 * the timer reset or the second press that finishes.
	 */
	private static Boolean exitPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		RadioGroup bottomTabRadioGroup = (RadioGroup)findViewById(R.id.rg_main_bottom);	        
		searchButton = (RadioButton)findViewById(R.id.rb_search);
		accountButton = (RadioButton)findViewById(R.id.rb_account);
		contentLayout = (FrameLayout)findViewById(R.id.fl_content);
		fragmentManager = getFragmentManager();
		bottomTabRadioGroup.setOnCheckedChangeListener(new BottomTabListener());
		showSearchFragment();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Any extra other than "search", including none, selects the account tab.
		if("search".equals(getIntent().getStringExtra("MainUi"))){
			showSearchFragment();
			searchButton.setChecked(true);
		}else{
			showAccountFragment();
			accountButton.setChecked(true);
		}
	}

	class BottomTabListener implements RadioGroup.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_search:
				transaction = fragmentManager.beginTransaction();
				// Each switch creates a new fragment, so the previous tab's state is not kept.
				contentLayout.removeAllViews();
				transaction.replace(R.id.fl_content, new SearchFragment());
				break;
			case R.id.rb_account:
				transaction = fragmentManager.beginTransaction();
				contentLayout.removeAllViews();
				transaction.replace(R.id.fl_content, new AccountFragment());
				break;
			case R.id.rb_about_us:
				transaction = fragmentManager.beginTransaction();
				contentLayout.removeAllViews();
				transaction.replace(R.id.fl_content, new AboutUsFragment());
				break;
			default:
				break;
			}
			transaction.commit();
		}
	}
	
	private void showAccountFragment() {
		transaction = fragmentManager.beginTransaction();
		contentLayout.removeAllViews();
		transaction.replace(R.id.fl_content, new AccountFragment());
		transaction.commit();
	}
	
	private void showSearchFragment() {
		transaction = fragmentManager.beginTransaction();
		contentLayout.removeAllViews();
		transaction.replace(R.id.fl_content, new SearchFragment());
		transaction.commit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Fragment fragment = fragmentManager.findFragmentById(R.id.fl_content);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fragment instanceof SearchFragment) {
				// With the calendar open, back only hides it and shows the footer again, and it
				// does not count toward the exit presses.
				if (((SearchFragment) fragment).isCalenderShow) {
					((SearchFragment) fragment).lay_foot.setVisibility(View.VISIBLE);
					((SearchFragment) fragment).lay_calendar.setVisibility(View.GONE);
					((SearchFragment) fragment).isCalenderShow = false;
				} else {
					handleBackPress();
				}
			}else{
				handleBackPress();
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	private void handleBackPress() {
		if (!exitPending) {
			exitPending = true;
			Toast.makeText(this, "Click twice to quit.", Toast.LENGTH_SHORT).show();
			// The Timer thread clears the flag after 2000 ms. For example, presses 1.5 s apart
			// finish the activity, while presses 3 s apart only show the toast again.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					exitPending = false;
				}
			}, 2000);
		} else {
			finish();
		}
	}
}
