/*
 * Shows the return leg of a round-trip search. It fetches the flights from the arrival station
 * back to the departure station for the return date, lists them in an expandable list, and lets
 * the user filter, reorder, move a day back or forward, and book. Each successful load replaces
 * allFlights, the full list for the day, and filteredFlights, the list the adapter draws. The sort
 * buttons and the filter popup rebuild filteredFlights from allFlights and then tell the adapter
 * to redraw. Booking puts this return flight and the outbound flight from the launching intent
 * into the shopping cart and opens ShoppingInfo. The flags searchLoaded and reloading link the day
 * buttons to the asynchronous request, so only one day change runs at a time and a failed change
 * keeps the current list.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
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
import com.dalnevio.chinaflights.util.ToastHelper;
import com.dalnevio.chinaflights.util.UiUtils;
import com.dalnevio.chinaflights.global.MyApplication;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for the header, day, sort and filter-popup views; onClick
 * tells them apart by view id, so any new view registered with this listener needs its own case
 * there.
 */
public class SearchRoundTrip extends Activity implements View.OnClickListener {

    // UI variables
    private FrameLayout overallLayout;
    /**
     * Root of the filter popup; a new one is inflated on each opening and laid over overallLayout,
     * and it is removed by Done, Cancel or the back key.
     */
    private View departureTimeView;
    /**
     * Loading overlay, shown while a request is out and hidden after the response is handled.
     */
    private LinearLayout loadingLayout;

    /**
     * In each of these containers, child 0 is the "All" box and children 1 onward are the options,
     * so Done reads option i at child i + 1.
     */
    private LinearLayout departureContainer;
    private LinearLayout classContainer;
    private LinearLayout airlinesContainer;
    private TextView departureTab;
    private TextView classTab;
    private TextView airlinesTab;
    /**
     * Holds the date whose flights are listed; day navigation and booking read it, and a load
     * changes it only on success.
     */
    private TextView dateText;
    private TextView resultCountText;
    private TextView lowestPriceText;
    /**
     * Airline code mapped to a title-cased airline name; rebuilt from allFlights each time the
     * filter popup opens, and its size gives the number of airline boxes.
     */
    private HashMap<String, String> airlineNames;
    /**
     * The "All" boxes cannot be clicked; FilterCheckListener ticks one when no option in its group
     * is checked.
     */
    private CheckBox airlinesAllBox;
    private CheckBox departureAllBox;
    private CheckBox classAllBox;

    // Data variables
    private RequestManager imageLoader;
    /**
     * The three selection lists hold the trimmed texts of the checked boxes (slot strings, class
     * names, two-character airline codes); an empty list puts no limit on that dimension.
     */
    private ArrayList<String> selectedDepartures;
    private ArrayList<String> selectedClasses;
    private ArrayList<String> selectedAirlines;
    private RelativeLayout orderByView;
    /**
     * Stations of the outbound trip, taken from the intent; this screen uses them in reverse order
     * for the return leg.
     */
    private String departStation;
    private String arriveStation;
    /**
     * Return date text from the intent, shown first and used for the first request.
     */
    private String returnDate;
    /**
     * Outbound date text, its flight as a JSON string, and its booking time; all three are put
     * into the cart unchanged apart from the station and date fields.
     */
    private String goTime;
    private String goItemJson;
    private long bookTime;
    /**
     * Group most recently clicked; the fare-row click reads its discounts from this group.
     */
    private int selectedGroup;

    private ExpandableListView flightList;
    private SearchResultAdapter adapter;

    /**
     * Yuan per US dollar; CNY prices are divided by it for the US$ figures. It starts from the
     * intent (6.45 if the extra is missing) and is replaced by the "rate" of each successful
     * response.
     */
    private Double exchangeRate;

    /**
     * Passed on unchanged to ShoppingInfo.
     */
    private boolean isRoundTrip;

    /**
     * Each slot must keep the "HH:mm-HH:mm" form, because the add helpers cut the start from
     * characters 0–5 and the end from character 6 on.
     */
    private String[] departureTimeSlots = {"00:00-08:00", "08:00-12:00", "12:00-16:00", "16:00-20:00", "20:00-23:59"};
    /**
     * Class names are matched exactly against each discount's "class" value; the trailing comma
     * adds no fourth entry.
     */
    private String[] cabinClasses = {"First Class", "Business Class", "Economy Class",};

    /**
     * allFlights keeps the server order for the shown day; filteredFlights is what the adapter
     * shows; prices is scratch space for the lowest-price line.
     */
    private ArrayList<JSONObject> allFlights = new ArrayList<>();
    private ArrayList<JSONObject> filteredFlights = new ArrayList<>();
    private ArrayList<Integer> prices = new ArrayList<>();

    /**
     * -1 means no group has been clicked yet; otherwise this is the last group clicked, used to
     * collapse it when another one opens.
     */
    private int expandedGroup = -1;

    /**
     * True only while a successful result is on screen and no day change is pending; the day
     * buttons do nothing while it is false.
     */
    private boolean searchLoaded = false;

    /**
     * Tab flags for the filter popup: exactly one of the three is set, matching the tab in front,
     * and FilterCheckListener uses them to pick which counter a checkbox change updates.
     */
    private boolean filterAirlines = false;
    private boolean filterDeparture = true;
    private boolean filterClass = false;
    private boolean departureTabShown = true;

    /**
     * Per-flight flag set by an add helper when the flight was added from a cabin match, so
     * applyFilters stops scanning that flight's other cabins and does not add it again.
     */
    private boolean skipClassFilter = false;
    /**
     * True while the filter or sort popup is laid over the list, so the back key closes the popup
     * instead of the screen.
     */
    private boolean popupShowing = false;
    /**
     * True while a day-change request is out; on failure it decides whether the screen stays open.
     */
    private boolean reloading = false;

    /**
     * Used only to hide the loading overlay after a delay.
     */
    private Handler handler = new Handler();

    /**
     * Number of checked options per filter group in the open popup; zero means "All".
     */
    private int departureCount;
    private int classCount;
    private int airlineCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_result);

        // Registers with the app-wide activity list; each exit path and onDestroy remove it again.
        MyApplication.activityManager.addActivity(this);

        imageLoader = Glide.with(this);

        Intent intent = getIntent();
        isRoundTrip = intent.getBooleanExtra("isRoundTrip", true);
        departStation = intent.getStringExtra("goStation");
        arriveStation = intent.getStringExtra("toStation");
        returnDate = intent.getStringExtra("date_return");
        // This default is used only until the first response supplies its own rate.
        exchangeRate = intent.getDoubleExtra("rate", 6.45);

        goTime = intent.getStringExtra("goTime");
        goItemJson = intent.getStringExtra("goItemObj");
        // Zero when the extra is missing; the value goes into the cart as the outbound booking
        // time.
        bookTime = intent.getLongExtra("bookTime", 0);

        // Runs last because initViews starts the first request, which needs the station and date
        // fields set above.
        initViews();
    }

    private void initViews() {

        overallLayout = (FrameLayout) findViewById(R.id.search_result_overall);

        ImageView backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        loadingLayout = (LinearLayout) findViewById(R.id.loading);
        // Stays visible until the first request's callback hides it.
        loadingLayout.setVisibility(View.VISIBLE);

        TextView titleText = (TextView) findViewById(R.id.tv_title_content);
        titleText.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
        // The stations appear in reverse, arrival first, because this list is for the journey
        // back.
        titleText.setText(arriveStation + " \u2014 " + departStation + "\n" + "(Returning)");

        resultCountText = (TextView) findViewById(R.id.tv_result);
        resultCountText.setVisibility(View.VISIBLE);

        dateText = (TextView) findViewById(R.id.tv_search_date);
        dateText.setText(returnDate);
        lowestPriceText = (TextView) findViewById(R.id.tv_lowest_price);

        flightList = (ExpandableListView) findViewById(R.id.list_flight);
        // Removes the built-in expand indicator; each group row draws its own arrow in
        // getGroupView.
        flightList.setGroupIndicator(null);

        ImageView prevDayButton = (ImageView) findViewById(R.id.iv_search_result_left);
        ImageView nextDayButton = (ImageView) findViewById(R.id.iv_search_result_right);
        RelativeLayout departTimeButton = (RelativeLayout) findViewById(R.id.rl_search_result_time);
        RelativeLayout orderByButton = (RelativeLayout) findViewById(R.id.rl_search_result_orderby);
        prevDayButton.setOnClickListener(this);
        nextDayButton.setOnClickListener(this);
        departTimeButton.setOnClickListener(this);
        orderByButton.setOnClickListener(this);

        dateText.setText(returnDate);
        // First request: the date in its stored form for the query, the stations swapped for the
        // return leg, and returnDate as the text to show. reloading is false, so a failure here
        // closes the screen.
        loadFlights(AppUtils.toStoredDate(returnDate), arriveStation, departStation, returnDate);
    }


    //**************************
    // Listeners
    //**************************
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                MyApplication.activityManager.removeActivity(this);
                finish();
                overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
                break;
            }
            // Opening the filter popup builds it from scratch with the departure tab in front, so
            // earlier choices are not carried over.
            case R.id.rl_search_result_time: {
                popupShowing = true;
                departureTabShown = true;
                filterAirlines = false;
                filterDeparture = true;
                filterClass = false;
                departureTabShown = true;

                // The counters are reset because every option box in the new popup starts
                // unchecked.
                departureCount = 0;
                classCount = 0;
                airlineCount = 0;

                // Airline boxes come from the flights loaded now, so they match the shown day.
                buildAirlineNames();

                // departure time layout
                departureTimeView = View.inflate(this, R.layout.search_departure_time, null);
                TextView cancelButton = (TextView) departureTimeView.findViewById(R.id.tv_search_result_cancel);
                TextView okButton = (TextView) departureTimeView.findViewById(R.id.tv_search_result_done);
                departureTab = (TextView) departureTimeView.findViewById(R.id.right_departure);
                classTab = (TextView) departureTimeView.findViewById(R.id.right_class);
                airlinesTab = (TextView) departureTimeView.findViewById(R.id.right_airlines);

                cancelButton.setOnClickListener(this);
                okButton.setOnClickListener(this);
                departureTab.setOnClickListener(this);
                classTab.setOnClickListener(this);
                airlinesTab.setOnClickListener(this);

                // One listener serves every option box; it uses the tab flags to know which group
                // a change belongs to.
                FilterCheckListener listener = new FilterCheckListener();

                departureContainer = (LinearLayout) departureTimeView.findViewById(R.id.right_linear_layout_departure);
                classContainer = (LinearLayout) departureTimeView.findViewById(R.id.right_linear_layout_class);
                airlinesContainer = (LinearLayout) departureTimeView.findViewById(R.id.right_linear_layout_airlines);

                // The "All" boxes get no change listener, so FilterCheckListener can set them
                // without calling itself again.
                departureAllBox = new CheckBox(this);
                departureAllBox.setText("All");
                departureAllBox.setGravity(Gravity.CENTER_VERTICAL);
                departureAllBox.setTextColor(UiUtils.getColor2(R.color.black));
                departureAllBox.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                departureAllBox.setPadding(
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                        0,
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                departureAllBox.setClickable(false);
                departureAllBox.setChecked(true);
                departureContainer.addView(departureAllBox);

                // Slot i becomes child i + 1 of its container, after the "All" box, which Done
                // relies on.
                for (int index = 0; index < departureTimeSlots.length; index++) {
                    CheckBox box = new CheckBox(this);
                    box.setText(departureTimeSlots[index]);

                    box.setGravity(Gravity.CENTER_VERTICAL);
                    box.setTextColor(UiUtils.getColor2(R.color.black));
                    box.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                    box.setPadding(
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                            0,
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                    box.setOnCheckedChangeListener(listener);
                    departureContainer.addView(box);
                }

                classAllBox = new CheckBox(this);
                classAllBox.setText("All");
                classAllBox.setGravity(Gravity.CENTER_VERTICAL);
                classAllBox.setTextColor(UiUtils.getColor2(R.color.black));
                classAllBox.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                classAllBox.setPadding(
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                        0,
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                classAllBox.setClickable(false);
                classAllBox.setChecked(true);
                classContainer.addView(classAllBox);

                // Class i becomes child i + 1, in the order of cabinClasses.
                for (int index = 0; index < cabinClasses.length; index++) {
                    CheckBox box = new CheckBox(this);
                    box.setText(cabinClasses[index]);

                    box.setGravity(Gravity.CENTER_VERTICAL);
                    box.setTextColor(UiUtils.getColor2(R.color.black));
                    box.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                    box.setPadding(
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                            0,
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                    box.setOnCheckedChangeListener(listener);
                    classContainer.addView(box);
                }

                airlinesAllBox = new CheckBox(this);
                airlinesAllBox.setText("All");
                airlinesAllBox.setGravity(Gravity.CENTER_VERTICAL);
                airlinesAllBox.setTextColor(UiUtils.getColor2(R.color.black));
                airlinesAllBox.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                airlinesAllBox.setPadding(
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                        0,
                        UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                airlinesAllBox.setClickable(false);
                airlinesAllBox.setChecked(true);
                airlinesContainer.addView(airlinesAllBox);

                // Box order follows the HashMap's iteration order; Done reads the same children in
                // the same order, so that order does not matter.
                Iterator iterator = airlineNames.keySet().iterator();
                while (iterator.hasNext()) {
                    String airline = iterator.next().toString();

                    CheckBox box = new CheckBox(this);
                    // Text has the form "(code)Name "; Done takes characters 1 and 2 as the code,
                    // so "(XY)Sample Air " yields "XY". This works only for two-character codes.
                    box.setText("(" + airline + ")" + airlineNames.get(airline));

                    // Keeps long airline names to one line so each box is the same height.
                    box.setLines(1);

                    box.setGravity(Gravity.CENTER_VERTICAL);
                    box.setTextColor(UiUtils.getColor2(R.color.black));
                    box.setTextSize(UiUtils.getDimensionPixels(R.dimen.size_8sp));
                    box.setPadding(
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp),
                            0,
                            UiUtils.getDimensionPixels(R.dimen.dimens_8dp));
                    box.setOnCheckedChangeListener(listener);
                    airlinesContainer.addView(box);
                }

                overallLayout.addView(departureTimeView);
                break;
            }
            // Opens the sort popup over the list; tv_cancel or a sort choice removes it.
            case R.id.rl_search_result_orderby: {
                popupShowing = true;

                orderByView = (RelativeLayout) View.inflate(this, R.layout.search_order_by, null);
                // A clickable root takes taps on the popup's background, so they do not reach the
                // list underneath.
                orderByView.setClickable(true);
                TextView cancel = (TextView) orderByView.findViewById(R.id.tv_cancel);
                cancel.setClickable(true);
                TextView departTimeButton = (TextView) orderByView.findViewById(R.id.tv_search_result_departureTime);
                TextView arriveTimeButton = (TextView) orderByView.findViewById(R.id.tv_search_result_arrivalTime);
                cancel.setOnClickListener(this);
                departTimeButton.setOnClickListener(this);
                arriveTimeButton.setOnClickListener(this);
                overallLayout.addView(orderByView);
                break;
            }
            // load data of last day
            case R.id.iv_search_result_left: {
                SimpleDateFormat formDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 1);

                // If the conversion returns null, the first-day check is skipped and the load
                // branch runs.
                String date = AppUtils.toIsoDateShortWeekday(UiUtils.getTrimmedText(dateText));

                // Tomorrow is the earliest day this screen moves back to; from there the previous
                // day is refused with a toast.
                if (date != null && date.equals(formDate.format(cal.getTime()))) {//first day
                    Toast.makeText(this, "Sorry, date error.", Toast.LENGTH_SHORT).show();
                } else {
                    loadingLayout.setVisibility(View.VISIBLE);
                    // The request starts only when a result is on screen and AppUtils.isPastDate
                    // is false for the shown date.
                    if (searchLoaded && !AppUtils.isPastDate(UiUtils.getTrimmedText(dateText))) {

                        // previousDay works on the shown text; the request takes the full-weekday
                        // ISO form, and lastDate is shown only after success.
                        String lastDate = AppUtils.previousDay(UiUtils.getTrimmedText(dateText));
                        // Clearing searchLoaded blocks further day taps until the callback sets it
                        // again.
                        searchLoaded = false;
                        reloading = true;
                        loadFlights(AppUtils.toIsoDateFullWeekday(lastDate), arriveStation, departStation, lastDate);
                    }
                }
                break;
            }
            // load data of next day
            case R.id.iv_search_result_right: {
                // Moving forward has no upper limit here; it depends only on searchLoaded.
                loadingLayout.setVisibility(View.VISIBLE);
                if (searchLoaded) {
                    searchLoaded = false;

                    // nextDay works on the shown text, as in the previous-day case.
                    String nextDate = AppUtils.nextDay(UiUtils.getTrimmedText(dateText));
                    reloading = true;
                    loadFlights(AppUtils.toIsoDateFullWeekday(nextDate), arriveStation, departStation, nextDate);

                }
                break;
            }
            // Closes the sort popup without changing the list.
            case R.id.tv_cancel: {
                popupShowing = false;

                overallLayout.removeView(orderByView);
                break;
            }
            // This choice sorts a copy of allFlights by "lowestPrice" in ascending order, so any
            // filter from the filter popup is dropped. The adapter reads the field on each call,
            // so the list object returned by the sort is what it draws.
            case R.id.tv_search_result_arrivalTime: {
                filteredFlights.clear();
                filteredFlights.addAll(allFlights);
                filteredFlights = AppUtils.sortJsonObjects(filteredFlights, "lowestPrice", "asc");
                resultCountText.setText("Results:" + filteredFlights.size());
                adapter.notifyDataSetChanged();
                overallLayout.removeView(orderByView);

                popupShowing = false;
                break;
            }
            // Restores the server order of allFlights, which also drops any active filter.
            case R.id.tv_search_result_departureTime: {
                filteredFlights.clear();
                filteredFlights.addAll(allFlights);
                resultCountText.setText("Results:" + filteredFlights.size());
                adapter.notifyDataSetChanged();
                overallLayout.removeView(orderByView);

                popupShowing = false;
                break;
            }
            // The tab buttons only switch which container is visible and which flag is set;
            // checked states are kept until Done reads them.
            case R.id.right_departure: {
                filterDeparture = true;
                filterClass = false;
                filterAirlines = false;
                departureTabShown = true;

                departureTab.setBackgroundColor(UiUtils.getColor2(R.color.white));
                departureContainer.setVisibility(View.VISIBLE);

                // INVISIBLE containers get no touches, so only the front tab's boxes can change
                // and move the counters.
                classTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                classContainer.setVisibility(View.INVISIBLE);

                airlinesTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                airlinesContainer.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.right_class: {
                filterDeparture = false;
                filterClass = true;
                filterAirlines = false;
                departureTabShown = false;

                departureTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                departureContainer.setVisibility(View.INVISIBLE);

                classTab.setBackgroundColor(UiUtils.getColor2(R.color.white));
                classContainer.setVisibility(View.VISIBLE);

                airlinesTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                airlinesContainer.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.right_airlines: {
                filterDeparture = false;
                filterClass = false;
                filterAirlines = true;
                departureTabShown = false;

                departureTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                departureContainer.setVisibility(View.INVISIBLE);

                classTab.setBackgroundColor(UiUtils.getColor2(R.color.gray));
                classContainer.setVisibility(View.INVISIBLE);

                airlinesTab.setBackgroundColor(UiUtils.getColor2(R.color.white));
                airlinesContainer.setVisibility(View.VISIBLE);
                break;
            }
            // Done: gathers the checked options of all three tabs, filters allFlights into
            // filteredFlights, redraws, and closes the popup.
            case R.id.tv_search_result_done: {
                popupShowing = false;

                // Cleared first because the add helpers only append.
                filteredFlights.clear();

                // New lists on each Done; an empty list means no limit on that dimension.
                selectedDepartures = new ArrayList<>();
                selectedClasses = new ArrayList<>();
                selectedAirlines = new ArrayList<>();

                // find selected item
                for (int index = 0; index < departureTimeSlots.length; index++) {
                    CheckBox box = (CheckBox) (departureContainer.getChildAt(index + 1));
                    if (box.isChecked()) {
                        selectedDepartures.add(UiUtils.getTrimmedText(box));
                    }
                }

                for (int index = 0; index < cabinClasses.length; index++) {
                    CheckBox box = (CheckBox) (classContainer.getChildAt(index + 1));
                    if (box.isChecked()) {
                        selectedClasses.add(UiUtils.getTrimmedText(box));
                    }
                }

                // airlineNames has not changed since the popup was built, so its size is the
                // number of airline boxes.
                for (int index = 0; index < airlineNames.size(); index++) {
                    CheckBox box = (CheckBox) (airlinesContainer.getChildAt(index + 1));
                    if (box.isChecked()) {
                        // Characters 1–2 of "(XY)Name " are the airline code that addByAirline and
                        // the others compare with each flight's "airlinecode".
                        selectedAirlines.add(UiUtils.getTrimmedText(box).substring(1, 3));
                    }
                }

                // Fills filteredFlights from allFlights using the three lists just built.
                applyFilters();

                resultCountText.setText("Results:" + filteredFlights.size());
                adapter.notifyDataSetChanged();
                overallLayout.removeView(departureTimeView);
                break;
            }

            // Closes the filter popup and leaves the list as it was.
            case R.id.tv_search_result_cancel: {
                popupShowing = false;

                overallLayout.removeView(departureTimeView);
                break;
            }
        }
    }

    /**
     * Adds each flight in allFlights that meets every non-empty selection list. The nested
     * conditions pick one of eight cases from which lists are empty: classes and departures only
     * go to addByDepartureAndClass, airlines and departures only to addByAirlineAndDeparture,
     * airlines and classes only to addByAirlineAndClass, departures only to addByDeparture,
     * classes only to addByClass, airlines only to addByAirline, all three to addByAllFilters, and
     * none to a plain copy.
     */
    private void applyFilters() {

        for (int index = 0; index < allFlights.size(); index++) {
            try {
                // Reset for each flight, so a cabin match on one flight does not stop the scan of
                // the next.
                skipClassFilter = false;
                String depTime = allFlights.get(index).getString("depart");
                String airlineCode = allFlights.get(index).getString("airlinecode");
                // Each discount entry has a "class"; a flight matches a class filter if any one of
                // its cabins matches.
                JSONArray discounts = allFlights.get(index).getJSONArray("discounts");

                // The loop walks the cabins only for cases that involve class; the other cases
                // break after the first pass because the cabin does not matter to them.
                for (int i = 0; i < discounts.length(); i++) {
                    String cabin = discounts.getJSONObject(i).getString("class");

                    // False only when no airline is chosen but both classes and departures are.
                    // Example: airlines [], classes ["Economy Class"], departures ["08:00-12:00"]
                    // gives false || false || false, so the last else runs.
                    if (!selectedAirlines.isEmpty() || selectedClasses.isEmpty() || selectedDepartures.isEmpty()) {
                        // False only when no class is chosen but departures and airlines are.
                        if (!selectedClasses.isEmpty() || selectedDepartures.isEmpty() || selectedAirlines.isEmpty()) {
                            // False only when no departure is chosen but classes and airlines are.
                            if (!selectedDepartures.isEmpty() || selectedClasses.isEmpty() || selectedAirlines.isEmpty()) {
                                // False only when departures alone are chosen.
                                if (!selectedAirlines.isEmpty() || !selectedClasses.isEmpty() || selectedDepartures.isEmpty()) {
                                    // False only when classes alone are chosen.
                                    if (!selectedAirlines.isEmpty() || !selectedDepartures.isEmpty() || selectedClasses.isEmpty()) {

                                        // False only when airlines alone are chosen; past this
                                        // test, either all three lists are empty or all three are
                                        // set.
                                        if (!selectedClasses.isEmpty() || !selectedDepartures.isEmpty() || selectedAirlines.isEmpty()) {

                                            // With nothing chosen, the whole list is copied once
                                            // and the method returns, because every flight is
                                            // already in.
                                            if (selectedAirlines.isEmpty() && selectedClasses.isEmpty() && selectedDepartures.isEmpty()) {
                                                filteredFlights.addAll(allFlights);
                                                return;
                                            } else {
                                                // All three lists are set: the flight needs a chosen
                                                // airline, a chosen class on this cabin, and a
                                                // departure inside a chosen slot.
                                                addByAllFilters(index, depTime, airlineCode, cabin);

                                                // Once a cabin has matched, the flight is in, so its
                                                // other cabins are not checked.
                                                if (i == discounts.length() || skipClassFilter) {
                                                    break;
                                                }
                                            }
                                        } else {

                                            // The flight's airline decides alone, so one pass is
                                            // enough and the loop breaks.
                                            addByAirline(index, airlineCode);
                                            break;
                                        }
                                    } else {
                                        // add by class
                                        addByClass(index, cabin);

                                        if ((i == discounts.length()) || skipClassFilter) {
                                            break;
                                        }
                                    }
                                } else {
                                    // add by departure
                                    addByDeparture(index, depTime);
                                    // Departure time alone decides, so the first pass is enough.
                                    break;
                                }
                            } else {
                                // add by airline and class
                                addByAirlineAndClass(index, airlineCode, cabin);

                                if (i == discounts.length() || skipClassFilter) {
                                    break;
                                }
                            }
                        } else {
                            // add by airline and departure
                            addByAirlineAndDeparture(index, depTime, airlineCode);
                            // Airline and departure time do not depend on the cabin, so one pass
                            // is enough.
                            break;
                        }
                    } else {
                        // add by departure and class
                        addByDepartureAndClass(index, depTime, cabin);

                        if (i == discounts.length() || skipClassFilter) {
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                // A flight with a missing or mistyped field stops being checked here; flights
                // already added stay, and the next flight is still processed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each airline code in allFlights to its name in title case; "EXAMPLE AIRLINES" becomes
     * "Example Airlines " with a trailing space. Flights that share a code give one entry, and the
     * last one read wins. toLowerCase and toUpperCase use the default locale, which the annotation
     * allows.
     */
    @SuppressLint("DefaultLocale")
    private void buildAirlineNames() {
        airlineNames = new HashMap<>();

        for (int index = 0; index < allFlights.size(); index++) {
            try {
                JSONObject object = allFlights.get(index);
                String name = object.getString("airline");
                String airline = object.getString("airlinecode");

                // Splits on single spaces only; each piece is then trimmed and recased.
                String[] words = name.split(" ");
                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < words.length; i++) {
                    String word = words[i].trim().toLowerCase();
                    // First letter in upper case, the rest in lower case.
                    builder.append(word.substring(0, 1).toUpperCase() + word.substring(1));
                    builder.append(" ");
                }

                // put replaces any earlier entry for the same code, so each code appears once in
                // the popup.
                airlineNames.put(airline, builder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests one day's flights without blocking. date is the form sent to the service, and
     * showDate is the text put in dateText once the response succeeds; the stations are passed in
     * the order the return leg flies.
     */
    private void loadFlights(String date, String fromStation, String toStation, final String showDate) {

        loadingLayout.setVisibility(View.VISIBLE);

        // The query carries the origin as t1, the destination as t2 and the date as d1.
        String url = "https://server.flightfinder.example/flight/service2.0/flightsdata.asp?t1=" + fromStation
                + "&t2=" + toStation + "&d1=" + date;

        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int i) {

                        // An empty body is handled like a failed request in the else branch.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                // The flight list is under "data", and the rate for that answer
                                // sits beside it.
                                JSONArray jsonArray = jsonObject.getJSONArray("data");

                                // store exchange rate
                                exchangeRate = Double.parseDouble(jsonObject.getString("rate"));

                                // filteredFlights becomes a new list; sort or filter choices from
                                // the previous day are not reapplied.
                                filteredFlights = AppUtils.toJsonObjectList(jsonArray);

                                // keep only the flights of the date just loaded
                                allFlights.clear();
                                if (filteredFlights != null) {
                                    allFlights.addAll(filteredFlights);
                                }
                                // The requested date is shown only with its flights, so a failed
                                // day change keeps the date of the flights still listed.
                                dateText.setText(showDate);

                                // Counts the unfiltered result, since filteredFlights holds the
                                // full day's list at this point.
                                resultCountText.setText("Results:" + filteredFlights.size());

                                // The list is drawn at once, and the overlay disappears one second
                                // later.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);

                                // Builds a new adapter and listeners for the new list.
                                showResults();

                                // Turns the day buttons back on once the new day is on screen.
                                searchLoaded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An answer that does not parse fails like a request that fails.
                                onError(null, e, i);
                            }
                        } else {
                            loadingLayout.setVisibility(View.GONE);

                            ToastHelper.showLong(
                                    SearchRoundTrip.this,
                                    "The loading is failed,please try again!");

                            // A failed first load (not a day change) leaves nothing to show, so
                            // the screen closes. A failed day change keeps the current results, and
                            // the day buttons work again.
                            if (!reloading) {
                                MyApplication.activityManager.removeActivity(SearchRoundTrip.this);
                                finish();
                                overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
                            }

                            // After a failed day change this restores true, so the old list stays
                            // usable; after a failed first load it stays false while the screen
                            // closes.
                            searchLoaded = reloading;
                            // Cleared here so the next request starts as a first load unless a day
                            // button sets it again.
                            reloading = false;
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        // Also called from the parse-failure path with a null call, so call must
                        // not be used here; the rules for closing and for the flags match the
                        // empty-body path.
                        loadingLayout.setVisibility(View.GONE);

                        ToastHelper.showLong(
                                SearchRoundTrip.this,
                                "The loading is failed,please try again!");

                        if (!reloading) {
                            MyApplication.activityManager.removeActivity(SearchRoundTrip.this);
                            finish();
                            overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
                        }

                        searchLoaded = reloading;
                        reloading = false;
                    }
                });
    }

    /**
     * Runs after each successful load: sets the lowest-price line, installs a new adapter over
     * filteredFlights, and attaches the group and fare-row click listeners.
     */
    private void showResults() {
        // A day with no flights has no lowest price; the empty list is still shown.
        lowestPriceText.setText(filteredFlights.isEmpty() ? "" : "From US$" + fillPricesAndGetLowest());

        adapter = new SearchResultAdapter();

        flightList.setAdapter(adapter);

        // Keeps one group open at a time, using expandedGroup to remember the last group clicked.
        flightList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // First click since the list was set up: open the clicked group.
                if (expandedGroup == -1) {
                    flightList.expandGroup(groupPosition);
                }

                // Clicking a different group closes the last one and opens the new one.
                if (expandedGroup != -1 && expandedGroup != groupPosition) {

                    flightList.collapseGroup(expandedGroup);
                    flightList.expandGroup(groupPosition);
                } else if (expandedGroup == groupPosition) {
                    // Clicking the same group again toggles it open or closed.
                    if (flightList.isGroupExpanded(groupPosition)) {
                        flightList.collapseGroup(groupPosition);
                    } else if (!flightList.isGroupExpanded(groupPosition)) {
                        flightList.expandGroup(groupPosition);
                    }
                }
                // Remembered for the next click and for the fare-row listener.
                expandedGroup = groupPosition;
                selectedGroup = groupPosition;

                // Returning true stops the list's own toggle, which would otherwise undo the
                // expand or collapse done above.
                return true;
            }
        });

        // Booking from a fare row: the clicked cabin's fare is attached to the return flight, then
        // both legs are added to the cart.
        flightList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    // Copied by reparsing its text, so removing "discounts" and adding fields does
                    // not change the object the list shows.
                    JSONObject arriveFlight = new JSONObject(filteredFlights.get(groupPosition).toString());
                    arriveFlight.remove("discounts");
                    // Child rows start at discounts[1] (discounts[0] is on the group row), so the
                    // cabin of the clicked row is childPosition + 1.
                    arriveFlight.put("discount", filteredFlights.get(selectedGroup).getJSONArray("discounts").getJSONObject(childPosition + 1));
                    arriveFlight.put("goStation", arriveStation);// reverse station
                    arriveFlight.put("toStation", departStation);
                    // "date" is the shown date converted by toUsDate, and "time" is the shown text
                    // as is.
                    arriveFlight.put("date", AppUtils.toUsDate(UiUtils.getTrimmedText(dateText)));
                    arriveFlight.put("time", UiUtils.getTrimmedText(dateText));
                    // The return leg is stamped with the current time, while the outbound leg
                    // keeps the bookTime it arrived with.
                    arriveFlight.put("bookTime", System.currentTimeMillis());
                    // The return leg goes into the cart first, then the outbound leg.
                    AppUtils.addToShoppingCart(SearchRoundTrip.this, arriveFlight);

                    // The outbound flight keeps its original direction and the outbound date text
                    // goTime.
                    JSONObject departFlight = new JSONObject(goItemJson);
                    departFlight.put("goStation", departStation);
                    departFlight.put("toStation", arriveStation);
                    departFlight.put("date", AppUtils.toUsDate(goTime));
                    departFlight.put("time", goTime);
                    departFlight.put("bookTime", bookTime);
                    AppUtils.addToShoppingCart(SearchRoundTrip.this, departFlight);

                    // ShoppingInfo receives the trip type and the current rate.
                    Intent intent = new Intent(SearchRoundTrip.this, ShoppingInfo.class);
                    intent.putExtra("isRoundTrip", isRoundTrip);
                    intent.putExtra("rate", exchangeRate);
                    startActivity(intent);
                    overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // False leaves the default handling of the child click in place.
                return false;
            }
        });
    }

    /**
     * Collects the CNY "lowestPrice" of each listed flight, skipping any flight without one, and
     * returns the smallest in US$. showResults calls it only for a non-empty list.
     */
    private int fillPricesAndGetLowest() {
        prices.clear();
        for (int i = 0; i < filteredFlights.size(); i++) {
            try {
                prices.add(filteredFlights.get(i).getInt("lowestPrice"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return getMinPriceUsd();
    }

    /**
     * Example: prices [1290, 980] with rate 6.45 give a minimum of 980, and 980 / 6.45 = 151.9,
     * which rounds to 152. At least one price must be present, because the first entry is the
     * starting minimum.
     */
    private int getMinPriceUsd() {
        int min = Integer.parseInt(prices.get(0).toString());

        for (int i = 0; i < prices.size(); i++) {
            int price = Integer.parseInt(prices.get(i).toString());
            if (min > price) {
                min = price;
            }
        }

        // Math.round on a double returns a long, so it is cast back to int for the label.
        return (int) Math.round(min / exchangeRate.doubleValue());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With a popup open, back closes it (whichever of the two it is) and leaves the screen
        // open.
        if (keyCode == KeyEvent.KEYCODE_BACK && popupShowing) {
            overallLayout.removeView(orderByView);
            overallLayout.removeView(departureTimeView);

            popupShowing = false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyApplication.activityManager.removeActivity(this);
            finish();
            overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
        }

        // Back is reported as handled; other keys, such as volume, get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the screen however it ends.
        MyApplication.activityManager.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Each group is a flight in filteredFlights; its children are that flight's discounts from
     * index 1 on, because discounts[0] appears on the group row.
     */
    private class SearchResultAdapter extends BaseExpandableListAdapter {

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Must be true for onChildClick to fire on the fare rows.
            return true;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are just positions, which change whenever the list is sorted or filtered.
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CabinViewHolder holder = null;
            // The offset that skips discounts[0], which is shown on the group row.
            int airPosition = childPosition + 1;
            // A new row view is inflated only when none is available to reuse; a reused view
            // carries its holder in the tag.
            if (convertView == null) {

                holder = new CabinViewHolder();
                convertView = UiUtils.inflateView(R.layout.item_search_expandablelistview);

                holder.cabinText = (TextView) convertView.findViewById(R.id.tv_cabin);
                holder.discountText = (TextView) convertView.findViewById(R.id.tv_discount);

                convertView.setTag(holder);
            } else {
                holder = (CabinViewHolder) convertView.getTag();
            }

            try {
                JSONObject discount = filteredFlights.get(groupPosition).getJSONArray("discounts").getJSONObject(airPosition);

                // Shows the cabin price in yuan and in dollars: a price of "1290" at rate 6.45
                // reads "CNY1290(US$200)".
                holder.cabinText.setText("CNY" + discount.getString("price") + "(US$"
                        + String.valueOf((int) Math.round((Integer.parseInt(discount.getString("price"))
                        / exchangeRate.doubleValue())) + ")"));
                // The "discount" text is a percentage of the full fare, so "85%" gives 100 - 85 =
                // 15, shown as "15% off".
                int percent = 100 - Integer.parseInt(discount.getString("discount").replace("%", ""));

                if (percent > 0) {// There is discount information
                    holder.discountText.setText(discount.getString("class") + " " + percent + "% off");
                } else {
                    holder.discountText.setText(discount.getString("class"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * discounts[0] is on the group row, so a flight with n discounts has n - 1 fare rows, and
         * a flight with only one discount has none.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int length = groupPosition;
            try {
                length = filteredFlights.get(groupPosition).getJSONArray("discounts").length() - 1;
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
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Returns the entry of discounts at childPosition as stored, or the Integer 0 when the
         * array cannot be read.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object object = null;
            JSONArray array = null;
            try {
                array = filteredFlights.get(groupPosition).getJSONArray("discounts");
                object = array.getJSONObject(childPosition);
            } catch (JSONException e) {
                e.printStackTrace();
                object = 0;
            }
            return object;
        }

        /**
         * Fills a flight row: departure and arrival text, airline logo and code, lowest price, the
         * first cabin's class and discount, and the arrow for the expanded state.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ResultViewHolder holder = null;

            if (convertView == null) {
                holder = new ResultViewHolder();
                convertView = UiUtils.inflateView(R.layout.item_search_expandable_listcontent);
                holder.departText = (TextView) convertView.findViewById(R.id.tv_time1);
                holder.arriveText = (TextView) convertView.findViewById(R.id.tv_time2);
                holder.priceText = (TextView) convertView.findViewById(R.id.tv_search_form);
                holder.classText = (TextView) convertView.findViewById(R.id.tv_search_to);
                holder.logoImage = (ImageView) convertView.findViewById(R.id.iv_logo);
                holder.airCodeText = (TextView) convertView.findViewById(R.id.tv_aircode);
                holder.arrowImage = (ImageView) convertView.findViewById(R.id.iv_arrow_down);
                holder.selectButton = (TextView) convertView.findViewById(R.id.tv_select);

                convertView.setTag(holder);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }

            // The listener is set again on each bind, because a reused row view may have shown
            // another flight.
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject arriveFlight = new JSONObject(filteredFlights.get(groupPosition).toString());
                        arriveFlight.remove("discounts");
                        // The select button books the fare shown on the group row, discounts[0].
                        arriveFlight.put("discount", filteredFlights.get(groupPosition).getJSONArray("discounts").getJSONObject(0));
                        arriveFlight.put("goStation", arriveStation);
                        arriveFlight.put("toStation", departStation);
                        arriveFlight.put("date", AppUtils.toUsDate(UiUtils.getTrimmedText(dateText)));
                        arriveFlight.put("time", UiUtils.getTrimmedText(dateText));
                        arriveFlight.put("bookTime", System.currentTimeMillis());
                        AppUtils.addToShoppingCart(SearchRoundTrip.this, arriveFlight);

                        JSONObject departFlight = new JSONObject(goItemJson);
                        departFlight.put("goStation", departStation);
                        departFlight.put("toStation", arriveStation);
                        departFlight.put("date", AppUtils.toUsDate(goTime));
                        departFlight.put("time", goTime);
                        departFlight.put("bookTime", bookTime);
                        AppUtils.addToShoppingCart(SearchRoundTrip.this, departFlight);

                        Intent intent = new Intent(SearchRoundTrip.this, ShoppingInfo.class);
                        intent.putExtra("isRoundTrip", isRoundTrip);
                        intent.putExtra("rate", exchangeRate);
                        startActivity(intent);
                        overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                // When "dterm" is the literal "--", the terminal in parentheses is left out; the
                // trailing spaces pad that line.
                if (!filteredFlights.get(groupPosition).getString("dterm").equals("--")) {
                    holder.departText.setText(filteredFlights.get(groupPosition).getString("depart") + " "
                            + filteredFlights.get(groupPosition).getString("cstar") + "(" + filteredFlights.get(groupPosition).getString("dterm")
                            + ")");
                } else {
                    holder.departText.setText(filteredFlights.get(groupPosition).getString("depart") + " "
                            + filteredFlights.get(groupPosition).getString("cstar") + "    ");
                }

                // Same rule for the arrival terminal "aterm", without padding.
                if (!filteredFlights.get(groupPosition).getString("aterm").equals("--")) {
                    holder.arriveText.setText(filteredFlights.get(groupPosition).getString("arrival") + " "
                            + filteredFlights.get(groupPosition).getString("cdest") + "(" + filteredFlights.get(groupPosition).getString("aterm")
                            + ")");
                } else {
                    holder.arriveText.setText(filteredFlights.get(groupPosition).getString("arrival") + " "
                            + filteredFlights.get(groupPosition).getString("cdest"));
                }

                // Load logo image
                imageLoader.load("https://data.flightfinder.example/images/china-flights/inc/"
                        + filteredFlights.get(groupPosition).getString("airlinecode") + ".gif")
                        .into(holder.logoImage);
                // The airline code of the flight now bound is kept on the holder.
                holder.airlineCode = filteredFlights.get(groupPosition).getString("airlinecode");

                holder.airCodeText.setText(filteredFlights.get(groupPosition).getString("aircode"));

                // Same CNY-to-US$ conversion as the fare rows, applied to the flight's lowest
                // price.
                holder.priceText.setText("CNY" + filteredFlights.get(groupPosition).getString("lowestPrice") + "(US$"
                        + String.valueOf((int) Math.round(filteredFlights.get(groupPosition).getInt("lowestPrice") / exchangeRate.doubleValue())) + ")");
                JSONArray array = filteredFlights.get(groupPosition).getJSONArray("discounts");
                int index = 0;

                // The group row always describes the first discount entry.
                JSONObject discount = array.getJSONObject(index);
                int percent = 100 - Integer.parseInt(discount.getString("discount").replace("%", ""));

                if (percent > 0) {// There is discount information
                    holder.classText.setText((discount.getString("class") + " "
                            + (100 - Integer.parseInt(discount.getString("discount").replace("%", "")))) + "% off");
                } else {
                    holder.classText.setText(discount.getString("class"));
                }

                // Arrow points up while the group is open and down while it is closed.
                if (isExpanded) {
                    holder.arrowImage.setImageDrawable(UiUtils.getDrawable2(R.mipmap.icon_arrow_up));
                }else {
                    holder.arrowImage.setImageDrawable(UiUtils.getDrawable2(R.mipmap.icon_arrow_down));
                }

            } catch (Exception e) {
                // Any failure while binding is printed, and the row is still returned.
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Cached views of a flight row, kept in the row's tag so reuse skips the findViewById lookups.
     */
    private class ResultViewHolder {
        private TextView departText;
        private TextView arriveText;
        private TextView priceText;
        private TextView classText;
        private TextView airCodeText;
        private TextView selectButton;
        private ImageView logoImage;
        private ImageView arrowImage;
        private String airlineCode;
    }

    /**
     * Cached views of a fare row.
     */
    private class CabinViewHolder {
        private TextView cabinText;
        private TextView discountText;

    }

    /**
     * Counts the checked options of the tab in front and ticks that tab's "All" box exactly when
     * the count is zero. Example: tick two departure slots, so the count is 2 and "All" is
     * cleared; untick both, so the count is 0 and "All" is ticked again.
     */
    private class FilterCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // departureTabShown and filterDeparture are set together everywhere in this class, so
            // either one alone would give the same result.
            if (filterDeparture && departureTabShown) {

                if (isChecked) {
                    departureCount++;
                } else {
                    departureCount--;
                }

                if (departureCount == 0) {
                    departureAllBox.setChecked(true);
                } else {
                    departureAllBox.setChecked(false);
                }
            }

            if (filterClass) {

                if (isChecked) {
                    classCount++;
                } else {
                    classCount--;
                }

                if (classCount == 0) {
                    classAllBox.setChecked(true);
                } else {
                    classAllBox.setChecked(false);
                }
            }

            if (filterAirlines) {

                if (isChecked) {
                    airlineCount++;
                } else {
                    airlineCount--;
                }

                if (airlineCount == 0) {
                    airlinesAllBox.setChecked(true);
                } else {
                    airlinesAllBox.setChecked(false);
                }
            }
        }
    }

    /**
     * Adds the flight when this cabin's class is chosen and the departure falls in a chosen slot;
     * it sets skipClassFilter so applyFilters moves on to the next flight.
     */
    private void addByDepartureAndClass(int index, String depTime, String cabin) {
        for (int s = 0; s < selectedClasses.size(); s++) {
            if (cabin.equals(selectedClasses.get(s))) {
                for (int t = 0; t < selectedDepartures.size(); t++) {
                    String selectedTime = selectedDepartures.get(t);
                    // "08:00-12:00" gives start "08:00" from characters 0–5 and end "12:00" from
                    // character 6 on.
                    String startTime = selectedTime.substring(0, 5);
                    String endTime = selectedTime.substring(6);

                    // Slot bounds are compared as "HH:mm" strings. This only orders correctly
                    // because both sides are zero-padded 24-hour times. A slot holds its start but
                    // not its end, so a flight leaving at exactly 08:00 is in "08:00-12:00" only.
                    if (depTime.compareTo(startTime) >= 0 && depTime.compareTo(endTime) < 0) {
                        filteredFlights.add(allFlights.get(index));
                        skipClassFilter = true;
                    }
                }
            }
        }
    }

    /**
     * Adds the flight when its airline code is among the chosen codes; the caller breaks right
     * after, so no flag is needed.
     */
    private void addByAirline(int index, String airlineCode) {
        for (int r = 0; r < selectedAirlines.size(); r++) {
            if (airlineCode.equals(selectedAirlines.get(r))) {
                filteredFlights.add(allFlights.get(index));
            }
        }
    }

    /**
     * Adds the flight when this cabin's class is chosen and flags it, so later cabins of the same
     * flight are skipped.
     */
    private void addByClass(int index, String cabin) {
        for (int s = 0; s < selectedClasses.size(); s++) {
            if (cabin.equals(selectedClasses.get(s))) {
                filteredFlights.add(allFlights.get(index));
                skipClassFilter = true;
            }
        }
    }

    /**
     * Example: depTime "09:30" against slot "08:00-12:00" is not below "08:00" and is below
     * "12:00", so the flight is added. The slots do not overlap, so at most one slot matches.
     */
    private void addByDeparture(int index, String depTime) {
        for (int t = 0; t < selectedDepartures.size(); t++) {
            String selectedTime = selectedDepartures.get(t);
            String startTime = selectedTime.substring(0, 5);
            String endTime = selectedTime.substring(6);

            if (depTime.compareTo(startTime) >= 0 && depTime.compareTo(endTime) < 0) {
                filteredFlights.add(allFlights.get(index));
            }
        }
    }

    /**
     * Needs both a chosen airline and a chosen class on this cabin; flags the match so the caller
     * stops scanning cabins.
     */
    private void addByAirlineAndClass(int index, String airlineCode, String cabin) {
        for (int r = 0; r < selectedAirlines.size(); r++) {
            if (airlineCode.equals(selectedAirlines.get(r))) {
                for (int s = 0; s < selectedClasses.size(); s++) {
                    if (cabin.equals(selectedClasses.get(s))) {
                        filteredFlights.add(allFlights.get(index));
                        skipClassFilter = true;
                    }
                }
            }
        }
    }

    /**
     * Needs a chosen airline and a departure inside a chosen slot; the cabin plays no part.
     */
    private void addByAirlineAndDeparture(int index, String depTime, String airlineCode) {
        for (int r = 0; r < selectedAirlines.size(); r++) {
            if (airlineCode.equals(selectedAirlines.get(r))) {
                for (int t = 0; t < selectedDepartures.size(); t++) {
                    String selectedTime = selectedDepartures.get(t);
                    String startTime = selectedTime.substring(0, 5);
                    String endTime = selectedTime.substring(6);

                    if (depTime.compareTo(startTime) >= 0 && depTime.compareTo(endTime) < 0) {
                        filteredFlights.add(allFlights.get(index));
                    }
                }
            }
        }
    }

    /**
     * Needs a chosen airline, a chosen class on this cabin and a departure inside a chosen slot;
     * the three loops nest so every combination of the three lists is tried.
     */
    private void addByAllFilters(int index, String depTime, String airlineCode, String cabin) {
        for (int r = 0; r < selectedAirlines.size(); r++) {
            if (airlineCode.equals(selectedAirlines.get(r))) {
                for (int s = 0; s < selectedClasses.size(); s++) {
                    if (cabin.equals(selectedClasses.get(s))) {
                        for (int t = 0; t < selectedDepartures.size(); t++) {
                            String selectedTime = selectedDepartures.get(t);
                            String startTime = selectedTime.substring(0, 5);
                            String endTime = selectedTime.substring(6);

                            if (depTime.compareTo(startTime) >= 0 && depTime.compareTo(endTime) < 0) {
                                filteredFlights.add(allFlights.get(index));
                                skipClassFilter = true;
                            }
                        }
                    }
                }
            }
        }
    }
}
