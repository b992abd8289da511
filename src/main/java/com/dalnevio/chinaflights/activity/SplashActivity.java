/*
 * Startup screen that checks connectivity and loads shared data before opening MainUi. Without a
 * network it shows a dialog: OK opens the wireless settings and Cancel closes the splash. With a
 * network it starts two independent downloads. The station list download decides navigation, since
 * MainUi opens one second after its map is stored. The PayPal fee download only stores a value.
 */
package com.dalnevio.chinaflights.activity;

import okhttp3.Call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.util.AppUtils;
import com.dalnevio.chinaflights.util.ToastHelper;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		if (!AppUtils.isNetworkAvailable(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Network needed");
			builder.setMessage("Network needed. Press OK to open it, or press Cancel to exit");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On versions newer than API level 10 the public settings action is used;
					// older versions launch the settings component by its class name.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClassName("com.android.settings",
								"com.android.settings.WirelessSettings");
						startActivity(intent);
					}

				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SplashActivity.this.finish();
				}
			});
			builder.show();
		} else {
			String stationsUrl="https://data.flightbooking.example/app/flight/flightStation.txt";
			// Both requests are started without waiting for each other, so their callbacks may
			// arrive in either order.
			fetchStations(stationsUrl);
			String paypalFeeUrl="https://data.flightbooking.example/app/public/flights_config.json";
			fetchPaypalFee(paypalFeeUrl);
		}
	}

	private void scheduleMainStart() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				openMainUi();
				// Counts how many times startup reached MainUi. A stored "0", or a missing value,
				// becomes "1".
				int number = Integer.parseInt(AppUtils.getConfigString(SplashActivity.this, "number", "0"));
				AppUtils.setConfigString(SplashActivity.this, "number", String.valueOf(number+1));
			}
		}, 1000);
	}

	protected void openMainUi() {
		Intent intent = new Intent(this, MainUi.class);
		startActivity(intent);
		this.finish();
	}

	private void fetchPaypalFee(String paypalFeeUrl){
		OkHttpUtils.get().url(paypalFeeUrl).build().execute(new StringCallback() {

			@Override
			public void onResponse(String response, int id) {
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// getString throws JSONException if "paypalFee" is absent, and then
						// nothing is stored. Startup is unaffected because this callback never
						// schedules MainUi.
						String paypalFee  = jsonObject.getString("paypalFee");
						AppUtils.setConfigString(SplashActivity.this, "paypalDouble", paypalFee);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(Call call, Exception exception, int id) {
				ToastHelper.showShort(SplashActivity.this, "Network requests failed.");
			}
		});
	}

	private void fetchStations(String stationsUrl){
		OkHttpUtils.get().url(stationsUrl).build().execute(new StringCallback() {

			@Override
			public void onResponse(String response, int id) {
				if (!TextUtils.isEmpty(response)) {
					try {
						android.content.SharedPreferences.Editor mEditor = SplashActivity.this
								.getSharedPreferences("flightsStation",
										MODE_PRIVATE).edit();
						JSONObject jsonObject = new JSONObject(response);
						Iterator<?> keys = jsonObject.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							// Stores the map inverted: each JSON value becomes a preference key
							// whose value is the original JSON key. For example, {"k":"v"} is
							// saved as key v with value k.
							mEditor.putString(jsonObject.getString(key), key);
						}
						// commit writes synchronously, so the whole map is in preferences before
						// MainUi is scheduled.
						mEditor.commit();
						scheduleMainStart();
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure shows the same toast as a network error. In either case,
						// and for an empty response, scheduleMainStart is not called and the
						// splash stays open.
						onError(null, e, id);
					}
				}
			}

			@Override
			public void onError(Call call, Exception exception, int id) {
				ToastHelper.showShort(SplashActivity.this, "Network requests failed.");
			}
		});
	}
}
