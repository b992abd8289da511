/*
 * Runs the flight search form. The user picks departure and arrival stations through
 * SearchSelectStation, picks dates on an in-page CalendarView overlay and chooses one-way or round
 * trip; on search, the validated display texts go to SearchResult. Station picks come back through
 * onActivityResult, which also keeps a three-entry history in the "config" SharedPreferences file.
 * The same file holds the form across onPause and createView, and holds the shopping cart, whose
 * state decides the cart shortcut on resume.
 */
package com.dalnevio.chinaflights.fragment.page;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.activity.SearchResult;
import com.dalnevio.chinaflights.activity.SearchSelectStation;
import com.dalnevio.chinaflights.activity.ShoppingInfo;
import com.dalnevio.chinaflights.fragment.BaseFragment;
import com.dalnevio.chinaflights.util.AppUtils;
import com.dalnevio.chinaflights.util.ToastHelper;
import com.dalnevio.chinaflights.util.UiUtils;
import com.dalnevio.chinaflights.view.CalendarView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SearchFragment extends BaseFragment implements View.OnClickListener {

    private String departureStation;
    private String arrivalStation;
    private String dateFromValue;
    private String dateReturnValue;
    /**
     * Station keys returned by the picker together with the names; they are swapped with the names
     * and saved in saveState, but the search intent carries only the names.
     */
    private String departureKey;
    private String arrivalKey;
    /**
     * Set by the one-way and round-trip buttons; when true, validateInput also requires a return
     * date, and the value is passed to SearchResult.
     */
    private boolean roundTrip = false;
    private TextView departureText;
    private TextView arrivalText;
    private CalendarView calendarView;
    /**
     * Set in createView; a calendar tap counts only when the tapped date is after it, so the limit
     * stays fixed for the life of the view.
     */
    private Date minDate;
    private TextView tv_one;
    private TextView tv_two;
    private TextView tv_title_calendar;
    private Button btn_one_way;
    private Button btn_round_trip;
    private RelativeLayout rl_search_two;
    /**
     * lay_foot belongs to the host activity's layout and lay_calendar to this fragment; they are
     * shown in turn, so the calendar overlay takes the footer's place.
     */
    public RelativeLayout lay_foot,lay_calendar;
    /**
     * Set true when a date field opens the calendar, and false when the overlay container is
     * tapped.
     */
    public boolean isCalenderShow = false;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private ImageView iv_go;
    
  @Override
  protected View createView() {

    View view = View.inflate(activity, R.layout.fragment_search, null);
    // Looked up on the activity, not on the inflated view, so the activity's content view must
    // already hold ll_foot when createView runs.
    lay_foot = (RelativeLayout) activity.findViewById(R.id.ll_foot);
    lay_calendar = (RelativeLayout) view.findViewById(R.id.layout_calendar);
    lay_calendar.setOnClickListener(this);
    RelativeLayout rl_search = (RelativeLayout) view.findViewById(R.id.rl_search);
    rl_search.setOnClickListener(this);
    
     iv_go = (ImageView) view.findViewById(R.id.iv_go);
    iv_go.setOnClickListener(this);
    
    TextView title = (TextView) view.findViewById(R.id.tv_title_content);
    title.setText("China Flights");

    rl_search_two = (RelativeLayout) view.findViewById(R.id.rl_search_two);

    btn_one_way = (Button) view.findViewById(R.id.btn_one_way);
    btn_one_way.setOnClickListener(this);
    btn_round_trip = (Button) view.findViewById(R.id.btn_round_trip);
    btn_round_trip.setOnClickListener(this);

    ImageView iv_search_change = (ImageView) view.findViewById(R.id.iv_search_change);
    iv_search_change.setOnClickListener(this);

    departureText = (TextView) view.findViewById(R.id.tv_search_form);
    departureText.setOnClickListener(this);
    arrivalText = (TextView) view.findViewById(R.id.tv_search_to);
    arrivalText.setOnClickListener(this);
    tv_one = (TextView) view.findViewById(R.id.tv_one);
    tv_one.setOnClickListener(this);
    tv_two = (TextView) view.findViewById(R.id.tv_two);
    tv_two.setOnClickListener(this);

    Button searchButton = (Button) view.findViewById(R.id.bnt_search);
    searchButton.setOnClickListener(this);

    // ---Calendar---
    calendarView = (CalendarView) view.findViewById(R.id.calendar);
    calendarView.setSelectMore(false);

    ImageButton prevMonth = (ImageButton) view.findViewById(R.id.calendarLeft);
    tv_title_calendar = (TextView) view.findViewById(R.id.calendarCenter);
    ImageButton nextMonth = (ImageButton) view.findViewById(R.id.calendarRight);
    // The year and month describe today. minDate is now, so the first day taken is tomorrow, the
    // earliest day that SearchResult's day arrows allow.
    Calendar today = Calendar.getInstance();
    final int year = today.get(Calendar.YEAR);
    final int month = today.get(Calendar.MONTH);
    
    minDate = today.getTime();

    String[] yearAndMonth = calendarView.getYearAndmonth().split("-");
    tv_title_calendar.setText(AppUtils.monthName(Integer.parseInt(yearAndMonth[1])) + "  " + yearAndMonth[0]);

    prevMonth.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Don't go back before the current month
        if (!UiUtils.getTrimmedText(tv_title_calendar).equals(AppUtils.monthName(month + 1) + "  " + year)) {
          String[] yearAndMonth = calendarView.previousMonth().split("-");
          tv_title_calendar.setText(AppUtils.monthName(Integer.parseInt(yearAndMonth[1])) + "  " + yearAndMonth[0]);
        }
      }
    });

    nextMonth.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // There is no upper limit: the calendar can be paged forward without end.
        String[] yearAndMonth = calendarView.nextMonth().split("-");
        tv_title_calendar.setText(AppUtils.monthName(Integer.parseInt(yearAndMonth[1])) + "  " + yearAndMonth[0]);
      }
    });

    restoreState();
    return view;
    
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Checked on each resume, not once at creation, by reading the cart from preferences;
    // INVISIBLE hides the icon but keeps its space in the layout.
    if(!isCartEmpty()) {
      iv_go.setVisibility(View.VISIBLE);
    } else {
      iv_go.setVisibility(View.INVISIBLE);
    }
    
  }

	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
  @Override
	public void onClick(View v) {
		final Intent stationSelect = new Intent(activity, SearchSelectStation.class);
		switch (v.getId()) {
		case R.id.btn_one_way:
			roundTrip = false;
			btn_one_way.setBackgroundColor(UiUtils.getColor2(R.color.white));
			btn_one_way.setTextColor(UiUtils.getColor2(R.color.black));
			btn_round_trip.setTextColor(UiUtils.getColor2(R.color.white));
			btn_round_trip.setBackgroundColor(UiUtils.getColor2(R.color.one_round));
			// Hiding the return-date row only changes the view; a return date already entered
			// stays in tv_two and is still sent to SearchResult.
			rl_search_two.setVisibility(View.GONE);
			break;
		case R.id.btn_round_trip:
			roundTrip = true;
			btn_round_trip.setTextColor(UiUtils.getColor2(R.color.black));
			btn_round_trip.setBackgroundColor(UiUtils.getColor2(R.color.white));
		    btn_one_way.setTextColor(UiUtils.getColor2(R.color.white));
		    btn_one_way.setBackgroundColor(UiUtils.getColor2(R.color.one_round));
			rl_search_two.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_search_form:
			// Start SearchSelectStation to select the departure city
			stationSelect.putExtra("requestCode", 1);
			// onActivityResult fills departure only for result code 1 and arrival only for result
			// code 2, and never reads this request code, so the picker's result code decides which
			// field is set.
			startActivityForResult(stationSelect, 1);
			getActivity().overridePendingTransition(R.anim.from_right_in,R.anim.to_left_out);
			break;
		case R.id.tv_search_to:
			// Start SearchSelectStation to select the arrival city
			stationSelect.putExtra("requestCode", 2);
			startActivityForResult(stationSelect, 2);
			getActivity().overridePendingTransition(R.anim.from_right_in,R.anim.to_left_out);
			break;
		case R.id.iv_search_change:
			// Swap fields value
			String goKeyTmp = departureKey;
			String toKeyTmp = arrivalKey;
			String goTextTmp = UiUtils.getTrimmedText(departureText);
			String toTextTmp = UiUtils.getTrimmedText(arrivalText);
			// Swapping needs both names; each key moves with its name, so every name keeps its
			// key.
			if (TextUtils.isEmpty(goTextTmp) || TextUtils.isEmpty(toTextTmp)) {
        ToastHelper.showLong(activity, "Please select the Dep. & Arr. city.");
			} else {
				arrivalText.setText(goTextTmp);
				arrivalKey = goKeyTmp;
				departureText.setText(toTextTmp);
				departureKey = toKeyTmp;
			}
			break;
    // Tapping the overlay container closes the calendar and brings the footer back without
    // changing either date.
    case R.id.layout_calendar:
      isCalenderShow = false;
      lay_calendar.setVisibility(View.GONE);
      lay_foot.setVisibility(View.VISIBLE);
      break;
		case R.id.tv_one:
			isCalenderShow = true;
			lay_calendar.setVisibility(View.VISIBLE);
			lay_foot.setVisibility(View.GONE);
			// One CalendarView serves both date fields, so each opening installs a listener that
			// writes to the field that opened it and replaces the previous listener.
			calendarView.setOnItemClickListener(new CalendarView.OnDateSelectListener() {

				@Override
				public void onDateSelected(Date selectedStartDate, Date selectedEndDate, Date downDate) {
					// Dates that are not after minDate are ignored, and the calendar stays open.
					if (minDate.compareTo(downDate) == -1) {
						String date = dateFormat.format(downDate);
						// The ISO text goes through AppUtils to get the long date and weekday
						// suffix shown in the field; toIsoDateShortWeekday later turns that
						// display text back into ISO form.
						String dateWithoutDayWeek = AppUtils.toLongDate(date);
						String weekday = AppUtils.weekdaySuffix(dateFormat.format(downDate));
						tv_one.setText(dateWithoutDayWeek + weekday);
						String departDate = UiUtils.getTrimmedText(tv_one);
						String returnDate = UiUtils.getTrimmedText(tv_two);
						if (!TextUtils.isEmpty(returnDate)) {
							String returnIsoDate = AppUtils.toIsoDateShortWeekday(returnDate);
							String departIsoDate = AppUtils.toIsoDateShortWeekday(departDate);
							// Calendar months are zero-based
							Calendar c1 = Calendar.getInstance();
							// Reads the ISO string as yyyy-MM-dd: characters 0-3 give the year,
							// 5-6 the month, and 8 onward the day.
							c1.set(Integer.parseInt(departIsoDate.substring(0, 4)),
									Integer.parseInt(departIsoDate.substring(5, 7)) - 1, Integer.parseInt(departIsoDate.substring(8)));
							Calendar c2 = Calendar.getInstance();
							c2.set(Integer.parseInt(returnIsoDate.substring(0, 4)),
									Integer.parseInt(returnIsoDate.substring(5, 7)) - 1, Integer.parseInt(returnIsoDate.substring(8)));

							// Both calendars keep the time of day from getInstance, and c2 is
							// created after c1, so a same-day return normally compares as not
							// earlier and is kept; only a strictly earlier return is blanked, in
							// preferences and on screen.
							if (c1.getTime().getTime() > c2.getTime().getTime()) {
								SharedPreferences.Editor editor = activity.getSharedPreferences("config", activity.MODE_PRIVATE).edit();
								editor.putString("date_return", "");
								editor.apply();
								tv_two.setText("");
							}
						}
						lay_calendar.setVisibility(View.GONE);
						lay_foot.setVisibility(View.VISIBLE);
					}
				}

			});
			break;
		case R.id.tv_two:
			isCalenderShow = true;
			lay_calendar.setVisibility(View.VISIBLE);
			lay_foot.setVisibility(View.GONE);
			calendarView.setOnItemClickListener(new CalendarView.OnDateSelectListener() {
				@Override
				public void onDateSelected(Date selectedStartDate, Date selectedEndDate, Date downDate) {
					if (minDate.compareTo(downDate) == -1) {
						String date = dateFormat.format(downDate);
						String dateWithoutDayWeek = AppUtils.toLongDate(date);
						String weekday = AppUtils.weekdaySuffix(dateFormat.format(downDate));
						tv_two.setText(dateWithoutDayWeek + weekday);
						String departDate = UiUtils.getTrimmedText(tv_one);
						String returnDate = UiUtils.getTrimmedText(tv_two);
						// This mirrors the departure listener: here the return date is set, and if
						// the departure now falls after it, the departure is cleared instead.
						if (!TextUtils.isEmpty(departDate)) {
							String returnIsoDate = AppUtils.toIsoDateShortWeekday(returnDate);
							String departIsoDate = AppUtils.toIsoDateShortWeekday(departDate);
							// Calendar months are zero-based
							Calendar c1 = Calendar.getInstance();
							c1.set(Integer.parseInt(departIsoDate.substring(0, 4)),
									Integer.parseInt(departIsoDate.substring(5, 7)) - 1, Integer.parseInt(departIsoDate.substring(8)));
							Calendar c2 = Calendar.getInstance();
							c2.set(Integer.parseInt(returnIsoDate.substring(0, 4)),
									Integer.parseInt(returnIsoDate.substring(5, 7)) - 1, Integer.parseInt(returnIsoDate.substring(8)));

							if (c1.getTime().getTime() > c2.getTime().getTime()) {
								SharedPreferences.Editor editor = activity.getSharedPreferences("config", activity.MODE_PRIVATE).edit();
								editor.putString("date_from", "");
								editor.apply();
								tv_one.setText("");
							}
						}
						lay_calendar.setVisibility(View.GONE);
						lay_foot.setVisibility(View.VISIBLE);
					}
				}

			});
			break;
		case R.id.bnt_search:
			departureStation = UiUtils.getTrimmedText(departureText);
			arrivalStation = UiUtils.getTrimmedText(arrivalText);
			dateFromValue = UiUtils.getTrimmedText(tv_one);
			dateReturnValue = UiUtils.getTrimmedText(tv_two);
			// validateInput shows its own toast when it fails, so nothing more is shown here when
			// it returns false.
			if (validateInput(departureStation, arrivalStation, dateFromValue, dateReturnValue, roundTrip)) {
				// The same-city check compares the trimmed display names, not the station keys.
				if (isSameCity(departureStation, arrivalStation)) {
          ToastHelper.showLong(activity, "Dep. & Arr. city can not be the same.");
				} else {
					startSearchResult();
				}
			}
			break;
		case R.id.iv_go:
		  // Opens the cart without the transition or the requestCode extra that the account
		  // screen's cart row uses.
		  startActivity(new Intent(activity, ShoppingInfo.class));
		  break;
		default:
			break;
		}
	}

	/**
	 * Sends the names and formatted dates as shown in the fields, plus the trip type; the station
	 * keys are not included.
	 */
	private void startSearchResult() {
		Intent intent = new Intent(activity, SearchResult.class);
		intent.putExtra("goStation", departureStation);
		intent.putExtra("toStation", arrivalStation);
		intent.putExtra("date_from", dateFromValue);
		intent.putExtra("date_return", dateReturnValue);
		intent.putExtra("isRoundTrip", roundTrip);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.from_right_in,R.anim.to_left_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 20 blanks all four fields and processing goes on, so data that carries a
		// station can still refill one of them.
		if (resultCode == 20) {
			departureText.setText("");
			arrivalText.setText("");
			tv_one.setText("");
			tv_two.setText("");
		}
		if (data != null) {
			String stationName = data.getStringExtra("station");
			String stationKey = data.getStringExtra("key");
			// A missing or empty name leaves the field and its key unchanged.
			if (resultCode == 1 && !TextUtils.isEmpty(stationName)) {
				departureText.setText(stationName);
				departureKey = stationKey;
			}
			if (resultCode == 2 && !TextUtils.isEmpty(stationName)) {
				arrivalText.setText(stationName);
				arrivalKey = stationKey;
			}
			
			// Keeps a three-slot history of name(key) entries: the new entry goes to
			// searchHistory, and the older ones shift to searchHistory1 and searchHistory2. For
			// example, slots A, B, C with new entry D become D, A, B.
			if (resultCode != 100) {
        SharedPreferences searchConfig = activity.getSharedPreferences("config", activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = searchConfig.edit();
        editor.putString("searchHistory", stationName + "(" + stationKey + ")");
        String searchHistory = stationName + "(" + stationKey + ")";
        // If the entry is already in any slot, the method returns before apply, which drops the
        // pending write and also skips the super call below.
        if (searchHistory.equals(searchConfig.getString("searchHistory1", ""))) {
          return;
        }
        if (searchHistory.equals(searchConfig.getString("searchHistory2", ""))) {
          return;
        }
        if (searchHistory.equals(searchConfig.getString("searchHistory","")) ) {
          return; 
        }
        
        // The old values are read from the stored preferences, not from the editor, so the shift
        // uses the slots as they were before this result.
        editor.putString("searchHistory2", searchConfig.getString("searchHistory1", ""));
        editor.putString("searchHistory1", searchConfig.getString("searchHistory", ""));
        editor.apply();
      }      
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isSameCity(String from, String to) {
		return from.equals(to);
	}

	// Validate
	public boolean validateInput(String goStation, String toStation, String date_from, String date_return, boolean roundTrip) {
		// The checks run in order and only the first failure is toasted; the return date is
		// required only for a round trip, and true is returned only when every check passes.
		if (TextUtils.isEmpty(goStation) && TextUtils.isEmpty(toStation)) {
      ToastHelper.showShort(activity, "Please select the Dep. & Arr. city.");
		} else if (TextUtils.isEmpty(goStation)) {
      ToastHelper.showShort(activity, "Please fill in the departure city.");
		} else if (TextUtils.isEmpty(toStation)) {
      ToastHelper.showShort(activity, "Please fill in the arrival city.");
		} else if (TextUtils.isEmpty(date_from)) {
      ToastHelper.showShort(activity, "Please fill in the date.");
		} else if (TextUtils.isEmpty(date_return) && roundTrip) {
      ToastHelper.showShort(activity, "Please fill in the date.");
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause lets restoreState refill the form when the view is rebuilt.
		saveState();
	}

	public void restoreState() {
		SharedPreferences sh = activity.getSharedPreferences("config", activity.MODE_PRIVATE);
		departureText.setText(sh.getString("form", ""));
		arrivalText.setText(sh.getString("to", ""));
		departureKey = sh.getString("goKey", "");
		arrivalKey = sh.getString("toKey", "");
	}

	public void saveState() {
		SharedPreferences.Editor editor = activity.getSharedPreferences("config", activity.MODE_PRIVATE).edit();

		editor.putString("form", UiUtils.getTrimmedText(departureText));
		editor.putString("to", UiUtils.getTrimmedText(arrivalText));
		editor.putString("goKey", departureKey);
		editor.putString("toKey", arrivalKey);
		editor.putString("date_from", UiUtils.getTrimmedText(tv_one));
		editor.putString("date_return", UiUtils.getTrimmedText(tv_two));
		editor.apply();
	}
	
	public boolean isCartEmpty() {
    SharedPreferences sh = activity.getSharedPreferences("config", activity.MODE_PRIVATE);
    // The cart is stored as text and counts as empty only when it equals "[]" exactly, which is
    // also the default when the key is absent; any other text counts as non-empty.
    String shopList = sh.getString("shoppingCart", "[]");
    
    if(shopList.equals("[]")) {
      return true;
    }
    
    return false;
	}
}
