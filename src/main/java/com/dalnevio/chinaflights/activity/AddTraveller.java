/*
 * Screen for entering or editing one traveller (names, passport number and, for children, a
 * birthday). Travellers are kept as a JSON array string under key travelerInfos in the private
 * config preferences. On creation the stored list is loaded, and when the intent carries an edit
 * position with type "22" the form is filled from the JSON object passed in. The adult and child
 * tabs set the traveller type and show or hide the birthday row, which opens a wheel date picker
 * in a dialog. Save classifies a child by age, validates the input, rejects a passport already
 * stored and appends the entry, closing the screen only when that store succeeds.
 */
package com.dalnevio.chinaflights.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.tools.AgeCalculator;
import com.dalnevio.chinaflights.util.AppUtils;
import com.dalnevio.chinaflights.util.UiUtils;
import com.dalnevio.chinaflights.mylibrary.wheelview.WheelDatePicker;
import com.dalnevio.chinaflights.mylibrary.wheelview.WheelViewBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTraveller extends Activity implements View.OnClickListener{

	private LinearLayout birthdayLayout;

	private TextView adultText,childText;

	private EditText lastNameInput,firstNameInput,passportInput,middleNameInput;
	
	private Button saveButton;
	
	private TextView birthdayText;

	// Used to distinguish adult or children
	private int travellerType = 0;
	
	/**
	 * Built anew on each tap of the birthday row; the dialog's OK button reads the date from
	 * whichever picker was built last.
	 */
	private WheelDatePicker datePicker;	
	
	private ImageView backIcon;
	
	/**
	 * The stored list as loaded in onCreate; in edit mode it still holds the original entry, so
	 * writing it back after a failed save restores the list.
	 */
	private JSONArray travellers;
	
	/**
	 * Index of the edited entry within travellers, set only in edit mode and used on save to leave
	 * that entry out.
	 */
	private int editPosition;
	
	/**
	 * The traveller passed in as JSON text for editing; its keys match the ones written on save.
	 */
	private JSONObject travellerObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_traveler);
		LinearLayout addTravelerLayout = (LinearLayout)findViewById(R.id.ll_add_traveler);
		addTravelerLayout.setOnClickListener(this);
		backIcon = (ImageView)findViewById(R.id.iv_back);
		backIcon.setVisibility(View.VISIBLE);
		backIcon.setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title_content)).setText("Add Traveler");
		adultText = (TextView)findViewById(R.id.tv_adult);
		adultText.setOnClickListener(this);
		childText = (TextView)findViewById(R.id.tv_child);
		childText.setOnClickListener(this);
		lastNameInput = (EditText)findViewById(R.id.et_last_name);
		firstNameInput = (EditText)findViewById(R.id.et_first_name);
		middleNameInput = (EditText)findViewById(R.id.et_middle_name);
		passportInput = (EditText)findViewById(R.id.et_passport_no);
		birthdayLayout = (LinearLayout)findViewById(R.id.ll_birthday);
		birthdayText = (TextView)findViewById(R.id.tv_birthday);
		birthdayText.setOnClickListener(this);
		saveButton = (Button)findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);
		populateFromIntent();
	}

	
	/*
	 * If this activity start for updating a traveler,populate the information.
	 */
	private void populateFromIntent(){
		travellers = loadTravellers();
		// getIntExtra returns the default 100 when no position was passed, so edit mode needs a
		// position other than 100 together with the type extra "22".
		if(getIntent().getIntExtra("position", 100)!=100&&getIntent().getStringExtra("type").equals("22")){
			editPosition = getIntent().getIntExtra("position", 0);
			try {
				travellerObject = new JSONObject(getIntent().getStringExtra("jsObject"));
				// getInt and getString throw when a key is missing, and the catch then leaves the
				// remaining fields unfilled.
				travellerType = travellerObject.getInt("travellerType");
				if(travellerType == 0){
					adultText.setTextColor(UiUtils.getColor2(R.color.white));
					adultText.setBackgroundDrawable(UiUtils.getDrawable2(R.drawable.background_orange_round_left_5dp));
					childText.setBackgroundDrawable(UiUtils.getDrawable2(R.drawable.background_white_round_right_5dp_line));
					childText.setTextColor(UiUtils.getColor2(R.color.orange));
					birthdayLayout.setVisibility(View.GONE);
					lastNameInput.setText(travellerObject.getString("familyName"));
					firstNameInput.setText(travellerObject.getString("firstName"));
					middleNameInput.setText(travellerObject.getString("middleName"));
					passportInput.setText(travellerObject.getString("passport"));
				}else{
					// Any stored type other than 0, including 2, is shown on the child tab as type
					// 1; saving works out type 2 again from the birthday.
					travellerType = 1;
					adultText.setTextColor(UiUtils.getColor2(R.color.orange));
					childText.setTextColor(UiUtils.getColor2(R.color.white));
					adultText.setBackgroundDrawable(UiUtils.getDrawable2(R.drawable.background_white_round_left_5dp_line));
					childText.setBackgroundDrawable(UiUtils.getDrawable2(R.drawable.background_orange_round_right_5dp));
					birthdayLayout.setVisibility(View.VISIBLE);
					lastNameInput.setText(travellerObject.getString("familyName"));
					firstNameInput.setText(travellerObject.getString("firstName"));
					middleNameInput.setText(travellerObject.getString("middleName"));
					passportInput.setText(travellerObject.getString("passport"));
					birthdayText.setText(travellerObject.getString("birthday"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Handle Android back button
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled") 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the slide-right animation and is consumed; other keys, such
		// as volume, get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Save parses the birthday with the dotted pattern, or with the undotted one when the text
		// starts with May, e.g. "Mar. 05, 2010" versus "May 05, 2010".
		DateFormat fromFormat = new SimpleDateFormat("MMM. dd, yyyy",Locale.ENGLISH);
		DateFormat fromFormat2 = new SimpleDateFormat("MMM dd, yyyy",Locale.ENGLISH);
		switch (v.getId()) {
		case R.id.iv_back :
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
			break;
		// Tapping the form background dismisses the soft keyboard.
		case R.id.ll_add_traveler:
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			break;
		case R.id.tv_adult:
			travellerType = 0;
			adultText.setTextColor(UiUtils.getColor2(R.color.white));
			adultText.setBackgroundDrawable(UiUtils.getDrawable2(R.drawable.background_orange_round_left_5dp));
			childText.setBackgroundDrawable(UiUtils.getDrawable2(R.drawable.background_white_round_right_5dp_line));
			childText.setTextColor(UiUtils.getColor2(R.color.orange));
			// The picked birthday text is kept while hidden, but an adult entry is stored with an
			// empty birthday.
			birthdayLayout.setVisibility(View.GONE);
			break;
		case R.id.tv_child:
			travellerType = 1;
			adultText.setTextColor(UiUtils.getColor2(R.color.orange));
			childText.setTextColor(UiUtils.getColor2(R.color.white));
			adultText.setBackgroundDrawable(UiUtils.getDrawable2(R.drawable.background_white_round_left_5dp_line));
			childText.setBackgroundDrawable(UiUtils.getDrawable2(R.drawable.background_orange_round_right_5dp));
			birthdayLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_birthday :
			View selectTimeView = LayoutInflater.from(this).inflate(R.layout.timepicker, null);
			datePicker = new WheelDatePicker(selectTimeView);
			WheelViewBuilder builder = new WheelViewBuilder(this);
			datePicker.wheelSize = builder.getWheelSize();
			Calendar c = Calendar.getInstance();
			// An empty birthday starts the wheel on today, passing Calendar's 0-based month
			// straight to setDate.
			if(UiUtils.getTrimmedText(birthdayText).equals("")){
				int year = (c.get(Calendar.YEAR));
				int month = (c.get(Calendar.MONTH));
				int date = (c.get(Calendar.DAY_OF_MONTH));
				datePicker.setDate(year, month, date);
			}else{
				// The text is split by position. For "Mar. 05, 2010" (length 13) the year is the
				// last four characters, 2010, the day is characters 5 to 6, 05, and the month
				// comes from the first three letters. "May 05, 2010" (length 12) yields 2010 and
				// 05 the same way, because the day sits eight characters from the end in both
				// patterns.
				int intLength = UiUtils.getTrimmedText(birthdayText).length();
				int year = Integer.parseInt(UiUtils.getTrimmedText(birthdayText).substring(intLength- 4));
				int month = AppUtils.monthNumber(UiUtils.getTrimmedText(birthdayText).substring(0, 3));
				int date = Integer.parseInt(UiUtils.getTrimmedText(birthdayText).substring(intLength- 8, intLength-6));
				// One is taken off monthNumber's result because setDate takes the 0-based month,
				// as the branch above passes it.
				datePicker.setDate(year, month-1, date);
			}			
			new AlertDialog.Builder(this).setTitle("Please select a date.").setView(selectTimeView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The picked date becomes the text that save later parses and stores.
					birthdayText.setText(datePicker.getFormattedDate());					
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			break;
		case R.id.btn_save:
			// In edit mode, the original entry is removed and stored first, so the edited version
			// does not match its own passport in the duplicate check. If the checks below then
			// fail, the list loaded at start, original entry included, is stored again.
			if(getIntent().getIntExtra("position", 100)!=100&&getIntent().getStringExtra("type").equals("22")){
				JSONArray otherTravellers = new JSONArray();
				for(int i = 0;i<travellers.length();i++){
					if(i!=editPosition){
						otherTravellers.put(travellers.optJSONObject(i));
					}					
				}
				saveTravellers(otherTravellers);
			}
			String _lastName = UiUtils.getTrimmedText(lastNameInput);
			String _firstName = UiUtils.getTrimmedText(firstNameInput);
			String _middleName = UiUtils.getTrimmedText(middleNameInput);
			String _passport = UiUtils.getTrimmedText(passportInput);			
			String _birthday = UiUtils.getTrimmedText(birthdayText);
			// A child's birthday decides between type 1 and 2. An empty birthday makes substring
			// throw, and the catch keeps type 1 so validation then asks for a date. Text that
			// neither pattern parses also keeps type 1.
			if(_birthday != null && travellerType == 1){
				String dateReform = UiUtils.getTrimmedText(birthdayText);
				try {
					Date date = null;					
					if(dateReform.substring(0, 3).equals("May")){
						date = fromFormat2.parse(UiUtils.getTrimmedText(birthdayText));
					}else{
						date = fromFormat.parse(UiUtils.getTrimmedText(birthdayText));
					}

					// Travellers aged two or under are stored as type 2
					int age = AgeCalculator.getAge(date);
					if (age > 2) {
						travellerType = 1;
					}else{
						travellerType = 2;
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				} 
			}
			// Validation runs after the type change, so a type 2 traveller skips the birthday
			// check, which it could only reach with a parsed birthday.
			Boolean _valid = validateTraveller(_lastName,_firstName,_passport,_birthday,travellerType);
			try {
				JSONObject travellerInfo = new JSONObject();
				// Types 1 and 2 store the birthday text; type 0 stores an empty birthday even if
				// one was picked before switching to adult.
				if(_valid&&travellerType!=0){
					travellerInfo.put("familyName", _lastName);
					travellerInfo.put("firstName", _firstName);
					travellerInfo.put("middleName", _middleName);
					travellerInfo.put("passport", _passport);					
					travellerInfo.put("birthday",UiUtils.getTrimmedText(birthdayText));
					travellerInfo.put("travellerType",travellerType);
					// New and edited entries are both stored as selected.
					travellerInfo.put("isSelected",true);
					// saveTraveller returns false on a duplicate passport or a failed write, and
					// the screen then stays open.
					if(saveTraveller(travellerInfo)){
						finish();
						overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
					}						
				}else if(_valid&&travellerType == 0){
					travellerInfo.put("birthday", "");
					travellerInfo.put("familyName", _lastName);
					travellerInfo.put("firstName", _firstName);
					travellerInfo.put("middleName", _middleName);
					travellerInfo.put("passport", _passport);
					travellerInfo.put("travellerType",0);
					travellerInfo.put("isSelected",true);
					if(saveTraveller(travellerInfo)){
						finish();
						overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!isFinishing()){
				saveTravellers(travellers);
			}
			break;
		default:
			break;
		}
	}

	/*
	 * Get saved traveller informations from shared preference
	 */
	public JSONArray loadTravellers() {
		// A missing key, an empty string or text that does not parse as a JSON array all yield an
		// empty array, so callers never receive null.
		JSONArray travellers = new JSONArray();		
		try {			
			SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
			String travellersStr = sp.getString("travelerInfos", "");
			if(!travellersStr.equals("")){
				travellers = new JSONArray(travellersStr);
			}
			return travellers;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return travellers;
	}

	/*
	 * Save travellers into shared preference
	 */
	public void saveTravellers(JSONArray _travellers){
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The whole list is replaced, and commit writes it synchronously before returning.
		editor.remove("travelerInfos");
		editor.putString("travelerInfos", _travellers.toString());
		editor.commit();
	}

	/*
	 * Add a traveller to shared preference if it is not exist
	 */
	private boolean saveTraveller(JSONObject _travellerObject){
		// The list is reread from preferences, so in edit mode it no longer holds the entry being
		// edited.
		JSONArray travellers = loadTravellers();		
		try {
			if(travellers.length()!=0){
				for (int i = 0;i<loadTravellers().length();i++) {
					JSONObject jo = travellers.optJSONObject(i);
					// Trimmed passports are compared exactly against every stored entry; e.g. a
					// second traveller with passport E123 is refused even when the names differ.
					if(jo.optString("passport").equals(_travellerObject.optString("passport"))){
						Toast.makeText(this, "Duplicated traveler information.", Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			}
			travellers.put(_travellerObject);
			SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove("travelerInfos");
			editor.putString("travelerInfos", travellers.toString());
			editor.commit();
			return true;
		} catch (Exception e) {
			// Any exception, such as a stored element that is not an object, counts as a failed
			// save.
			return false;
		}
	}

	/*
	 * Check if the traveller validate
	 */
	public Boolean validateTraveller(String _familyName,String _fName,String _passport,String _birthday,int _travellerType){
		// Checks run in order and stop at the first empty field, showing one toast. The middle
		// name is never required, and a birthday only for type 1.
		if (TextUtils.isEmpty(_familyName)) {
			Toast.makeText(this, "Please fill last name!", Toast.LENGTH_SHORT).show();
			return false;
		}else if(TextUtils.isEmpty(_fName)){
			Toast.makeText(this, "Please fill first name!", Toast.LENGTH_SHORT).show();
			return false;
		}else if(TextUtils.isEmpty(_passport)){
			Toast.makeText(this, "Please fill passport no!", Toast.LENGTH_SHORT).show();
			return false;
		}else if( TextUtils.isEmpty(_birthday)&&_travellerType == 1){
			Toast.makeText(this, "Please select the birth date!", Toast.LENGTH_SHORT).show();
			return false;
		}else{
			return true;
		}
	}

}
