/*
 * Edits the single booking contact (name, country, email, phone, remark), kept as one JSON object
 * under key contactInfo in the private config preferences. onCreate reads the stored string before
 * initViews, which needs it to prefill the fields. Done validates the trimmed inputs, overwrites
 * the stored object and closes with the slide-right animation. The back key and back icon close
 * without saving.
 */
package com.dalnevio.chinaflights.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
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
import com.dalnevio.chinaflights.util.AppUtils;
import com.dalnevio.chinaflights.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo extends Activity implements View.OnClickListener{
	
	private EditText nameInput, countryInput, emailInput,phoneInput, remarkInput;
	
	/**
	 * Raw JSON text read in onCreate; empty when nothing has been saved yet.
	 */
	private String savedInfo;

	private JSONObject contactObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_info);
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		savedInfo = sp.getString("contactInfo", "");
		initViews();
	}
	
	
	private void initViews(){
		LinearLayout contactInfoLayout = (LinearLayout)findViewById(R.id.ll_contact_info);
		contactInfoLayout.setOnClickListener(this);
		ImageView backIcon = (ImageView)findViewById(R.id.iv_back);
		backIcon.setVisibility(View.VISIBLE);
		backIcon.setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title_content)).setText("Contact Information");
		Button goButton = (Button)findViewById(R.id.btn_go);
		goButton.setVisibility(View.VISIBLE);
		goButton.setText("Done");
		goButton.setOnClickListener(this);
		nameInput = (EditText)findViewById(R.id.et_contactinfo_name);
		countryInput = (EditText)findViewById(R.id.et_contactinfo_country);
		emailInput = (EditText)findViewById(R.id.et_contactinfo_email);
		phoneInput = (EditText)findViewById(R.id.et_contactinfo_phone);
		remarkInput = (EditText)findViewById(R.id.et_contactinfo_remark);
		
		// optString with a default gives an empty field for a missing key. Text that does not
		// parse throws in the constructor, so the catch leaves every field blank.
		if(!savedInfo.equals("")){
			try {
				contactObject = new JSONObject(savedInfo);				
				nameInput.setText(contactObject.optString("name", ""));
				countryInput.setText(contactObject.optString("country", ""));
				emailInput.setText(contactObject.optString("email", ""));
				phoneInput.setText(contactObject.optString("phone", ""));
				remarkInput.setText(contactObject.optString("remark", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the background hides the soft keyboard.
		case R.id.ll_contact_info:
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			break;
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
			break;
		case R.id.btn_go:
			String _name = UiUtils.getTrimmedText(nameInput);
			String _country = UiUtils.getTrimmedText(countryInput);
			String _email = UiUtils.getTrimmedText(emailInput);
			String _phone = UiUtils.getTrimmedText(phoneInput);
			String _remark = UiUtils.getTrimmedText(remarkInput);
			// Only valid input is saved; after a failed check the screen stays open so the field
			// named in the toast can be corrected.
			if(validateContactInfo(_name, _country, _email, _phone)){
				try {
					// A fresh object replaces the old one, so the remark is stored even when empty
					// and no earlier keys survive.
					contactObject = new JSONObject();					
					contactObject.put("name", _name);
					contactObject.put("country", _country);
					contactObject.put("email", _email);
					contactObject.put("phone", _phone);
					contactObject.put("remark", _remark);	
					saveContactInfo(contactObject);
					finish();
					overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
	
	/*
	 * Save contact info into shared preference
	 */
	public void saveContactInfo(JSONObject contactObject){
		SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// commit writes synchronously, so the new value is stored before finish runs.
		editor.remove("contactInfo");
		editor.putString("contactInfo", contactObject.toString());
		editor.commit();
	}
	
	/*
	 * Check if contact info validate
	 */
	public boolean validateContactInfo(String name, String country, String email, String phone){
		// Stops at the first failing check and shows one toast for it; the remark is never
		// checked. A non-empty email still has to pass AppUtils.isValidEmail.
		boolean valid = false;
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "Please fill int this name!", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(country)){
			Toast.makeText(this, "Please fill int this country!", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(email)){
			Toast.makeText(this, "Please fill int this address", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(email)||!AppUtils.isValidEmail(email)){
			Toast.makeText(this, "Email address error", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(phone)){
			Toast.makeText(this, "Please fill phone!", Toast.LENGTH_SHORT).show();
		}else{
			valid = true;
		}
		return valid;
	}
	/*
	 * Handle Android back button
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled") 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the screen with the slide-right animation and is consumed; other keys,
		// such as volume, get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
