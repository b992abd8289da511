/*
 * Lets the user pick a station and returns it to the caller through setResult, with the caller's
 * "requestCode" extra echoed back as the result code. A station can come from a fixed grid of
 * twelve names, from an autocomplete list, or from three rows showing saved search history. Each
 * path strips the bracketed code, so "Xian(XIY)" becomes "Xian". It puts that name under "station"
 * and AppUtils.getFlightsStationString's lookup of it under "key". The screen then finishes with a
 * slide-out animation.
 */
package com.dalnevio.chinaflights.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.util.AppUtils;
import com.dalnevio.chinaflights.util.UiUtils;
import com.dalnevio.chinaflights.view.MyGridView;

import java.util.ArrayList;

public class SearchSelectStation extends Activity implements OnClickListener {

	/**
	 * Caller-chosen code, 0 when the extra is missing; it is copied into resultCode so each
	 * station result carries it back.
	 */
	private int requestCode;
	private LinearLayout findLayout, location1Layout, location2Layout, location3Layout;
	private AutoCompleteTextView searchInput;
	private MyGridView stationGrid;
	private ArrayList<String> suggestions;
	private StationAdapter adapter;
	private TextView location1Text, location2Text, location3Text;
	/**
	 * Code sent back with a result. setupStationGrid and setupSuggestions set it from requestCode
	 * before any click can arrive, so the back key reports the same code as a selection.
	 */
	private int resultCode;
	/**
	 * Entries must keep the "Name(CODE)" form, because the grid click takes the text before the
	 * first "(" as the station name.
	 */
	private String[] stationNames = {"Beijing(PEK)", "Chengdu(CTU)", "Guangzhou(CAN)", "Guilin(KWL)", "Hangzhou(HGH)", "Kunming(KMG)",
			"Shanghai(SHA)", "Shanghai Pudong(PVG)", "Shenzhen(SZX)", "Xiamen(XMN)", "Xian(XIY)", "Zhangjiajie(DYG)"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_find_list);
		Intent intent = getIntent();
		this.requestCode = intent.getIntExtra("requestCode", 0);
		initViews();
	}

	private void initViews() {
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(this);
		searchInput = (AutoCompleteTextView) findViewById(R.id.actv_search);
		stationGrid = (MyGridView) findViewById(R.id.gv_search_selectstation);
		location1Text = (TextView) findViewById(R.id.tv_location_1);
		location2Text = (TextView) findViewById(R.id.tv_location_2);
		location3Text = (TextView) findViewById(R.id.tv_location_3);
		location1Layout = (LinearLayout) findViewById(R.id.ll_location_1);
		location1Layout.setOnClickListener(this);
		findLayout = (LinearLayout) findViewById(R.id.ll_find);
		findLayout.setOnClickListener(this);
		location2Layout = (LinearLayout) findViewById(R.id.ll_location_2);
		location2Layout.setOnClickListener(this);
		location3Layout = (LinearLayout) findViewById(R.id.ll_location_3);
		location3Layout.setOnClickListener(this);
		// History is loaded first so that the three rows show saved stations, when present,
		// instead of their layout text.
		loadHistory();
		setupStationGrid();
		setupSuggestions();
	}

	private void setupStationGrid() {
		resultCode = requestCode;
		adapter = new StationAdapter();
		stationGrid.setAdapter(adapter);
		stationGrid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For "Shanghai Pudong(PVG)", indexOf gives 15, so the name is "Shanghai Pudong".
				String stationName = stationNames[position].substring(0, stationNames[position].indexOf("("));
				Intent intent = new Intent();
				if (!TextUtils.isEmpty(stationName)) {
					intent.putExtra("key", AppUtils.getFlightsStationString(SearchSelectStation.this, stationName, ""));
					intent.putExtra("station", stationName);
				} else {
					// A null intent reports the result code with no data, so the caller receives
					// no station.
					intent = null;
				}
				setResult(resultCode, intent);
				finish();
				overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
			}
		});
	}

	public void setupSuggestions() {
		resultCode = requestCode;
		// Suggestions are the sorted keys of the full station map from AppUtils, so the
		// autocomplete list is not limited to the twelve grid entries.
		suggestions = AppUtils.getSortedKeys(AppUtils.getFlightsStationAll(SearchSelectStation.this));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, suggestions);
		searchInput.setAdapter(adapter);
		searchInput.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The widget has already copied the chosen suggestion into the field, so reading
				// the trimmed field text yields that suggestion.
				String inputStation = UiUtils.getTrimmedText(searchInput);
				Intent intent = new Intent();
				if (!TextUtils.isEmpty(inputStation)) {
					intent.putExtra("key", AppUtils.getFlightsStationString(SearchSelectStation.this, inputStation, ""));
					intent.putExtra("station", inputStation);
				} else {
					intent = null;
				}
				setResult(resultCode, intent);
				finish();
				overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
			}
		});
	}

	/**
	 * Fills the three history rows from the "config" preferences keys "searchHistory",
	 * "searchHistory1" and "searchHistory2". An empty or absent value leaves that row's layout
	 * text in place.
	 */
	public void loadHistory() {
		SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
		String searchHistory = preferences.getString("searchHistory", "");
		String searchHistory1 = preferences.getString("searchHistory1", "");
		String searchHistory2 = preferences.getString("searchHistory2", "");
		if (!searchHistory.equals("")) {
			location1Text.setText(searchHistory);
		}
		if (!searchHistory1.equals("")) {
			location2Text.setText(searchHistory1);
		}
		if (!searchHistory2.equals("")) {
			location3Text.setText(searchHistory2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key returns the caller's code with no data, unlike the back icon below,
			// which returns code 100 with an empty intent.
			setResult(resultCode, null);
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
		}
		// Returning false reports every key, back included, as not handled here.
		return false;
	}

	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.iv_back:
				// Uses the fixed code 100 rather than requestCode, with an intent that holds no
				// extras.
				setResult(100, intent);
				finish();
				overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
				break;
			case R.id.ll_location_1:
				String location1 = UiUtils.getTrimmedText(location1Text);
				// Uses the same "Name(CODE)" parsing as the grid, so the row text must contain
				// "(". For example, "Guilin(KWL)" gives "Guilin".
				int index = location1.indexOf("(");
				intent.putExtra("key", AppUtils.getFlightsStationString(SearchSelectStation.this, location1.substring(0, index), ""));
				intent.putExtra("station", location1.substring(0, index));
				// resultCode is set to requestCode again before each history result, matching the
				// grid and suggestion paths.
				resultCode = requestCode;
				setResult(resultCode, intent);
				finish();
				overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
				break;
			case R.id.ll_location_2:
				String location2 = UiUtils.getTrimmedText(location2Text);
				index = location2.indexOf("(");
				intent.putExtra("key", AppUtils.getFlightsStationString(SearchSelectStation.this, location2.substring(0, index), ""));
				intent.putExtra("station", location2.substring(0, index));
				resultCode = requestCode;
				setResult(resultCode, intent);
				finish();
				overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
				break;
			case R.id.ll_find:
				// The find row only hides the soft keyboard and sends no result.
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				break;
			case R.id.ll_location_3:
				String location3 = UiUtils.getTrimmedText(location3Text);
				index = location3.indexOf("(");
				intent.putExtra("key", AppUtils.getFlightsStationString(SearchSelectStation.this, location3.substring(0, index), ""));
				intent.putExtra("station", location3.substring(0, index));
				resultCode = requestCode;
				setResult(resultCode, intent);
				finish();
				overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
				break;
		}
	}

	/**
	 * Per-row cache of the title view, stored as the row's tag so that recycled rows skip
	 * findViewById.
	 */
	public class StationHolder {
		public TextView titleView;
	}

	public class StationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return stationNames.length;
		}

		@Override
		public Object getItem(int position) {
			return stationNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StationHolder holder = null;
			View view;
			if (convertView == null) {
				holder = new StationHolder();
				view = UiUtils.inflateView(R.layout.search_selectstationlist);
				holder.titleView = (TextView) view.findViewById(R.id.tv_search_selectstationlist);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (StationHolder) view.getTag();
			}
			holder.titleView.setText(stationNames[position]);
			// Six of the listed stations are drawn bold.
			if (stationNames[position].equals("Beijing(PEK)")
					|| stationNames[position].equals("Guangzhou(CAN)")
					|| stationNames[position].equals("Guilin(KWL)")
					|| stationNames[position].equals("Xian(XIY)")
					|| stationNames[position].equals("Shanghai(SHA)")
					|| stationNames[position].equals("Shanghai Pudong(PVG)")) {
				holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			} else {
				// The normal typeface must be set explicitly because a recycled row may still be
				// bold from an earlier position.
				holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			}
			return view;
		}
	}
}
