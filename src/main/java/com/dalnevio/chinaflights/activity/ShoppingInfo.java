/*
 * Builds a shopping cart from saved data, shows it, and books it. onCreate reads the exchange
 * rate, then filters the saved cart to items that isNotExpiredYet accepts and writes that list
 * back, then draws each flight with its CNY price converted to US$. Travelers arrive through
 * onActivityResult and trigger a new total, while the contact is re-read from settings on every
 * onResume, so changes made in ContactInfo show on return. book checks the cart, travelers and
 * contact, sends the whole order as URL-encoded JSON in one GET query, and opens the success or
 * the fail page from the reply.
 */
package com.dalnevio.chinaflights.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.global.MyApplication;
import com.dalnevio.chinaflights.util.AppUtils;
import com.dalnevio.chinaflights.util.UiUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shopping cart. It lists the flights in the cart, lets the user pick travelers and the contact,
 * shows the US$ total with the PayPal fee, and sends the booking.
 */
public class ShoppingInfo extends Activity implements View.OnClickListener {

	private LinearLayout cartLayout;
	private TextView travellersText, contactText, totalText;

	/**
	 * CNY per US$: prices are divided by it, so CNY 645 at 6.45 gives US$100.
	 */
	private double rate;
	// Cart items that are not expired yet
	private JSONArray cart = new JSONArray();
	// Travelers returned by TravellerInfo, empty until chosen
	private JSONArray travellers = new JSONArray();
	// Saved contact, null when none is saved
	private JSONObject contact;
	// US$ total with the PayPal fee
	private double total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shopping_info);
		MyApplication.activityManager.addActivity(this);
		// The order matters: showCart and updateTotal inside initViews read both rate and cart, so
		// both must be loaded first.
		rate = loadRate();
		loadCart();
		initViews();
	}

	private void initViews() {
		ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
		backIcon.setVisibility(View.VISIBLE);
		backIcon.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title_content)).setText("Shopping Cart");

		cartLayout = (LinearLayout) findViewById(R.id.ll_cart);
		travellersText = (TextView) findViewById(R.id.tv_travellers);
		contactText = (TextView) findViewById(R.id.tv_contact);
		totalText = (TextView) findViewById(R.id.tv_total);

		findViewById(R.id.ll_traveller).setOnClickListener(this);
		findViewById(R.id.ll_contact).setOnClickListener(this);
		findViewById(R.id.tv_terms).setOnClickListener(this);
		findViewById(R.id.btn_book).setOnClickListener(this);

		showCart();
		updateTotal();
	}

	/**
	 * The "rate" extra when given, else the saved "mRate", else 6.45.
	 */
	private double loadRate() {
		// The saved value is parsed even when the extra is present, since the default argument is
		// evaluated first; a non-numeric saved value throws NumberFormatException here during
		// onCreate.
		return getIntent().getDoubleExtra("rate", Double.parseDouble(AppUtils.getConfigString(this, "mRate", "6.45")));
	}

	/**
	 * Drops the items booked more than a day ago and saves the rest back.
	 */
	private void loadCart() {
		JSONArray saved = AppUtils.getShoppingCart(this);
		for (int i = 0; i < saved.length(); i++) {
			JSONObject item = saved.optJSONObject(i);
			// Entries that are not JSON objects come back null and are dropped; an item without
			// bookTime passes 0 to isNotExpiredYet.
			if (item != null && AppUtils.isNotExpiredYet(item.optLong("bookTime"))) {
				cart.put(item);
			}
		}
		// Writing back makes the stored cart hold only the kept items from now on.
		AppUtils.setConfigString(this, "shoppingCart", cart.toString());
	}

	private void showCart() {
		if (cart.length() == 0) {
			cartLayout.addView(newLine("Your shopping cart is empty."));
			return;
		}
		for (int i = 0; i < cart.length(); i++) {
			try {
				JSONObject item = cart.getJSONObject(i);
				JSONObject discount = item.getJSONObject("discount");
				String price = discount.getString("price");
				// The US$ figure is the CNY price over the rate, rounded: "1290" at 6.45 gives
				// 200. A missing field or a price that is not a whole number throws before
				// addView, so that item shows nothing.
				cartLayout.addView(newLine(item.getString("goStation") + " \u2014 " + item.getString("toStation")
						+ "\n" + item.getString("time")
						+ "\n" + item.getString("aircode") + "  " + item.getString("depart") + " - " + item.getString("arrival")
						+ "\n" + discount.getString("class") + "  CNY" + price + "(US$"
						+ String.valueOf((int) Math.round(Integer.parseInt(price) / rate)) + ")"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private TextView newLine(String text) {
		TextView line = new TextView(this);
		// Ten density-independent pixels turned into pixels, e.g. 20 at density 2.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		line.setPadding(padding, padding, padding, padding);
		line.setTextColor(UiUtils.getColor2(R.color.black));
		line.setTextSize(16);
		line.setText(text);
		return line;
	}

	/**
	 * Sum of the cart prices in CNY times the number of travelers, in US$, plus the PayPal fee as
	 * a fraction of that sum.
	 */
	private void updateTotal() {
		int cny = 0;
		for (int i = 0; i < cart.length(); i++) {
			try {
				// An item whose price cannot be read adds nothing to the sum.
				cny += Integer.parseInt(cart.getJSONObject(i).getJSONObject("discount").getString("price"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Until travelers are chosen the count is 0, so the total is 0. Example: prices 645 and
		// 1290 for 2 travelers give 3870 CNY, and 3870 / 6.45 = 600.
		double sum = cny * travellers.length() / rate;
		double fee = 0;
		// The saved value is a fraction of the sum: "0.044" on 600 gives a fee of 26.40 and a
		// total of 626.40. Empty or unparsable leaves the fee at 0. Locale.US keeps the decimal
		// point a dot.
		String paypal = AppUtils.getConfigString(this, "paypalDouble", "");
		if (!TextUtils.isEmpty(paypal)) {
			try {
				fee = sum * Double.parseDouble(paypal);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		total = sum + fee;
		totalText.setText(String.format(Locale.US, "Total: US$%.2f (PayPal fee US$%.2f included)", total, fee));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset first, so a removed or unparsable saved contact shows the prompt instead of the
		// previous one.
		contact = null;
		String savedContact = AppUtils.getConfigString(this, "contactInfo", "");
		if (!savedContact.equals("")) {
			try {
				contact = new JSONObject(savedContact);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (contact == null) {
			contactText.setText("Please add the contact information.");
		} else {
			contactText.setText(contact.optString("name") + "\n" + contact.optString("email"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result of the traveler request started in onClick with code 20 is taken, and
		// only with result code 0x0a and data.
		if (requestCode == 20 && resultCode == 0x0a && data != null) {
			try {
				travellers = new JSONArray(data.getStringExtra("travelerInfos"));
			} catch (Exception e) {
				e.printStackTrace();
				// A missing or malformed extra leaves no travelers, so book will refuse.
				travellers = new JSONArray();
			}
			StringBuilder lines = new StringBuilder();
			for (int i = 0; i < travellers.length(); i++) {
				JSONObject traveller = travellers.optJSONObject(i);
				if (lines.length() > 0) {
					lines.append("\n");
				}
				// Each traveler as "family first middle/passport"; an empty middle name leaves two
				// spaces.
				lines.append(traveller.optString("familyName") + " " + traveller.optString("firstName") + " "
						+ traveller.optString("middleName") + "/" + traveller.optString("passport"));
			}
			// An empty list puts the prompt back.
			travellersText.setText(lines.length() > 0 ? lines.toString() : "Select travelers");
			updateTotal();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
			break;
		case R.id.ll_traveller:
			Intent travellerIntent = new Intent(this, TravellerInfo.class);
			// The same request code 20 that onActivityResult checks for.
			travellerIntent.putExtra("requestCode", 20);
			startActivityForResult(travellerIntent, 20);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
			break;
		case R.id.ll_contact:
			startActivity(new Intent(this, ContactInfo.class));
			overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
			break;
		case R.id.tv_terms:
			startActivity(new Intent(this, TermsActivity.class));
			overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
			break;
		case R.id.btn_book:
			book();
			break;
		default:
			break;
		}
	}

	private void book() {
		// Checked in this order, cart, travelers, then contact; the first one missing shows a
		// toast and nothing is sent.
		if (cart.length() == 0) {
			Toast.makeText(this, "Your shopping cart is empty.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (travellers.length() == 0) {
			Toast.makeText(this, "Please select travelers.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (contact == null) {
			Toast.makeText(this, "Please add the contact information.", Toast.LENGTH_SHORT).show();
			return;
		}
		String url;
		try {
			JSONObject order = new JSONObject();
			order.put("flights", cart);
			order.put("travellers", travellers);
			order.put("contact", contact);
			// The total is rounded to cents: 626.404 becomes 62640, then 626.4.
			order.put("total", Math.round(total * 100) / 100.0);
			url = "https://service.flightbooking.example/booking/bookflights.aspx?order="
					+ URLEncoder.encode(order.toString(), "UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			// Nothing is sent and no page opens if the order cannot be built or encoded.
			return;
		}
		OkHttpUtils.get().url(url).build().execute(new StringCallback() {

			@Override
			public void onResponse(String response, int id) {
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject result = new JSONObject(response);
						int code = result.getInt("Code");
						// Only Code 2000 with a readable TrackNo opens the success page; an empty
						// body, bad JSON, a missing TrackNo or any other code falls through to the
						// fail page.
						if (code == 2000) {
							openSuccessfulPage(result.getString("TrackNo"), code);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				openFailPage();
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				openFailPage();
			}
		});
	}

	private void openSuccessfulPage(String trackNo, int code) {
		String bookings = AppUtils.getConfigString(this, "myBookings", "");
		// Track numbers build up comma-separated, so "A1" then "B2" stores "A1,B2".
		AppUtils.setConfigString(this, "myBookings", bookings.equals("") ? trackNo : bookings + "," + trackNo);
		// The stored cart is emptied, but this activity's cart field keeps its items.
		AppUtils.setConfigString(this, "shoppingCart", "[]");
		Intent intent = new Intent(this, SuccessfulPage.class);
		intent.putExtra("TrackNo", trackNo);
		intent.putExtra("Code", code);
		startActivity(intent);
		overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
	}

	private void openFailPage() {
		startActivity(new Intent(this, FailPage.class));
		overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves with the same slide-out as the back icon.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Removed from the tracker before the activity is torn down.
		MyApplication.activityManager.removeActivity(this);
		super.onDestroy();
	}
}
