/*
 * Static helpers for an Android app: string settings and a JSON shopping cart kept in the private
 * "config" SharedPreferences file, reads from a separate "flightsStation" file, conversions
 * between several date text formats, JSON list sorting, HTTP text download, a connectivity check
 * and a rating dialog. The two preferences files are the only shared state, and each call opens
 * its file anew. The date helpers expect US-English month abbreviations. The parser-based ones
 * return null on bad input, while the substring-based ones throw. downloadText reports failures
 * through UiUtils.runOnMainThread, so it can run on a worker thread.
 */
package com.dalnevio.chinaflights.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.chinaflights.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {

	public static void setConfigString(Context context, String key, String value) {
		// The "config" file is shared with getConfigString and the shopping cart helpers.
		SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a getConfigString right after sees the new value.
		editor.apply();
	}

	/**
	 * The third argument is the default, returned when the key has never been stored.
	 */
	public static String getConfigString(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return preferences.getString(key, value);
	}

	public static String getFlightsStationString(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences("flightsStation", Context.MODE_PRIVATE);
		return preferences.getString(key, value);
	}

	/**
	 * Returns every stored entry; the cast is unchecked, so a non-String value stored in this file
	 * would only fail when a caller reads it as a String.
	 */
	public static Map<String, String> getFlightsStationAll(Context context) {
		SharedPreferences settings = context.getSharedPreferences("flightsStation", Context.MODE_PRIVATE);
		Map<String, String> allEntries = (Map<String, String>) settings.getAll();
		return allEntries;
	}

	/**
	 * A missing key gives an empty array, and so does malformed stored text, because the parse
	 * exception is caught and the fresh array is returned.
	 */
	public static JSONArray getShoppingCart(Context context) {
		JSONArray shoppingCart = new JSONArray();
		try {
			SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			String shoppingCartString = preferences.getString("shoppingCart", "");
			if (!shoppingCartString.equals("")) {
				shoppingCart = new JSONArray(shoppingCartString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shoppingCart;
	}

	/**
	 * Read-modify-write of the whole array: the object is appended with no duplicate check. If the
	 * stored text fails to parse, nothing is written and the stored cart stays as it was.
	 */
	public static void addToShoppingCart(Context context, JSONObject shoppingCartObject) {
		try {
			SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			String shoppingCartString = preferences.getString("shoppingCart", "");
			JSONArray shoppingCart = new JSONArray();
			if (!shoppingCartString.equals("")) {
				shoppingCart = new JSONArray(shoppingCartString);
			}
			shoppingCart.put(shoppingCartObject);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("shoppingCart", shoppingCart.toString());
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Expects dates like "Jan 05, 2015, Mon"; the trailing weekday is cut off first.
	public static String toStoredDate(String date) {
		// Trace "Jan 05, 2015, Mon" (17 chars): dropping 5 leaves "Jan 05, 2015", so day is chars
		// 4–6 "05", year is the last four "2015", giving "2015-01-05". Only a three-letter weekday
		// works here. An unknown month yields "2015--05".
		date = date.substring(0, date.length() - 5);
		String month = monthAbbrToDigits(date.substring(0, 3));
		String day = date.substring(date.length() - 8, date.length() - 6);
		String year = date.substring(date.length() - 4);
		return year + "-" + month + "-" + day;
	}

	/**
	 * Slices as toStoredDate, but cuts the weekday at its comma, so that the day arrows' full
	 * weekdays fit too. "Jan 05, 2015, Mon" and "Jan 05, 2015, Monday" give "01-05-2015".
	 */
	public static String toUsDate(String date) {
		// With no ", " in the input, lastIndexOf gives -1 and substring throws.
		date = date.substring(0, date.lastIndexOf(", "));
		String month = monthAbbrToDigits(date.substring(0, 3));
		String day = date.substring(date.length() - 8, date.length() - 6);
		String year = date.substring(date.length() - 4);
		return month + "-" + day + "-" + year;
	}

	/**
	 * Reads the first 10 chars as yyyy-MM-dd, so "2015-01-05..." gives "January 05, 2015"; the day
	 * keeps its leading zero, and input shorter than 10 chars throws.
	 */
	public static String toLongDate(String date) {
		date = date.substring(0, 10);
		int month = Integer.parseInt(date.substring(5, 7));
		String day = date.substring(8, 10);
		String year = date.substring(0, 4);
		return monthName(month) + " " + day + ", " + year;
	}

	/**
	 * Any number outside 1–12, such as 0 or 13, falls back to "January".
	 */
	public static String monthName(int monthNumber) {
		if (monthNumber == 1) {
			return "January";
		} else if (monthNumber == 2) {
			return "February";
		} else if (monthNumber == 3) {
			return "March";
		} else if (monthNumber == 4) {
			return "April";
		} else if (monthNumber == 5) {
			return "May";
		} else if (monthNumber == 6) {
			return "June";
		} else if (monthNumber == 7) {
			return "July";
		} else if (monthNumber == 8) {
			return "August";
		} else if (monthNumber == 9) {
			return "September";
		} else if (monthNumber == 10) {
			return "October";
		} else if (monthNumber == 11) {
			return "November";
		} else if (monthNumber == 12) {
			return "December";
		} else {
			return "January";
		}
	}

	/**
	 * Locale.US keeps English month and weekday names whatever the device locale, e.g. "Jan 05,
	 * 2015, Mon" gives "2015-01-05". A parse failure returns null.
	 */
	public static String toIsoDateShortWeekday(String date) {
		SimpleDateFormat inputFormat = new SimpleDateFormat("MMM dd, yyyy, EEE", Locale.US);
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String finalDate = null;
		try {
			Date inputDate = inputFormat.parse(date);
			finalDate = outputFormat.format(inputDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalDate;
	}

	@SuppressLint("SimpleDateFormat")
	public static String weekdaySuffix(String date) {
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
		String weekday = "";
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(outputFormat.parse(date));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
			weekday = weekday + ", Sun";
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 2) {
			weekday = weekday + ", Mon";
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 3) {
			weekday = weekday + ", Tue";
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 4) {
			weekday = weekday + ", Wed";
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 5) {
			weekday = weekday + ", Thu";
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 6) {
			weekday = weekday + ", Fri";
		}
		if (cal.get(Calendar.DAY_OF_WEEK) == 7) {
			weekday = weekday + ", Sat";
		}
		return weekday;
	}

	/**
	 * Case-sensitive; any unrecognised name, such as "jan" or "January", returns 1.
	 */
	public static int monthNumber(String monthName) {
		int monthNumber = 1;
		if (monthName.equals("Jan")) {
			monthNumber = 1;
		} else if (monthName.equals("Feb")) {
			monthNumber = 2;
		} else if (monthName.equals("Mar")) {
			monthNumber = 3;
		} else if (monthName.equals("Apr")) {
			monthNumber = 4;
		} else if (monthName.equals("May")) {
			monthNumber = 5;
		} else if (monthName.equals("Jun")) {
			monthNumber = 6;
		} else if (monthName.equals("Jul")) {
			monthNumber = 7;
		} else if (monthName.equals("Aug")) {
			monthNumber = 8;
		} else if (monthName.equals("Sep")) {
			monthNumber = 9;
		} else if (monthName.equals("Oct")) {
			monthNumber = 10;
		} else if (monthName.equals("Nov")) {
			monthNumber = 11;
		} else if (monthName.equals("Dec")) {
			monthNumber = 12;
		}
		return monthNumber;
	}

	/**
	 * Unlike monthNumber, an unknown abbreviation gives "" rather than a default month.
	 */
	private static String monthAbbrToDigits(String monthAbbr) {
		String monthNumber = "";
		if (monthAbbr.equals("Jan")) {
			monthNumber = "01";
		} else if (monthAbbr.equals("Feb")) {
			monthNumber = "02";
		} else if (monthAbbr.equals("Mar")) {
			monthNumber = "03";
		} else if (monthAbbr.equals("Apr")) {
			monthNumber = "04";
		} else if (monthAbbr.equals("May")) {
			monthNumber = "05";
		} else if (monthAbbr.equals("Jun")) {
			monthNumber = "06";
		} else if (monthAbbr.equals("Jul")) {
			monthNumber = "07";
		} else if (monthAbbr.equals("Aug")) {
			monthNumber = "08";
		} else if (monthAbbr.equals("Sep")) {
			monthNumber = "09";
		} else if (monthAbbr.equals("Oct")) {
			monthNumber = "10";
		} else if (monthAbbr.equals("Nov")) {
			monthNumber = "11";
		} else if (monthAbbr.equals("Dec")) {
			monthNumber = "12";
		}
		return monthNumber;
	}

	/**
	 * readLine strips line terminators, so lines are joined with nothing between them ("a\nb"
	 * becomes "ab"). Bytes are decoded with the platform default charset. The stream is not closed
	 * here; downloadText closes it. A null stream or a read error gives null.
	 */
	public static String readStream(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True if Wi-Fi, mobile or the active network reports connected; each NetworkInfo may be null
	 * and is checked first.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()) || (active != null && active.isConnected());
	}

	/**
	 * Natural String order is case-sensitive, so "Zhuhai" sorts before "beijing". A null map or
	 * any exception gives null rather than an empty list.
	 */
	public static ArrayList<String> getSortedKeys(Map<String, String> map) {
		ArrayList<String> result = new ArrayList<String>();
		if (map == null) {
			return null;
		} else {
			try {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					result.add(entry.getKey());
				}
				Collections.sort(result);
				return result;
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Sorts the given list in place and returns the same instance.
	 */
	public static ArrayList<JSONObject> sortJsonObjects(ArrayList<JSONObject> jsonData, String keyName, String order) {
		Collections.sort(jsonData, new JsonSortComparator(keyName, order));
		return jsonData;
	}

	/**
	 * The input array is left untouched; a new array is built. optJSONObject gives null for
	 * non-object elements, and those nulls are passed to the comparator.
	 */
	public static JSONArray sortJsonArray(JSONArray jsonArray, String keyName, String order) {
		JSONArray sortedJsonArray = new JSONArray();
		List<JSONObject> jsonList = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArray.length(); i++) {
			jsonList.add(jsonArray.optJSONObject(i));
		}
		Collections.sort(jsonList, new JsonSortComparator(keyName, order));
		for (int i = 0; i < jsonList.size(); i++) {
			sortedJsonArray.put(jsonList.get(i));
		}
		return sortedJsonArray;
	}

	/**
	 * Both timeouts are 6000 ms. Only 200 and 301 bodies are read; any other code, or any
	 * exception (including network access from the main thread, which Android rejects), shows a
	 * toast and returns null. A null URL returns null without a toast.
	 */
	public static String downloadText(String URL) {
		String textData = null;
		if (URL != null) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(URL).openConnection();
				con.setReadTimeout(6000);
				con.setConnectTimeout(6000);
				con.setRequestMethod("GET");
				int responseCode = con.getResponseCode();
				if (responseCode == 200 || responseCode == 301) {
					InputStream in = con.getInputStream();
					textData = AppUtils.readStream(in);
					in.close();
				} else {
					UiUtils.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(UiUtils.getAppContext(), "Network error!", Toast.LENGTH_LONG).show();
						}
					});
				}
				con.disconnect();
			} catch (Exception connectionError) {
				UiUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(UiUtils.getAppContext(), "Network error!", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		return textData;
	}

	/**
	 * Non-object elements become null entries; a null array throws inside the try and returns
	 * null.
	 */
	public static ArrayList<JSONObject> toJsonObjectList(JSONArray jsonArray) {
		ArrayList<JSONObject> jsonList = null;
		try {
			jsonList = new ArrayList<JSONObject>();
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonList.add(jsonArray.optJSONObject(i));
			}
		} catch (Exception e) {
			return null;
		}
		return jsonList;
	}

	/**
	 * Same as toIsoDateShortWeekday, but the pattern names the weekday in full, e.g. "Jan 05,
	 * 2015, Monday".
	 */
	public static String toIsoDateFullWeekday(String date) {
		SimpleDateFormat inputFormat = new SimpleDateFormat("MMM dd, yyyy, EEEE", Locale.US);
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String finalDate = null;
		try {
			Date inputDate = inputFormat.parse(date);
			finalDate = outputFormat.format(inputDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalDate;
	}

	/**
	 * Calendar.add rolls over months and years: "Dec 31, 2015, Thursday" becomes "Jan 01, 2016,
	 * Friday". The result uses the full-weekday form, which toUsDate accepts. Unparseable input
	 * gives null.
	 */
	public static String nextDay(String date) {
		String tomorrowAsString = null;
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("MMM dd, yyyy, EEEE", Locale.US);
			Date dt = inputFormat.parse(date);
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			c.add(Calendar.DATE, 1);
			tomorrowAsString = inputFormat.format(c.getTime());
		} catch (Exception e) {
			return null;
		}
		return tomorrowAsString;
	}

	/**
	 * Mirror of nextDay: "Jan 01, 2016, Friday" becomes "Dec 31, 2015, Thursday".
	 */
	public static String previousDay(String date) {
		String yesterdayAsString = null;
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("MMM dd, yyyy, EEEE", Locale.US);
			Date dt = inputFormat.parse(date);
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			c.add(Calendar.DATE, -1);
			yesterdayAsString = inputFormat.format(c.getTime());
		} catch (Exception e) {
			return null;
		}
		return yesterdayAsString;
	}

	public static boolean isValidEmail(String email) {
		Pattern pattern = Pattern.compile("^\\w+([\\.-]?\\w+)*@\\w+([\\.-]?\\w+)*(\\.\\w{2,})+$");
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isPastDate(String date) {
		try {
			// Expects a dense form such as "Jan.05,2015,Mon" and parses it to local midnight, so
			// today's date already counts as past. Unparseable input returns false.
			SimpleDateFormat inputFormat = new SimpleDateFormat("MMM.dd,yyyy,EEE", Locale.US);
			Date dt1 = inputFormat.parse(date);
			Date dt2 = new Date();
			long diff = dt2.getTime() - dt1.getTime();
			if (diff > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Shows the alert_remind layout in an AlertDialog. Only the rate action stores "noOpen" =
	 * "true" in config, after opening the store listing through openUrl. "No thanks", "remind me
	 * later" and the close button only dismiss. Outside touches do not close the dialog.
	 */
	public static void showRateDialog(final Context context) {

		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View dialogView = View.inflate(context, R.layout.alert_remind, null);
		ImageButton btn_close = (ImageButton) dialogView.findViewById(R.id.ib_close);
		btn_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		TextView tv_rate_it_new = (TextView) dialogView.findViewById(R.id.tv_rate_it_new);
		tv_rate_it_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = "https://play.google.com/store/apps/details?id=com.dalnevio.chinaflights";
				AppUtils.openUrl(context, url);
				dialog.dismiss();
				setConfigString(context, "noOpen", "true");
			}
		});
		TextView tv_no_thanks = (TextView) dialogView.findViewById(R.id.tv_no_thanks);
		tv_no_thanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		TextView tv_remind_me_later = (TextView) dialogView.findViewById(R.id.tv_remind_me_later);
		tv_remind_me_later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// Done after show(), so the custom view replaces the content AlertDialog installs when it
		// is first shown.
		dialog.getWindow().setContentView(dialogView);
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// With no app able to view the URL, startActivity throws ActivityNotFoundException.
		context.startActivity(intent);
	}

	/**
	 * Returns "" if the package lookup fails.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	// True until one day has passed since the given time.
	public static boolean isNotExpiredYet(long timeMillis) {
		// One calendar day is added in the local time zone, so across a daylight-saving change the
		// window is 23 or 25 hours. The check is inclusive at the exact boundary.
		Calendar c = Calendar.getInstance();
		Date d = new Date(timeMillis);
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, 1);
		if (c.getTimeInMillis() - (System.currentTimeMillis()) >= 0) {
			return true;
		} else {
			return false;
		}
	}

}
