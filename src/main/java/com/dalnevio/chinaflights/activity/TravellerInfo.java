/*
 * Shows the saved travelers, held as one JSON array string under "travelerInfos" in the "config"
 * preferences, and lets the user add, edit, delete or pick them. The "requestCode" extra sets the
 * mode: 20 shows the select button and checkbox icons, and any other value shows the Edit button.
 * Each change builds a new array, writes it back, swaps it into travellerArray and refreshes the
 * adapter, which reads that field. onResume reloads the list from preferences, so entries written
 * by AddTraveller appear on return. Picking returns the selected entries as a JSON string in the
 * result intent and finishes.
 */
package com.dalnevio.chinaflights.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.util.AppUtils;
import com.dalnevio.chinaflights.util.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravellerInfo extends Activity implements View.OnClickListener {
	private ListView travellerList;
	private JSONArray travellerArray;
	private TravellerAdapter adapter;
	private TextView editButton, selectButton;
	/**
	 * True while the button reads "Edit" and delete icons are hidden; false in edit mode, where
	 * rows show a delete icon.
	 */
	private Boolean isEditLabel = true;
	/**
	 * Flipped together with isEditLabel; while true, tapping a row opens that traveler in
	 * AddTraveller for editing.
	 */
	private Boolean editMode = false;
	/**
	 * Read in onResume from the intent's "type" extra, defaulting to 1.
	 */
	private int entryType = 0;
	// 16: managing the saved travelers, 20: picking travelers for a booking
	private int requestCode = 16;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_traveler_info);

		// Without extras requestCode keeps its default of 16; with extras but no "requestCode"
		// key, getInt yields 0, which matches neither mode.
		if (getIntent().getExtras() != null) {
			Intent intent = getIntent();
			requestCode = intent.getExtras().getInt("requestCode");
		}

		selectButton = (TextView) findViewById(R.id.btn_select_traveler);
		selectButton.setOnClickListener(this);

		editButton = (TextView) findViewById(R.id.btn_edit_traveler);
		editButton.setOnClickListener(this);

		// INVISIBLE, unlike GONE, keeps the edit button's space in the layout.
		if (requestCode == 20) {
			selectButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.INVISIBLE);
		}
		initViews();
	};

	private void initViews() {
		ImageView backBtn = (ImageView) findViewById(R.id.iv_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		TextView titleView = (TextView) findViewById(R.id.tv_title_content);
		titleView.setText("Traveler Information");

		TextView addTravelerButton = (TextView) findViewById(R.id.btn_add_traveler);
		addTravelerButton.setOnClickListener(this);

		travellerList = (ListView) findViewById(R.id.lv_traveler_info);
		travellerArray = loadTravelers();

		// loadTravelers never returns null, so the adapter is always created here, which onResume
		// relies on.
		if (travellerArray != null) {
			adapter = new TravellerAdapter();
			travellerList.setAdapter(adapter);

			travellerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Outside edit mode a row tap does nothing; the row's JSON is passed as a
					// string with type "22", while the add button passes the int 1.
					if (TravellerInfo.this.editMode == true) {
						JSONObject jso = travellerArray.optJSONObject(position);
						Intent intent = new Intent(TravellerInfo.this, AddTraveller.class);
						intent.putExtra("position", position);
						intent.putExtra("type", "22");
						intent.putExtra("jsObject", jso.toString());
						TravellerInfo.this.startActivity(intent);
						overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
					}

				}
			});
		}
	}

	/**
	 * Returns an empty array when the key is missing or the stored text is not a valid JSON array,
	 * so callers never get null.
	 */
	public JSONArray loadTravelers() {
		JSONArray jsa = new JSONArray();
		try {
			SharedPreferences settings = getSharedPreferences("config", Context.MODE_PRIVATE);
			String stravelerArray = settings.getString("travelerInfos", "");
			if (!stravelerArray.equals("")) {
				jsa = new JSONArray(stravelerArray);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsa;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed; other keys, such as volume, get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Uses the same reverse slide as the back arrow in onClick.
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * commit writes synchronously, so a loadTravelers call straight after sees the new list.
	 */
	public void saveTravelers(JSONArray jsa) {
		SharedPreferences settings = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.remove("travelerInfos");
		prefEditor.putString("travelerInfos", jsa.toString());
		prefEditor.commit();
	}

	/**
	 * Rereads preferences on every call, including each getView; a missing or unparsable list, or
	 * an entry without "isSelected" (getBoolean throws), gives false.
	 */
	public boolean hasSelectedTraveler() {
		SharedPreferences settings = getSharedPreferences("config", Context.MODE_PRIVATE);
		String stravelerArray = settings.getString("travelerInfos", "");
		try {
			JSONArray jsa = new JSONArray(stravelerArray);
			for (int i = 0; i < jsa.length(); i++) {
				JSONObject jso = jsa.getJSONObject(i);
				if (jso.getBoolean("isSelected")) {
					return true;
				}
			}

		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Builds a same-length copy with only index position replaced, e.g. [a, b, c] with position 1
	 * becomes [a, jo, c]; an out-of-range position gives an unchanged copy.
	 */
	public void updateTraveler(JSONObject jo, int position) {
		JSONArray jsa = new JSONArray();
		for (int i = 0; i < travellerArray.length(); i++) {
			if (i != position) {
				jsa.put(travellerArray.optJSONObject(i));
			} else {
				jsa.put(jo);
			}
		}
		saveTravelers(jsa);
		travellerArray = jsa;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Copies every entry except index position, e.g. [a, b, c] with position 0 becomes [b, c]; the
	 * adapter is refreshed before the list is saved.
	 */
	public void removeTraveler(int position) {
		try {
			JSONArray jsa = new JSONArray();
			for (int i = 0; i < travellerArray.length(); i++) {
				if (i != position) {
					jsa.put(travellerArray.optJSONObject(i));
				}
			}
			travellerArray = jsa;
			adapter.notifyDataSetChanged();
			saveTravelers(travellerArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every method reads the outer travellerArray field, so replacing that field and calling
	 * notifyDataSetChanged is how new data reaches the list.
	 */
	public class TravellerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return travellerArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the child views cached in its tag instead of searching for
			// them again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = UiUtils.inflateView(R.layout.item_add_travelerinfo);
				holder.typeIcon = ((ImageView) convertView.findViewById(R.id.iv_traveler_type));
				holder.infoText = ((TextView) convertView.findViewById(R.id.tv_travelerinfor));
				holder.deleteIcon = ((ImageView) convertView.findViewById(R.id.iv_delete));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Styles the select button orange when any stored traveler is selected, otherwise gray
			// with black text; this is redone for each row drawn.
			if (hasSelectedTraveler()) {
				selectButton.setBackground(UiUtils.getDrawable2(R.drawable.background_orange_round_5dp));
			} else {
				selectButton.setTextColor(UiUtils.getColor2(R.color.black));
				selectButton.setBackground(UiUtils.getDrawable2(R.drawable.background_gray_round_5dp));

			}

			// In pick mode, the check below replaces this setting with a checkbox, whatever the
			// edit state.
			if (isEditLabel == true) {
				holder.deleteIcon.setVisibility(View.GONE);

			} else {
				holder.deleteIcon.setVisibility(View.VISIBLE);
				holder.deleteIcon.setImageDrawable(UiUtils.getDrawable2(R.mipmap.icon_delete));

			}

			try {
				JSONObject currentTravellerObj = travellerArray.optJSONObject(position);
				// In pick mode the delete ImageView doubles as a checkbox showing the stored
				// "isSelected" flag.
				if (currentTravellerObj.optBoolean("isSelected") && (requestCode == 20)) {

					holder.deleteIcon.setVisibility(View.VISIBLE);
					holder.deleteIcon.setImageDrawable(UiUtils.getDrawable2(R.mipmap.checkbox_on));

				} else if (!currentTravellerObj.optBoolean("isSelected") && (requestCode == 20)) {
					holder.deleteIcon.setVisibility(View.VISIBLE);
					holder.deleteIcon.setImageDrawable(UiUtils.getDrawable2(R.mipmap.checkbox_null));
				}

				// travellerType 2 shows the baby icon and 1 the child icon; any other value,
				// including a missing one (optInt gives 0), shows the adult icon.
				if (currentTravellerObj.optInt("travellerType") == 2) {
					holder.typeIcon.setImageDrawable(UiUtils.getDrawable2(R.mipmap.icon_baby));
				} else if (currentTravellerObj.optInt("travellerType") == 1) {
					holder.typeIcon.setImageDrawable(UiUtils.getDrawable2(R.mipmap.icon_child));
				} else {
					holder.typeIcon.setImageDrawable(UiUtils.getDrawable2(R.mipmap.icon_adult));

				}

				// Shows "family first middle/passport"; missing fields become empty strings
				// through optString.
				holder.infoText.setText(currentTravellerObj.optString("familyName") + " " + currentTravellerObj.optString("firstName") + " " + currentTravellerObj.optString("middleName") + "/"
						+ currentTravellerObj.optString("passport"));
				holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Deleting happens only in manage mode with edit on; in every other case
						// the tap flips "isSelected" and persists it, and the refresh redraws the
						// checkbox and the select button.
						if ((requestCode == 16) && (!isEditLabel)) {
							removeTraveler(position);
						} else {
							JSONObject currentTravellerObj = travellerArray.optJSONObject(position);
							try {
								currentTravellerObj.put("isSelected", !currentTravellerObj.optBoolean("isSelected"));
								updateTraveler(currentTravellerObj, position);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Holds one row's child views, stored as that row's tag.
	 */
	public static class ViewHolder {
		private ImageView typeIcon;
		private TextView infoText;
		private ImageView deleteIcon;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_back:
			// Writes "Shopping" = "m" to config through AppUtils before leaving.
			AppUtils.setConfigString(TravellerInfo.this, "Shopping", "m");
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
			break;

		case R.id.btn_add_traveler:
			Intent intent = new Intent(TravellerInfo.this, AddTraveller.class);
			intent.putExtra("type", 1);
			TravellerInfo.this.startActivity(intent);
			TravellerInfo.this.overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
			break;
		case R.id.btn_edit_traveler:

			// editMode and isEditLabel flip together, and the refresh shows or hides the delete
			// icons.
			editMode = !editMode;

			if (isEditLabel == true) {
				editButton.setText("Done");
				isEditLabel = false;
				adapter.notifyDataSetChanged();

			} else {

				editButton.setText("Edit");
				isEditLabel = true;
				adapter.notifyDataSetChanged();

			}
			break;

		case R.id.btn_select_traveler:

			ArrayList<String> list_adult = new ArrayList<String>();
			JSONArray selectedTravellers = new JSONArray();
			// Works from preferences, not travellerArray, because selection flags are persisted on
			// every checkbox tap.
			JSONArray savedTravellers = loadTravelers();

			for (int i = 0; i < savedTravellers.length(); i++) {
				JSONObject currentJo = savedTravellers.optJSONObject(i);
				if (currentJo.optBoolean("isSelected")) {
					selectedTravellers.put(currentJo);
				}
			}
			if (selectedTravellers.length() == 0) {
				Toast.makeText(this, "Please select a traveler", Toast.LENGTH_SHORT).show();
				break;
			}

			for (int i = 0; i < selectedTravellers.length(); i++) {
				try {
					// Only travellerType 0 counts as adult; an entry missing the key makes getInt
					// throw and is not counted, so, for example, a selection of one child and one
					// baby gets the adult toast and the screen stays open.
					if (selectedTravellers.optJSONObject(i).getInt("travellerType") == 0) {
						list_adult.add("adult");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (list_adult == null || list_adult.size() == 0) {
				Toast.makeText(this, "Please select an adult.", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent resultIntent = new Intent();
			resultIntent.putExtra("travelerInfos", selectedTravellers.toString());
			// Returns result code 0x0a (10) with the selected entries as a JSON array string under
			// "travelerInfos".
			TravellerInfo.this.setResult(0x0a, resultIntent);
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		entryType = getIntent().getIntExtra("type", 1);
		// Reloads so that edits saved by AddTraveller show once this screen is visible again.
		travellerArray = loadTravelers();

		if ((travellerArray.length() == 0) || (entryType != 0)) {
			editButton.setText("Edit");

		} else {
			editButton.setText("Done");

		}
		// The label that stays is the one set here, which keeps it in step with the current edit
		// state.
		if (isEditLabel == true) {
			editButton.setText("Edit");

		} else {

			editButton.setText("Done");

		}
		adapter.notifyDataSetChanged();
	}

}
