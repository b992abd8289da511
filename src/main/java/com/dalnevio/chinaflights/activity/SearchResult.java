/*
 * Shows the flights for one route and date, fetched from a web service, in an expandable list.
 * Each flight is a group row showing its first fare, and its other fares are the child rows.
 * loadFlights fills allFlights and filteredFlights and binds ResultAdapter, which reads only
 * filteredFlights. The filter popup and the order-by popup rebuild filteredFlights from allFlights
 * and refresh the adapter, while the arrows reload the list for the previous or next day. Picking
 * a fare either opens the round-trip screen or adds the fare to the cart and opens the cart
 * screen.
 */
package com.dalnevio.chinaflights.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.util.AppUtils;
import com.dalnevio.chinaflights.util.UiUtils;
import com.dalnevio.chinaflights.global.MyApplication;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult extends Activity implements OnClickListener {

    /**
     * Glide request manager bound to this activity's lifecycle, used only to load airline logos
     * into group rows.
     */
    private RequestManager imageLoader;
    private FrameLayout overallLayout;
    /**
     * The filter popup, inflated anew each time the time bar is tapped and laid over overallLayout
     * until Cancel, Done or back removes it.
     */
    private View popupView;
    private LinearLayout loadingView;
    private TextView titleView, resultCountView, dateView, lowestPriceView,
            cancelButton, doneButton, departureTab, classTab, airlineTab,
            cancelOption, departureTimeOption, arrivalTimeOption;
    private RelativeLayout timeLayout, orderByLayout, orderByView;
    private ImageView leftArrow, rightArrow;
    private ExpandableListView flightList;
    /**
     * In each column, child 0 is the "All" box and the boxes after it follow timeSlots, classNames
     * or the airlineNames key order; Done reads them back by those same indexes.
     */
    private LinearLayout airlineFilterLayout, classFilterLayout, departureFilterLayout;
    private CheckBox departureAllCheck, classAllCheck, airlineAllCheck;

    /**
     * Taken from the launching intent; the stations go into every request and every booking
     * payload.
     */
    private String goStation, toStation, dateFrom, dateReturn;
    private boolean roundTrip;
    /**
     * Exchange rate from the last successful response, used as the divisor that turns CNY prices
     * into US$; e.g. CNY 1380 at a rate of 6.9 shows as US$200.
     */
    private Double rate;
    private ResultAdapter adapter;
    /**
     * Group last tapped through the group click listener; the child click listener reads the
     * chosen fare from this group.
     */
    private int selectedGroup;
    /**
     * These texts become filter box labels that Done compares with each discount's "class" value,
     * so they must equal the server's class strings exactly.
     */
    private String[] classNames = {"First Class", "Business Class", "Economy Class"};
    /**
     * Each slot must keep the "HH:MM-HH:MM" form, because the add* helpers split it at fixed
     * positions 0-5 and 6.
     */
    private String[] timeSlots = {"00:00-08:00", "08:00-12:00", "12:00-16:00",
            "16:00-20:00", "20:00-23:59"};

    /**
     * allFlights keeps the full result of the last successful load, while filteredFlights is what
     * the adapter shows and what filtering or sorting replaces.
     */
    private ArrayList<JSONObject> allFlights = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> filteredFlights = new ArrayList<JSONObject>();
    /**
     * Rebuilt on every Done; an empty list means that filter places no limit.
     */
    private ArrayList<String> selectedDepartureRanges;
    private ArrayList<String> selectedClasses;
    private ArrayList<String> selectedAirlines;
    /**
     * Scratch list that computeLowestPrice refills before each minimum search.
     */
    private ArrayList<Integer> lowestPrices = new ArrayList<Integer>();

    /**
     * The filterBy* flags and timeFilterActive mark the visible filter column so
     * TicketCheckListener counts for it; skipClassFilter passes a result from the add* helpers
     * back to applyFilters; popupShowing lets back close a popup; searchLoaded blocks day changes
     * while a request runs; reloading marks a request as a day change.
     */
    private boolean searchLoaded = false, filterByAirline = false,
            filterByDeparture = true, filterByClass = false,
            timeFilterActive = true, skipClassFilter = false,
            popupShowing = false, reloading = false;
    /**
     * Airline code to title-cased name, rebuilt from allFlights whenever the filter popup opens; a
     * code shared by several flights keeps a single entry.
     */
    private HashMap<String, String> airlineNames = new HashMap<String, String>();

    /**
     * Read once in onCreate from the "number" config value, and compared with 3 after each
     * successful load.
     */
    private int trialCount;

    /**
     * Number of checked boxes in each column since the popup last opened; zero means that column's
     * "All" box is ticked.
     */
    private int departureCheckedCount = 0, classCheckedCount = 0,
            airlineCheckedCount = 0;
    /**
     * -1 until a group is first tapped, then the index of the group tapped last.
     */
    private int expandedGroup = -1;

    /**
     * Created with the activity on the UI thread, so the runnable posted after loading runs on the
     * UI thread and may touch views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the search parameters, starts the first load through initViews, and only then
        // checks the "open" flag.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_result);

        // Registers with the app-wide activity manager; the back arrow, the back key, a failed
        // first load and onDestroy all remove it again.
        MyApplication.activityManager.addActivity(this);
        imageLoader = Glide.with(this);

        goStation = getIntent().getStringExtra("goStation");
        toStation = getIntent().getStringExtra("toStation");
        roundTrip = getIntent().getBooleanExtra("isRoundTrip", false);
        dateFrom = getIntent().getStringExtra("date_from");
        dateReturn = getIntent().getStringExtra("date_return");
        // parseInt throws NumberFormatException if the stored value is not a number; when the key
        // is unset, "0" is used.
        trialCount = Integer.parseInt(AppUtils.getConfigString(this, "number", "0"));

        initViews();

        // trialCount was read above, so writing "15" here does not affect this screen; it only
        // changes what the next creation of this screen reads.
        boolean open = Boolean.parseBoolean(AppUtils.getConfigString(this, "open", "false"));
        if (open) {
            AppUtils.setConfigString(this, "number", "15");
        }

    }

    @SuppressLint("NewApi")
    private void initViews() {
        overallLayout = (FrameLayout) findViewById(R.id.search_result_overall);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        loadingView = (LinearLayout) findViewById(R.id.loading);

        loadingView.callOnClick();
        // The overlay covers the list from the start and is hidden only by the response handlers.
        loadingView.setVisibility(View.VISIBLE);

        titleView = (TextView) findViewById(R.id.tv_title_content);
        // A round-trip search shows this leg as the departing one on a second line, with smaller
        // text so both lines fit.
        if (roundTrip) {
            titleView.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
            titleView.setText(goStation + " — " + toStation + "\n(Departing)");
        } else {
            titleView.setText(goStation + " — " + toStation);
        }
        resultCountView = (TextView) findViewById(R.id.tv_result);
        resultCountView.setVisibility(View.VISIBLE);

        dateView = (TextView) findViewById(R.id.tv_search_date);
        lowestPriceView = (TextView) findViewById(R.id.tv_lowest_price);

        flightList = (ExpandableListView) findViewById(R.id.list_flight);
        // Removing the default indicator leaves the row's own arrow image as the only expand cue.
        flightList.setGroupIndicator(null);

        leftArrow = (ImageView) findViewById(R.id.iv_search_result_left);
        leftArrow.setOnClickListener(this);
        rightArrow = (ImageView) findViewById(R.id.iv_search_result_right);
        rightArrow.setOnClickListener(this);
        timeLayout = (RelativeLayout) findViewById(R.id.rl_search_result_time);
        timeLayout.setOnClickListener(this);
        orderByLayout = (RelativeLayout) findViewById(R.id.rl_search_result_orderby);
        orderByLayout.setOnClickListener(this);


        // The label starts as the date exactly as passed in, and the first query uses its
        // converted form; later day changes derive both the query and the label from this label.
        dateView.setText(dateFrom);
        loadFlights(AppUtils.toStoredDate(dateFrom), goStation, toStation, dateFrom);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                MyApplication.activityManager.removeActivity(this);
                finish();
                overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
                break;

            case R.id.tv_search_result_cancel:
                // Cancel drops the popup and any box changes, leaving filteredFlights as it was.
                popupShowing = false;
                overallLayout.removeView(popupView);
                break;

            case R.id.tv_search_result_done:
                // filteredFlights is cleared first, because applyFilters only appends to it.
                popupShowing = false;
                filteredFlights.clear();
                // Fresh lists on each Done, so selections from an earlier popup never carry over.
                selectedDepartureRanges = new ArrayList<String>();
                selectedClasses = new ArrayList<String>();
                selectedAirlines = new ArrayList<String>();

                // child 0 of every filter column is the "All" box
                for (int i = 0; i < timeSlots.length; i++) {
                    // The offset of one skips the "All" box at child 0.
                    CheckBox checkBox = (CheckBox) departureFilterLayout.getChildAt(i + 1);
                    if (checkBox.isChecked()) {
                        selectedDepartureRanges.add(UiUtils.getTrimmedText(checkBox));
                    }
                }

                for (int i = 0; i < classNames.length; i++) {
                    CheckBox checkBox = (CheckBox) classFilterLayout.getChildAt(i + 1);
                    if (checkBox.isChecked()) {
                        selectedClasses.add(UiUtils.getTrimmedText(checkBox));
                    }
                }

                // airline boxes read "(XX)Name", keep only the code
                for (int i = 0; i < airlineNames.size(); i++) {
                    CheckBox checkBox = (CheckBox) airlineFilterLayout.getChildAt(i + 1);
                    if (checkBox.isChecked()) {
                        // For a box reading "(AB)Some Name " this keeps "AB"; codes are taken to
                        // be exactly two characters.
                        selectedAirlines.add(UiUtils.getTrimmedText(checkBox).substring(1, 3));
                    }
                }

                applyFilters();
                // The count label always shows the size of the list currently bound to the
                // adapter.
                resultCountView.setText("Results:" + filteredFlights.size());
                adapter.notifyDataSetChanged();
                overallLayout.removeView(popupView);
                break;

            case R.id.right_departure:
                // Each tab shows its own column, hides the other two and sets the flags so
                // TicketCheckListener counts clicks for the column now shown.
                filterByDeparture = true;
                filterByClass = false;
                filterByAirline = false;
                timeFilterActive = true;

                departureTab.setBackgroundColor(UiUtils.getColor2(R.color.white));
                departureFilterLayout.setVisibility(View.VISIBLE);
                classFilterLayout.setVisibility(View.INVISIBLE);
                classTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                airlineFilterLayout.setVisibility(View.INVISIBLE);
                airlineTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                break;


            case R.id.right_class:
                filterByClass = true;
                filterByAirline = false;
                filterByDeparture = false;
                timeFilterActive = false;

                departureTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                departureFilterLayout.setVisibility(View.INVISIBLE);
                classFilterLayout.setVisibility(View.VISIBLE);
                classTab.setBackgroundColor(UiUtils.getColor2(R.color.white));
                airlineFilterLayout.setVisibility(View.INVISIBLE);
                airlineTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                break;

            case R.id.right_airlines:
                timeFilterActive = false;
                filterByAirline = true;
                filterByClass = false;
                filterByDeparture = false;

                departureTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                departureFilterLayout.setVisibility(View.INVISIBLE);
                classFilterLayout.setVisibility(View.INVISIBLE);
                classTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                airlineFilterLayout.setVisibility(View.VISIBLE);
                airlineTab.setBackgroundColor(UiUtils.getColor2(R.color.white));
                break;

            case R.id.tv_cancel:
                // Closing the order-by popup leaves the list untouched.
                popupShowing = false;
                overallLayout.removeView(orderByView);
                break;

            case R.id.tv_search_result_departureTime:
                // This option restores every flight in the order the server sent them, which also
                // drops any filter.
                filteredFlights.clear();
                filteredFlights.addAll(allFlights);
                resultCountView.setText("Results:" + filteredFlights.size());
                adapter.notifyDataSetChanged();
                overallLayout.removeView(orderByView);
                popupShowing = false;
                break;

            case R.id.tv_search_result_arrivalTime:
                filteredFlights.clear();
                filteredFlights.addAll(allFlights);

                // sortJsonObjects' result is assigned back, and the adapter reads the field, so the
                // sorted list is what gets shown. Sorting starts from the full list, which
                // discards any filter.
                filteredFlights = AppUtils.sortJsonObjects(filteredFlights, "lowestPrice", "asc");

                resultCountView.setText("Results:" + filteredFlights.size());
                adapter.notifyDataSetChanged();
                overallLayout.removeView(orderByView);
                popupShowing = false;
                break;

            case R.id.iv_search_result_left:
                // Tomorrow is computed from the device clock in yyyy-MM-dd form.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Calendar calendar = Calendar.getInstance();

                calendar.add(Calendar.DATE, 1);
                // The label is converted so it can be compared with tomorrow's yyyy-MM-dd string;
                // when the listed date is tomorrow, stepping back is refused with a toast.
                String startDateString = AppUtils.toIsoDateShortWeekday(UiUtils.getTrimmedText(dateView));
                String tomorrowDateString = dateFormat.format(calendar.getTime());

                // A null conversion result skips the comparison and goes on to the reload path.
                if (startDateString != null && startDateString.equals(tomorrowDateString)) {
                    Toast.makeText(SearchResult.this, "Sorry, date error.", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    loadingView.setVisibility(View.VISIBLE);

                    // The previous day is requested only when no request is running and the label
                    // date is not in the past.
                    if (searchLoaded && !AppUtils.isPastDate(UiUtils.getTrimmedText(dateView))) {
                        String subBeforeDate = AppUtils.previousDay(UiUtils.getTrimmedText(dateView));

                        // searchLoaded stays false until a response arrives, so further arrow taps
                        // do nothing; reloading makes a failure keep the screen open.
                        searchLoaded = false;
                        reloading = true;
                        loadFlights(AppUtils.toIsoDateFullWeekday(subBeforeDate), goStation, toStation, subBeforeDate);
                    }
                }
                break;

            case R.id.iv_search_result_right:
                // The next day has no upper bound here; only a running request blocks the step.
                loadingView.setVisibility(View.VISIBLE);
                if (searchLoaded) {
                    searchLoaded = false;
                    String nextDate = AppUtils.nextDay(UiUtils.getTrimmedText(dateView));
                    reloading = true;
                    loadFlights(AppUtils.toIsoDateFullWeekday(nextDate), goStation, toStation, nextDate);
                }
                break;

            case R.id.rl_search_result_time:
                // Opening the popup resets it to the departure column with every counter at zero,
                // rebuilds the airline map from the full result, and then builds all three
                // columns, so every box starts unchecked with "All" ticked.
                popupShowing = true;
                timeFilterActive = true;
                filterByAirline = false;
                filterByDeparture = true;
                filterByClass = false;
                timeFilterActive = true;
                departureCheckedCount = 0;
                classCheckedCount = 0;
                airlineCheckedCount = 0;

                loadAirlineNames();

                popupView = View.inflate(this, R.layout.search_departure_time, null);

                cancelButton = (TextView) popupView.findViewById(R.id.tv_search_result_cancel);
                doneButton = (TextView) popupView.findViewById(R.id.tv_search_result_done);
                departureTab = (TextView) popupView.findViewById(R.id.right_departure);
                classTab = (TextView) popupView.findViewById(R.id.right_class);
                airlineTab = (TextView) popupView.findViewById(R.id.right_airlines);

                cancelButton.setOnClickListener(this);
                doneButton.setOnClickListener(this);
                departureTab.setOnClickListener(this);
                classTab.setOnClickListener(this);
                airlineTab.setOnClickListener(this);

                // One listener instance is shared by every option box in all three columns; it
                // tells the columns apart by the visible-column flags.
                TicketCheckListener listener = new TicketCheckListener();

                departureFilterLayout = (LinearLayout) popupView
                        .findViewById(R.id.right_linear_layout_departure);
                classFilterLayout = (LinearLayout) popupView
                        .findViewById(R.id.right_linear_layout_class);
                airlineFilterLayout = (LinearLayout) popupView
                        .findViewById(R.id.right_linear_layout_airlines);

                // The "All" box is not clickable and has no listener, so only TicketCheckListener
                // ticks or unticks it, and those setChecked calls never call back into the
                // listener.
                departureAllCheck = new CheckBox(this);
                departureAllCheck.setText("All");
                departureAllCheck.setGravity(Gravity.CENTER_VERTICAL);
                departureAllCheck.setTextColor(UiUtils.getColor2(R.color.black));
                departureAllCheck.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                departureAllCheck.setPadding(UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp), 0,
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                departureAllCheck.setClickable(false);
                departureAllCheck.setChecked(true);
                departureFilterLayout.addView(departureAllCheck);

                for (int i = 0; i < timeSlots.length; i++) {
                    CheckBox item = new CheckBox(this);
                    item.setText(timeSlots[i]);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setTextColor(UiUtils.getColor2(R.color.black));
                    item.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                    item.setPadding(UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp), 0,
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                    item.setOnCheckedChangeListener(listener);

                    departureFilterLayout.addView(item);
                }

                classAllCheck = new CheckBox(this);
                classAllCheck.setText("All");
                classAllCheck.setGravity(Gravity.CENTER_VERTICAL);
                classAllCheck.setTextColor(UiUtils.getColor2(R.color.black));
                classAllCheck.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                classAllCheck.setPadding(UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp), 0,
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                classAllCheck.setClickable(false);
                classAllCheck.setChecked(true);
                classFilterLayout.addView(classAllCheck);

                for (int i = 0; i < classNames.length; i++) {
                    CheckBox item = new CheckBox(this);
                    item.setText(classNames[i]);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setTextColor(UiUtils.getColor2(R.color.black));
                    item.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                    item.setPadding(UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp), 0,
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                    item.setOnCheckedChangeListener(listener);

                    classFilterLayout.addView(item);
                }

                airlineAllCheck = new CheckBox(this);
                airlineAllCheck.setText("All");
                airlineAllCheck.setGravity(Gravity.CENTER_VERTICAL);
                airlineAllCheck.setTextColor(UiUtils.getColor2(R.color.black));
                airlineAllCheck.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                airlineAllCheck.setPadding(UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp), 0,
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                airlineAllCheck.setClickable(false);
                airlineAllCheck.setChecked(true);
                airlineFilterLayout.addView(airlineAllCheck);

                // HashMap key order sets the order of the boxes, and Done reads the boxes back by
                // position in that same order.
                for (String key : airlineNames.keySet()) {
                    CheckBox item = new CheckBox(this);
                    item.setText("(" + key + ")" + airlineNames.get(key));
                    item.setLines(1);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setTextColor(UiUtils.getColor2(R.color.black));
                    item.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                    item.setPadding(UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp), 0,
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                    item.setOnCheckedChangeListener(listener);
                    airlineFilterLayout.addView(item);
                }

                overallLayout.addView(popupView);
                break;

            case R.id.rl_search_result_orderby:
                // Opening a popup sets popupShowing so that the back key closes the popup instead
                // of the screen.
                popupShowing = true;
                orderByView = (RelativeLayout) View.inflate(this, R.layout.search_order_by,
                        null);
                // A clickable root consumes taps on the overlay, so they do not reach the list
                // underneath.
                orderByView.setClickable(true);

                cancelOption = (TextView) orderByView.findViewById(R.id.tv_cancel);
                cancelOption.setClickable(true);
                cancelOption.setOnClickListener(this);

                departureTimeOption = (TextView) orderByView
                        .findViewById(R.id.tv_search_result_departureTime);
                departureTimeOption.setOnClickListener(this);

                arrivalTimeOption = (TextView) orderByView
                        .findViewById(R.id.tv_search_result_arrivalTime);
                arrivalTimeOption.setOnClickListener(this);

                overallLayout.addView(orderByView);
                break;
        }
    }

    // Fills filteredFlights from allFlights by the selected departure times, classes and airlines.
    private void applyFilters() {
        String depart;
        String airlineCode;
        JSONArray discounts;
        String fareClass;
        // Eight cases are picked by which selection lists are empty; the lists do not change
        // during the call, so every flight follows the same case.
        for (int i = 0; i < allFlights.size(); i++) {
            try {
                // Reset for each flight, so a match on one flight does not end the discount scan
                // of the next.
                skipClassFilter = false;
                depart = allFlights.get(i).getString("depart");
                airlineCode = allFlights.get(i).getString("airlinecode");
                discounts = allFlights.get(i).getJSONArray("discounts");
                // Every case runs inside this loop, so a flight whose discounts array is empty is
                // never added, even when no filter is selected.
                for (int k = 0; k < discounts.length(); k++) {
                    fareClass = discounts.getJSONObject(k).getString("class");

                    if (selectedAirlines.isEmpty() && !selectedClasses.isEmpty()
                            && !selectedDepartureRanges.isEmpty()) {
                        addByClassAndTime(i, depart, fareClass);

                        if (k == discounts.length() || skipClassFilter) {
                            break;
                        }

                    } else if (selectedClasses.isEmpty() && !selectedDepartureRanges.isEmpty()
                            && !selectedAirlines.isEmpty()) {
                        // Cases that do not read the fare class break after the first discount,
                        // because their result does not depend on which discount is read.
                        addByAirlineAndTime(i, depart, airlineCode);
                        break;

                    } else if (selectedDepartureRanges.isEmpty() && !selectedClasses.isEmpty()
                            && !selectedAirlines.isEmpty()) {
                        addByAirlineAndClass(i, airlineCode, fareClass);

                        if (k == discounts.length() || skipClassFilter) {
                            break;
                        }

                    } else if (selectedAirlines.isEmpty() && selectedClasses.isEmpty()
                            && !selectedDepartureRanges.isEmpty()) {
                        addByTime(i, depart);
                        break;
                    } else if (selectedAirlines.isEmpty() && selectedDepartureRanges.isEmpty()
                            && !selectedClasses.isEmpty()) {
                        addByClass(i, fareClass);

                        // addByClass, like the other helpers that read the class, sets
                        // skipClassFilter once it has added the flight, which ends the scan
                        // of that flight's discounts.
                        if (k == discounts.length() || skipClassFilter) {
                            break;
                        }
                    } else if (selectedClasses.isEmpty() && selectedDepartureRanges.isEmpty()
                            && !selectedAirlines.isEmpty()) {
                        addByAirline(i, airlineCode);
                        break;
                    } else if (selectedClasses.isEmpty() && selectedDepartureRanges.isEmpty()
                            && selectedAirlines.isEmpty()) {
                        // With nothing selected, the whole list is copied once and the method
                        // returns; this happens at the first flight that has at least one
                        // discount.
                        filteredFlights.addAll(allFlights);
                        return;
                    } else {
                        // All three lists are non-empty here, so the flight must match on airline,
                        // class and departure slot together.
                        addByAllFilters(i, depart, airlineCode, fareClass);

                        if (skipClassFilter) {
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                // A flight missing any of these keys is skipped, and the loop goes on with the
                // next flight.
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void loadAirlineNames() {
        // Cleared first so that airlines from an earlier day's results are dropped.
        airlineNames.clear();
        for (int i = 0; i < allFlights.size(); i++) {
            try {
                JSONObject flight = allFlights.get(i);
                String airlineName = flight.getString("airline");
                String airlineCode = flight.getString("airlinecode");

                // Splits on single spaces and title-cases each word; e.g. "NORTH STAR AIR" becomes
                // "North Star Air " with a trailing space.
                String[] words = airlineName.split(" ");

                StringBuffer formattedName = new StringBuffer();
                String word;
                for (int j = 0; j < words.length; j++) {
                    word = words[j].trim().toLowerCase();

                    // First character upper case, the rest lower case.
                    word = word.substring(0, 1).toUpperCase() + word.substring(1);
                    formattedName.append(word + " ");
                }

                // A later flight with the same code overwrites the name, so the map ends up with
                // one entry per code.
                airlineNames.put(airlineCode, formattedName.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadFlights(String date, String goStation, String toStation,
                             final String formatDate) {
        String URL = "https://server.skyroutes.example/flight/service2.0/flightsdata.asp?t1=" + goStation
                + "&t2=" + toStation + "&d1=" + date;

        loadingView.setVisibility(View.VISIBLE);

        // Read, write and connect timeouts are each 30 seconds; both outcomes end in onResponse or
        // onError.
        OkHttpUtils.get().url(URL).build()
                .readTimeOut(30000).writeTimeOut(30000).connTimeOut(30000).execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);

                        JSONArray jsonArr = json.getJSONArray("data");

                        // The rate is parsed before the flight list, so a response without a
                        // numeric rate fails before any list or label changes; it is also saved to
                        // config under "mRate".
                        rate = Double.parseDouble(json.getString("rate"));
                        AppUtils.setConfigString(SearchResult.this, "mRate", String.valueOf(rate));
                        // filteredFlights takes the parsed list and allFlights is refilled with
                        // the same objects, so the filter and sort options can rebuild
                        // filteredFlights from allFlights later.
                        filteredFlights = AppUtils.toJsonObjectList(jsonArr);
                        allFlights.clear();
                        allFlights.addAll(filteredFlights);
                        // The date label changes only with the flights, so a failed day change
                        // keeps the date of the flights still listed.
                        dateView.setText(formatDate);

                        resultCountView.setText("Results:" + filteredFlights.size());
                        // The overlay is hidden a second later, and the rate dialog may appear at
                        // that point.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                                // The rate dialog needs at least three stored trials and neither
                                // flag set to "true"; once shown it sets "open" to "true", which
                                // blocks it on every later load.
                                if (trialCount >= 3
                                        && !Boolean.parseBoolean(AppUtils.getConfigString(SearchResult.this, "noOpen", "false"))
                                        && !Boolean.parseBoolean(AppUtils.getConfigString(SearchResult.this, "open", "false"))) {
                                    AppUtils.showRateDialog(SearchResult.this);

                                    AppUtils.setConfigString(SearchResult.this, "number", "15");
                                    AppUtils.setConfigString(SearchResult.this, "open", "true");
                                }

                            }
                        }, 1000);

                        // A new adapter is bound on each load, so the list starts with every group
                        // collapsed.
                        bindListAdapter();
                        // Set only after binding, so the arrows are accepted again only once the
                        // new list is showing.
                        searchLoaded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An answer that does not parse fails like a request that fails.
                        onError(null, e, id);
                    }
                } else {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(SearchResult.this, "The loading is failed,please try again!", Toast.LENGTH_LONG).show();
                    // A failed first load closes the screen, since there is nothing to show. A
                    // failed day change keeps the earlier results, and the arrows work again.
                    if (!reloading) {
                        MyApplication.activityManager.removeActivity(SearchResult.this);
                        finish();
                        overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
                    }
                    searchLoaded = reloading;
                    reloading = false;
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Same handling as an empty response: the toast, closing the screen on a first
                // load, and re-enabling the arrows after a failed day change.
                loadingView.setVisibility(View.GONE);
                Toast.makeText(SearchResult.this, "The loading is failed,please try again!", Toast.LENGTH_LONG).show();
                if (!reloading) {
                    MyApplication.activityManager.removeActivity(SearchResult.this);

                    finish();
                    overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
                }
                searchLoaded = reloading;
                reloading = false;

            }

        });
    }

    private void bindListAdapter() {
        // A day with no flights has no lowest price; the empty list is still bound.
        lowestPriceView.setText(filteredFlights.isEmpty() ? "" : "From US$" + computeLowestPrice());
        // The adapter and both click listeners are replaced on each load.
        adapter = new ResultAdapter();
        flightList.setAdapter(adapter);

        // keeps at most one group expanded
        flightList.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Trace: with nothing tapped yet, group 0 only expands; then tapping group 2
                // collapses 0 and expands 2; tapping group 2 again finds it expanded and collapses
                // it.
                if (expandedGroup == -1) {
                    flightList.expandGroup(groupPosition);
                }

                if (expandedGroup != -1 && expandedGroup != groupPosition) {
                    flightList.collapseGroup(expandedGroup);
                    flightList.expandGroup(groupPosition);
                } else if (expandedGroup == groupPosition) {
                    if (flightList.isGroupExpanded(groupPosition)) {
                        flightList.collapseGroup(groupPosition);
                    } else if (!flightList.isGroupExpanded(groupPosition)) {
                        flightList.expandGroup(groupPosition);
                    }
                }
                expandedGroup = groupPosition;

                selectedGroup = groupPosition;
                // Returning true stops the list's own toggle, which would otherwise undo the
                // toggle done above.
                return true;
            }
        });

        flightList.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                Intent intent;
                JSONObject json;

                // discount 0 belongs to the group row, so children start at 1
                if (roundTrip) {
                    try {
                        intent = new Intent(SearchResult.this, SearchRoundTrip.class);

                        // Rebuilding from a string makes a separate copy, so removing "discounts"
                        // and adding "discount" does not change the object the list shows.
                        json = new JSONObject(filteredFlights.get(groupPosition).toString());
                        json.remove("discounts");

                        // childPosition + 1 selects the same discount the tapped child row
                        // displays.
                        json.put("discount",
                                filteredFlights.get(selectedGroup).getJSONArray("discounts")
                                        .getJSONObject(childPosition + 1));

                        // The round-trip screen gets this leg's fare as a JSON string, together
                        // with the search data it needs for the return leg.
                        intent.putExtra("rate", rate);
                        intent.putExtra("goTime", UiUtils.getTrimmedText(dateView));
                        intent.putExtra("goStation", goStation);
                        intent.putExtra("toStation", toStation);
                        intent.putExtra("isRoundTrip", roundTrip);
                        intent.putExtra("date_return", dateReturn);
                        intent.putExtra("goItemObj", json.toString());
                        intent.putExtra("bookTime", System.currentTimeMillis());

                        startActivity(intent);
                        SearchResult.this.overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        json = new JSONObject(filteredFlights.get(groupPosition)
                                .toString());
                        json.remove("discounts");
                        json.put("discount", filteredFlights.get(selectedGroup)
                                .getJSONArray("discounts").getJSONObject(childPosition + 1));
                        // A one-way fare is stored in the cart together with its date, stations
                        // and booking time before the cart screen opens.
                        json.put("date", AppUtils.toUsDate(UiUtils.getTrimmedText(dateView)));
                        json.put("time", UiUtils.getTrimmedText(dateView));
                        json.put("goStation", goStation);
                        json.put("toStation", toStation);
                        json.put("bookTime", System.currentTimeMillis());

                        AppUtils.addToShoppingCart(SearchResult.this, json);

                        intent = new Intent(SearchResult.this, ShoppingInfo.class);
                        intent.putExtra("isRoundTrip", false);
                        intent.putExtra("rate", rate);

                        startActivity(intent);
                        SearchResult.this.overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });
    }

    private int computeLowestPrice() {
        // Flights without an integer "lowestPrice" are left out of the minimum.
        lowestPrices.clear();
        for (int i = 0; i < filteredFlights.size(); i++) {
            try {
                lowestPrices.add(filteredFlights.get(i).getInt("lowestPrice"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return computeLowestUsdPrice();
    }

    /**
     * Needs a non-empty lowestPrices, which the caller ensures by running only when
     * filteredFlights is non-empty; e.g. [1500, 980, 1200] at a rate of 6.5 gives 980 / 6.5 =
     * 150.77, which rounds to 151.
     */
    private int computeLowestUsdPrice() {
        int min = Integer.parseInt(lowestPrices.get(0).toString());
        int price;
        for (int i = 0; i < lowestPrices.size(); i++) {
            price = Integer.parseInt(lowestPrices.get(i).toString());
            min = min > price ? price : min;
        }

        // An Integer divided by a Double is done in floating point, and Math.round returns a long,
        // which is then cast to int.
        return (int) Math.round(min / rate);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With a popup open, both popups are removed from the overlay, which closes whichever one
        // is showing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && popupShowing) {
            overallLayout.removeView(orderByView);
            overallLayout.removeView(popupView);
            popupShowing = false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyApplication.activityManager.removeActivity(this);
            finish();
            overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
        }
        // Every back press is consumed here, either to close a popup or to finish with the
        // slide-out animation. Other keys, such as volume, get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Also removes the activity when the system ends it without going through one of the exit
        // paths above.
        MyApplication.activityManager.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Each add* helper adds flight i once for every selected combination it matches. Slots have
     * the form "HH:MM-HH:MM": substring(0, 5) gives the start and substring(6) the end. Times are
     * compared as zero-padded strings, so "09:15" falls between "08:00" and "12:00"; a slot holds
     * its start time but not its end, so "08:00" is in "08:00-12:00" only.
     */
    private void addByClassAndTime(int i, String depart, String fareClass) {
        for (int l = 0; l < selectedClasses.size(); l++) {
            if (fareClass.equals(selectedClasses.get(l))) {
                for (int m = 0; m < selectedDepartureRanges.size(); m++) {
                    String time = selectedDepartureRanges.get(m);
                    String start = time.substring(0, 5);
                    String end = time.substring(6);

                    if (depart.compareTo(start) >= 0 && depart.compareTo(end) < 0) {
                        filteredFlights.add(allFlights.get(i));
                        skipClassFilter = true;
                    }
                }
            }
        }
    }

    /**
     * Matches the airline code exactly; no skip flag is set, because the caller breaks after the
     * first discount anyway.
     */
    private void addByAirline(int i, String airlineCode) {
        for (int l = 0; l < selectedAirlines.size(); l++) {
            if (airlineCode.equals(selectedAirlines.get(l))) {
                filteredFlights.add(allFlights.get(i));
            }
        }
    }

    /**
     * Matches the discount's class against each selected class and sets skipClassFilter, so the
     * caller stops at the first matching discount.
     */
    private void addByClass(int i, String fareClass) {
        for (int l = 0; l < selectedClasses.size(); l++) {
            if (fareClass.equals(selectedClasses.get(l))) {
                filteredFlights.add(allFlights.get(i));
                skipClassFilter = true;
            }
        }
    }

    /**
     * The slots do not overlap, so a departure falls into at most one selected slot and the flight
     * is added at most once.
     */
    private void addByTime(int i, String depart) {
        for (int m = 0; m < selectedDepartureRanges.size(); m++) {
            String time = selectedDepartureRanges.get(m);
            String start = time.substring(0, 5);
            String end = time.substring(6);
            if (depart.compareTo(start) >= 0 && depart.compareTo(end) < 0) {
                filteredFlights.add(allFlights.get(i));
            }
        }
    }

    /**
     * The airline must match and the current discount's class must be selected; a flight with
     * several fares is added at the first fare that matches.
     */
    private void addByAirlineAndClass(int i, String airlineCode, String fareClass) {
        for (int l = 0; l < selectedAirlines.size(); l++) {
            if (airlineCode.equals(selectedAirlines.get(l))) {
                for (int p = 0; p < selectedClasses.size(); p++) {
                    if (fareClass.equals(selectedClasses.get(p))) {
                        filteredFlights.add(allFlights.get(i));
                        skipClassFilter = true;
                    }
                }
            }
        }
    }

    /**
     * Like addByTime, but only for flights of a selected airline.
     */
    private void addByAirlineAndTime(int i, String depart, String airlineCode) {
        for (int l = 0; l < selectedAirlines.size(); l++) {
            if (airlineCode.equals(selectedAirlines.get(l))) {
                for (int m = 0; m < selectedDepartureRanges.size(); m++) {
                    String time = selectedDepartureRanges.get(m);
                    String start = time.substring(0, 5);
                    String end = time.substring(6);

                    if (depart.compareTo(start) >= 0 && depart.compareTo(end) < 0) {
                        filteredFlights.add(allFlights.get(i));
                    }
                }
            }
        }
    }

    /**
     * Trace: with airline "AB", "Economy Class" and "08:00-12:00" selected, an AB flight departing
     * at "09:15" with discounts [First Class, Economy Class] fails on discount 0, matches on
     * discount 1, is added once, and the loop then breaks.
     */
    private void addByAllFilters(int i, String depart, String airlineCode, String fareClass) {
        for (int l = 0; l < selectedAirlines.size(); l++) {
            if (airlineCode.equals(selectedAirlines.get(l))) {
                for (int p = 0; p < selectedClasses.size(); p++) {
                    if (fareClass.equals(selectedClasses.get(p))) {
                        for (int m = 0; m < selectedDepartureRanges.size(); m++) {
                            String time = selectedDepartureRanges.get(m);
                            String start = time.substring(0, 5);
                            String end = time.substring(6);
                            if (depart.compareTo(start) >= 0 && depart.compareTo(end) < 0) {
                                filteredFlights.add(allFlights.get(i));
                                skipClassFilter = true;
                            }
                        }
                    }
                }
            }
        }
    }

    // Ticks the "All" box of the visible column when none of its boxes is checked.
    private class TicketCheckListener implements OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // timeFilterActive is set together with filterByDeparture in every handler, so only
            // the departure column's clicks reach this counter.
            if (filterByDeparture && timeFilterActive) {
                if (isChecked) {
                    departureCheckedCount++;
                } else {
                    departureCheckedCount--;
                }
                // e.g. checking "08:00-12:00" makes the count 1 and unticks "All"; unchecking it
                // makes the count 0 and ticks "All" again.
                if (departureCheckedCount == 0) {
                    departureAllCheck.setChecked(true);
                } else {
                    departureAllCheck.setChecked(false);
                }
            }

            if (filterByClass) {
                if (isChecked) {
                    classCheckedCount++;
                } else {
                    classCheckedCount--;
                }

                if (classCheckedCount == 0) {
                    classAllCheck.setChecked(true);
                } else {
                    classAllCheck.setChecked(false);
                }
            }

            if (filterByAirline) {
                if (isChecked) {
                    airlineCheckedCount++;
                } else {
                    airlineCheckedCount--;
                }
                if (airlineCheckedCount == 0) {
                    airlineAllCheck.setChecked(true);
                } else {
                    airlineAllCheck.setChecked(false);
                }
            }
        }
    }

    /**
     * Groups are the flights in filteredFlights; each group's children are its discounts after the
     * first, because discount 0 is shown in the group row.
     */
    private class ResultAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object child;
            try {
                child = filteredFlights.get(groupPosition)
                        .getJSONArray("discounts").getJSONObject(childPosition);
            } catch (JSONException e) {
                e.printStackTrace();
                // If reading the discount fails, the returned object is the boxed Integer 0.
                child = 0;
            }

            return child;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions, which change whenever the list is filtered or sorted.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            DiscountViewHolder holder;
            // Child row 0 shows discount 1, and so on, matching the offset used in onChildClick.
            final int position = childPosition + 1;

            if (convertView == null) {
                holder = new DiscountViewHolder();
                convertView = UiUtils.inflateView(R.layout.item_search_expandablelistview);
                holder.priceText = (TextView) convertView
                        .findViewById(R.id.tv_cabin);
                holder.discountText = (TextView) convertView
                        .findViewById(R.id.tv_discount);
                holder.selectButton = (TextView) convertView.findViewById(R.id.tv_select);

                // The label is set only when the view is first created; recycled views keep it,
                // since roundTrip does not change for the life of the screen.
                if (roundTrip) {
                    holder.selectButton.setText(" select ");
                }

                convertView.setTag(holder);
            } else {
                holder = (DiscountViewHolder) convertView.getTag();
            }
            try {
                JSONObject json = filteredFlights.get(groupPosition)
                        .getJSONArray("discounts").getJSONObject(position);
                // e.g. a price of "1380" at a rate of 6.9 shows as "CNY1380(US$200)".
                holder.priceText.setText("CNY" + json.getString("price") + "(US$" + String
                        .valueOf((int) Math.round(Integer.parseInt(json.getString("price")) / rate))
                        + ")");

                // The discount value is a percentage of the full fare: "85%" gives 100 - 85 = 15
                // and shows "Economy Class 15% off", while "100%" shows only the class name.
                if (100 - Integer.parseInt(json.getString("discount").replace("%", "")) > 0) {
                    holder.discountText.setText(json.getString("class") + " "
                            + (100 - Integer.parseInt(json.getString("discount").replace("%", ""))) + "% off");
                } else {
                    holder.discountText.setText(json.getString("class"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int length = groupPosition;
            try {
                // One fewer than the number of discounts, because discount 0 is in the group row;
                // e.g. 4 discounts give 3 child rows.
                length = filteredFlights.get(groupPosition)
                        .getJSONArray("discounts").length() - 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return filteredFlights.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return filteredFlights.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            FlightViewHolder holder;
            if (convertView == null) {
                holder = new FlightViewHolder();
                convertView = UiUtils.inflateView(R.layout.item_search_expandable_listcontent);
                holder.departTimeText = (TextView) convertView
                        .findViewById(R.id.tv_time1);
                holder.arrivalTimeText = (TextView) convertView
                        .findViewById(R.id.tv_time2);
                holder.priceText = (TextView) convertView
                        .findViewById(R.id.tv_search_form);
                holder.classText = (TextView) convertView
                        .findViewById(R.id.tv_search_to);
                holder.logoImage = (ImageView) convertView
                        .findViewById(R.id.iv_logo);
                holder.aircodeText = (TextView) convertView
                        .findViewById(R.id.tv_aircode);
                holder.arrowImage = (ImageView) convertView
                        .findViewById(R.id.iv_arrow_down);
                holder.selectText = (TextView) convertView.findViewById(R.id.tv_select);

                if (roundTrip) {
                    holder.selectText.setText(" select ");
                }

                convertView.setTag(holder);
            } else {
                holder = (FlightViewHolder) convertView.getTag();
            }

            // Set again on every bind, because row views are recycled for other positions; each
            // listener captures the groupPosition of the current bind.
            holder.selectText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (roundTrip) {
                        try {
                            Intent intent = new Intent(SearchResult.this,
                                    SearchRoundTrip.class);
                            JSONObject json = new JSONObject(filteredFlights.get(
                                    groupPosition).toString());
                            json.remove("discounts");
                            // The group row's own select button books discount 0, the fare shown
                            // in that row.
                            json.put("discount",
                                    filteredFlights.get(groupPosition)
                                            .getJSONArray("discounts").getJSONObject(0));
                            intent.putExtra("rate", rate);
                            intent.putExtra("goTime", UiUtils.getTrimmedText(dateView));
                            intent.putExtra("goStation", goStation);
                            intent.putExtra("toStation", toStation);
                            intent.putExtra("isRoundTrip", roundTrip);
                            intent.putExtra("date_return", dateReturn);
                            intent.putExtra("goItemObj", json.toString());
                            intent.putExtra("bookTime", System.currentTimeMillis());
                            startActivity(intent);
                            SearchResult.this.overridePendingTransition(
                                    R.anim.from_right_in, R.anim.to_left_out);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            JSONObject json = new JSONObject(filteredFlights.get(
                                    groupPosition).toString());
                            json.remove("discounts");

                            json.put("discount",
                                    filteredFlights.get(groupPosition)
                                            .getJSONArray("discounts").getJSONObject(0));
                            json.put("date", AppUtils.toUsDate(UiUtils.getTrimmedText(dateView)));
                            json.put("time", UiUtils.getTrimmedText(dateView));
                            json.put("goStation", goStation);
                            json.put("toStation", toStation);
                            json.put("bookTime", System.currentTimeMillis());

                            AppUtils.addToShoppingCart(SearchResult.this, json);

                            Intent intent = new Intent(SearchResult.this, ShoppingInfo.class);
                            intent.putExtra("isRoundTrip", false);
                            intent.putExtra("rate", rate);

                            startActivity(intent);
                            SearchResult.this.overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            try {
                JSONObject json = filteredFlights.get(groupPosition);

                // A terminal of "--" is not shown; the departure line then gets padding spaces in
                // place of a terminal.
                if (!json.getString("dterm").equals("--")) {
                    holder.departTimeText.setText(json.getString("depart") + " " + json.getString("cstar")
                            + "(" + json.getString("dterm") + ")");
                } else {
                    holder.departTimeText.setText(json.getString("depart")
                            + " " + json.getString("cstar") + "    ");
                }

                if (!json.getString("aterm").equals("--")) {
                    holder.arrivalTimeText.setText(filteredFlights.get(groupPosition)
                            .getString("arrival") + " "
                            + json.getString("cdest") + "("
                            + json.getString("aterm") + ")");
                } else {
                    holder.arrivalTimeText.setText(json.getString("arrival")
                            + " " + json.getString("cdest"));
                }

                // Glide loads the airline's logo image, named by the airline code, into the
                // recycled logo view.
                imageLoader.load("https://data.skyroutes.example/images/sr/flights/inc/"
                        + json.getString("airlinecode") + ".gif").into(holder.logoImage);

                holder.airlineCode = json.getString("airlinecode");
                holder.aircodeText.setText(json.getString("aircode"));
                // The row shows the flight's lowest price in CNY with its US$ value, using the
                // same rounding as the child rows.
                holder.priceText.setText("CNY"
                        + json.getString("lowestPrice") + "(US$"
                        + String.valueOf((int) Math.round(json.getInt("lowestPrice") / rate))
                        + ")");

                // The class and discount text come from discount 0, the same fare the group row's
                // select button books.
                JSONObject discount = json.getJSONArray("discounts").getJSONObject(0);
                if (100 - Integer.parseInt(discount.getString("discount").replace("%", "")) > 0) {
                    holder.classText.setText(discount.getString("class") + " "
                            + (100 - Integer.parseInt(discount.getString("discount").replace("%", ""))) + "% off");
                } else {
                    holder.classText.setText(discount.getString("class"));
                }
                // The arrow follows the expansion state that the group click listener sets.
                if (isExpanded) {
                    holder.arrowImage.setImageDrawable(UiUtils.getDrawable2(R.mipmap.icon_arrow_up));
                } else {
                    holder.arrowImage.setImageDrawable(UiUtils.getDrawable2(R.mipmap.icon_arrow_down));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // False because the ids are positions rather than identities of the flights.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows must be selectable for taps on them to reach the child click listener.
            return true;
        }
    }

    /**
     * Cached in the tag of each child row, so a recycled row skips the findViewById calls.
     */
    private class DiscountViewHolder {
        private TextView priceText, discountText, selectButton;
    }

    /**
     * Cached in the tag of each group row, like DiscountViewHolder.
     */
    private class FlightViewHolder {
        private TextView departTimeText, arrivalTimeText, priceText, classText,
                aircodeText, selectText;
        private ImageView logoImage, arrowImage;
        private String airlineCode;
    }
}
