/*
 * Drives the SearchResult screen under Robolectric against the answers Stand serves, and checks
 * what the screen lists, filters, sorts, stores and starts. Each test builds a search Intent with
 * search and starts the activity through started, which waits in loaded until the loading view is
 * gone. It then reads the list back through row and rows. The filter helpers click through the
 * popup in the order the screen needs: open it, pick a tab, tick boxes, then Done or Cancel.
 * SearchRoundTripTest reuses these static helpers, and the failure steps change the stub.server
 * system property and call Stand.startServer again in finally.
 */
package com.dalnevio.chinaflights;

import static java.time.DayOfWeek.MONDAY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalnevio.chinaflights.activity.SearchResult;
import com.dalnevio.chinaflights.activity.SearchRoundTrip;
import com.dalnevio.chinaflights.activity.ShoppingInfo;
import com.dalnevio.chinaflights.util.AppUtils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Flights of the timetable, Beijing to Shanghai on a Monday 35+ days ahead (economy at 60%). */
@RunWith(RobolectricTestRunner.class)
public class SearchResultTest {

    /**
     * Flight numbers in the order the server answers for the Monday route; the sort test expects
     * this order back after the second order option, and the day-arrow test expects it again after
     * returning to Monday.
     */
    static final List<String> MONDAY_FLIGHTS =
            asList("CA1501", "MU5102", "CA1555", "HU7603", "CA1519", "MU5138");

    @Before
    public void setUp() throws Exception {
        // Runs before each test and again in each finally that pointed stub.server at a failing
        // address; after it, loads succeed again, as failedDayChangesKeepTheDayAndTheArrows
        // asserts.
        Stand.startServer();
    }

    /**
     * Adds days, then moves forward to the given weekday unless already on it, so the result is
     * days to days+6 ahead; e.g. if today is a Wednesday, now+35 is a Wednesday and ahead(35,
     * MONDAY) gives the Monday 40 days ahead.
     */
    static LocalDate ahead(int days, DayOfWeek weekday) {
        return LocalDate.now().plusDays(days).with(TemporalAdjusters.nextOrSame(weekday));
    }

    /** As SearchFragment writes a date, e.g. "January 05, 2027, Tue". */
    static String label(LocalDate day) {
        // Both AppUtils parts get the ISO yyyy-MM-dd text of the date. The screens show this form
        // until an arrow moves the day, so it is what the tests expect for the first day and for a
        // day that failed to change.
        return AppUtils.toLongDate(day.toString()) + AppUtils.weekdaySuffix(day.toString());
    }

    /** As the day arrows write a date, e.g. "Jan 06, 2027, Wednesday". */
    static String arrowLabel(LocalDate day) {
        // Locale.US fixes English month and weekday names whatever the machine's locale. After an
        // arrow click the date view holds this form instead of label's, so comparing with one or
        // the other also tells whether the day really changed.
        return day.format(DateTimeFormatter.ofPattern("MMM dd, yyyy, EEEE", Locale.US));
    }

    static String usDate(LocalDate day) {
        // Month first, dash-separated, four-digit year: the form the cart item stores under date,
        // while its time field holds label's form.
        return day.format(DateTimeFormatter.ofPattern("MM-dd-yyyy"));
    }

    /**
     * Builds the Intent the search form would send; a null back date becomes an empty date_return,
     * which is how the one-way tests start.
     */
    static Intent search(String go, String to, LocalDate from, LocalDate back, boolean roundTrip) {
        return new Intent(RuntimeEnvironment.getApplication(), SearchResult.class)
                .putExtra("goStation", go).putExtra("toStation", to)
                .putExtra("date_from", label(from))
                .putExtra("date_return", back == null ? "" : label(back))
                .putExtra("isRoundTrip", roundTrip);
    }

    static <T extends Activity> T started(Class<T> type, Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible; the day's answer
        // is awaited only after that.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Callers read counts and rows only after this wait, once the day's answer is shown.
        loaded(activity);
        return activity;
    }

    /** Waits until the day's answer is shown and the loading view is hidden. */
    static void loaded(Activity a) throws Exception {
        // A failed load also has to hide the loading view for this to return; the failure tests
        // call it after clicks that fail.
        Stand.waitUntil(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    static String text(View root, int id) {
        // Casts to TextView, so the id must name a TextView or subclass inside root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches from the decor view so views anywhere in the window can be read.
        return text(a.getWindow().getDecorView(), id);
    }

    static View row(Activity a, int group) {
        ExpandableListView list = a.findViewById(R.id.list_flight);
        // Asks the adapter for a fresh group view with no view to reuse, so the result does not
        // depend on which rows are on screen; the tests click tv_select inside it to pick that
        // row's fare.
        return list.getExpandableListAdapter().getGroupView(group, false, null, list);
    }

    /** The flight numbers of the group rows, top to bottom. */
    static List<String> rows(Activity a) {
        ExpandableListView list = a.findViewById(R.id.list_flight);
        List<String> codes = new ArrayList<>();
        // Counts groups from the adapter, so rows removed by a filter are absent and a day with no
        // flights gives an empty list.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            codes.add(text(row(a, g), R.id.tv_aircode));
        }
        return codes;
    }

    /** Opens the filter popup, goes to a tab and ticks the box whose text starts with item. */
    static CheckBox tick(Activity a, int tab, int column, String item) {
        // Opens the filter popup; its views, such as the Done button, are found only while it is
        // open, as the cancel test shows by finding null afterwards.
        a.findViewById(R.id.rl_search_result_time).performClick();
        return tickToo(a, tab, column, item);
    }

    /** In the open filter popup, goes to a tab and ticks the box whose text starts with item. */
    static CheckBox tickToo(Activity a, int tab, int column, String item) {
        // Clicks the tab first so the boxes of that tab are the ones shown.
        a.findViewById(tab).performClick();
        ViewGroup boxes = a.findViewById(column);
        // Starts at 1 because child 0 is the all box, which the filter test shows checked when no
        // other class is ticked. A prefix match lets callers pass 08:00-12:00 or (MU) instead of
        // the full box text.
        for (int i = 1; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (box.getText().toString().startsWith(item)) {
                box.performClick();
                return box;
            }
        }
        // Fails the test when no box text starts with item, rather than applying the filter with
        // nothing ticked.
        throw new AssertionError("no box " + item);
    }

    static void filter(Activity a, int tab, int column, String item) {
        tick(a, tab, column, item);
        // Done applies the ticked boxes; Cancel, as the filter test shows, leaves the list as it
        // was.
        a.findViewById(R.id.tv_search_result_done).performClick();
    }

    /** Ticks the classes First and Business, then the items given as tab, column, item. */
    static List<String> withFirstAndBusiness(Activity a, Object... more) {
        tick(a, R.id.right_class, R.id.right_linear_layout_class, "First Class");
        tickToo(a, R.id.right_class, R.id.right_linear_layout_class, "Business Class");
        // more must hold whole triples of tab id, column id and item text.
        for (int i = 0; i < more.length; i += 3) {
            tickToo(a, (Integer) more[i], (Integer) more[i + 1], (String) more[i + 2]);
        }
        // All ticks land in one opening of the popup, so after Done a flight must match every
        // ticked group; within the class group either class is enough.
        a.findViewById(R.id.tv_search_result_done).performClick();
        return rows(a);
    }

    /** A day with no flights lists none, shows no lowest price and keeps the day arrows. */
    static void emptyDayKeepsTheArrows(Activity a, LocalDate day) throws Exception {
        // Results:0 and an empty lowest price are what the screen shows when the served answer
        // holds no flights for the route.
        assertEquals("Results:0", text(a, R.id.tv_result));
        assertEquals("", text(a, R.id.tv_lowest_price));
        assertEquals(asList(), rows(a));
        // The right arrow still loads the next day, and the date switches to arrowLabel's form,
        // which proves the click moved the day.
        a.findViewById(R.id.iv_search_result_right).performClick();
        loaded(a);
        assertEquals(arrowLabel(day.plusDays(1)), text(a, R.id.tv_search_date));
    }

    /** A day change that fails, or whose answer does not parse, keeps the day shown and the arrows. */
    static void failedDayChangesKeepTheDayAndTheArrows(Activity a, LocalDate day) throws Exception {
        // Saved so the list can be compared after the two failed changes.
        List<String> flights = rows(a);
        // Clears earlier toasts so the count below covers only the two failing clicks.
        ShadowToast.reset();
        try {
            // Port 1 on the loopback address, where the tests expect the load to fail.
            System.setProperty("stub.server", "http://127.0.0.1:1");
            a.findViewById(R.id.iv_search_result_right).performClick();
            loaded(a);
            // The second click runs after Stand.answerEmptyObjects; the asserts below expect it to
            // fail with the same toast as the first.
            Stand.answerEmptyObjects();
            a.findViewById(R.id.iv_search_result_right).performClick();
            loaded(a);
        } finally {
            // In finally so a throw inside the try still brings the loads back for the steps and
            // tests that follow.
            Stand.startServer();
        }
        // One toast per failed click, both with the same text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("The loading is failed,please try again!", ShadowToast.getTextOfLatestToast());
        // The date keeps label's form, so neither failed click moved the day.
        assertEquals(label(day), text(a, R.id.tv_search_date));
        assertEquals(flights, rows(a));
        // A failed day change leaves the screen open, unlike the failed first load in
        // failedFirstLoadToastsAndCloses.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.iv_search_result_right).performClick();
        loaded(a);
        assertEquals(arrowLabel(day.plusDays(1)), text(a, R.id.tv_search_date));
    }

    private static SearchResult monday() throws Exception {
        // Same search as the one-way test: Beijing to Shanghai, one way, on the Monday that
        // ahead(35, MONDAY) gives.
        return started(SearchResult.class, search("Beijing", "Shanghai", ahead(35, MONDAY), null, false));
    }

    @Test
    public void oneWayShowsTheDayAndPutsTheFareInTheCart() throws Exception {
        LocalDate day = ahead(35, MONDAY);
        SearchResult a = started(SearchResult.class, search("Beijing", "Shanghai", day, null, false));

        assertEquals("Results:6", text(a, R.id.tv_result));
        assertEquals(MONDAY_FLIGHTS, rows(a));
        assertEquals("From US$91", text(a, R.id.tv_lowest_price)); // MU5138 CNY588 / 6.45
        // Every US$ figure is a CNY price divided by this stored rate: 744/6.45 is about 115.3,
        // shown as US$115 in the first row.
        assertEquals("6.45", Stand.config().getString("mRate", null));
        View first = row(a, 0);
        assertEquals("06:30 Capital(T3)", text(first, R.id.tv_time1));
        assertEquals("CNY744(US$115)", text(first, R.id.tv_search_form));
        assertEquals("Economy Class 40% off", text(first, R.id.tv_search_to));

        // On a one-way search, selecting a fare writes the cart item and goes straight to
        // ShoppingInfo.
        first.findViewById(R.id.tv_select).performClick();
        JSONArray cart = new JSONArray(Stand.config().getString("shoppingCart", "[]"));
        assertEquals(1, cart.length());
        JSONObject item = cart.getJSONObject(0);
        assertEquals("CA1501", item.getString("aircode"));
        // The item keeps only the chosen fare under discount, not the row's fare list under
        // discounts.
        assertFalse(item.has("discounts"));
        assertEquals("744", item.getJSONObject("discount").getString("price"));
        assertEquals(usDate(day), item.getString("date"));
        assertEquals(label(day), item.getString("time"));
        assertEquals("Beijing", item.getString("goStation"));
        assertEquals("Shanghai", item.getString("toStation"));
        // bookTime comes from the clock, so it is only checked to be set.
        assertTrue(item.getLong("bookTime") > 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShoppingInfo.class.getName(), next.getComponent().getClassName());
        // Default true, so the assert also fails when the extra is missing.
        assertFalse(next.getBooleanExtra("isRoundTrip", true));
        // Delta 0 demands exactly the rate stored in config.
        assertEquals(6.45, next.getDoubleExtra("rate", 0), 0);
    }

    @Test
    public void roundTripFareRowOpensTheReturnSearch() throws Exception {
        LocalDate out = ahead(35, MONDAY);
        LocalDate back = out.plusDays(8);
        SearchResult a = started(SearchResult.class, search("Beijing", "Shanghai", out, back, true));
        // A round-trip search titles this screen as the outbound leg, Departing.
        assertEquals("Beijing — Shanghai\n(Departing)", text(a, R.id.tv_title_content));

        ExpandableListView list = a.findViewById(R.id.list_flight);
        list.performItemClick(null, 0, 0); // opens CA1501's other fares
        // After the expansion, flat position 1 is the first child of group 0, which
        // getChildView(0, 0) draws: Business at CNY3720, and 3720/6.45 is about 576.7, shown as
        // US$577, so the figure is rounded rather than cut.
        View child = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("CNY3720(US$577)", text(child, R.id.tv_cabin));
        assertEquals("Business Class", text(child, R.id.tv_discount));
        // Clicking that child picks the Business fare and, since the search is round trip, starts
        // the return search instead of ShoppingInfo.
        list.performItemClick(null, 1, 0);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchRoundTrip.class.getName(), next.getComponent().getClassName());
        JSONObject go = new JSONObject(next.getStringExtra("goItemObj"));
        assertEquals("CA1501", go.getString("aircode"));
        assertFalse(go.has("discounts"));
        assertEquals("Business Class", go.getJSONObject("discount").getString("class"));
        assertEquals(label(out), next.getStringExtra("goTime"));
        // date_return is passed on in label's form; goTime carries the outbound day.
        assertEquals(label(back), next.getStringExtra("date_return"));
        assertEquals(6.45, next.getDoubleExtra("rate", 0), 0);
        assertTrue(next.getLongExtra("bookTime", 0) > 0);
    }

    @Test
    public void filterKeepsTheFlightsOfTheTickedSlotClassAndAirline() throws Exception {
        SearchResult a = monday();
        // MU5102 leaves at 08:00, the start of the slot
        filter(a, R.id.right_departure, R.id.right_linear_layout_departure, "08:00-12:00");
        // Only the two flights leaving in the slot remain, in server order.
        assertEquals("Results:2", text(a, R.id.tv_result));
        assertEquals(asList("MU5102", "CA1555"), rows(a));

        // First Class is the last fare of CA1501 and CA1519, the first of CA1555
        CheckBox first = tick(a, R.id.right_class, R.id.right_linear_layout_class, "First Class");
        // Child 0 of the class column is the all box that tickToo skips.
        CheckBox all = (CheckBox) ((ViewGroup) a.findViewById(R.id.right_linear_layout_class)).getChildAt(0);
        assertFalse(all.isChecked());
        // Unticking the only ticked class checks all again, so ticking nothing means every class.
        first.performClick();
        assertTrue(all.isChecked());
        // Ticks First again, leaving it the only choice when Done is pressed.
        first.performClick();
        a.findViewById(R.id.tv_search_result_done).performClick();
        // No slot filter is left from the earlier Done; each Done acts only on what was ticked in
        // that opening.
        assertEquals("Results:3", text(a, R.id.tv_result));
        assertEquals(asList("CA1501", "CA1555", "CA1519"), rows(a));

        tick(a, R.id.right_airlines, R.id.right_linear_layout_airlines, "(MU)");
        // Cancel closes the popup without applying MU; the null lookup shows its Done button is
        // gone with it.
        a.findViewById(R.id.tv_search_result_cancel).performClick();
        assertNull(a.findViewById(R.id.tv_search_result_done));
        assertEquals(asList("CA1501", "CA1555", "CA1519"), rows(a));

        // Ticking MU in a new opening applies it alone, without the earlier First Class choice.
        filter(a, R.id.right_airlines, R.id.right_linear_layout_airlines, "(MU)");
        assertEquals("Results:2", text(a, R.id.tv_result));
        assertEquals(asList("MU5102", "MU5138"), rows(a));
    }

    @Test
    public void combinedFiltersListEachMatchingFlightOnce() throws Exception {
        SearchResult a = monday();
        // CA1555 sells First and Business, CA1501 all three classes with Business as its second fare
        assertEquals(asList("MU5102", "CA1555"), withFirstAndBusiness(a,
                R.id.right_departure, R.id.right_linear_layout_departure, "08:00-12:00"));
        // A new opening with CA instead of the slot; the slot from the call above no longer
        // applies.
        assertEquals(asList("CA1501", "CA1555", "CA1519"), withFirstAndBusiness(a,
                R.id.right_airlines, R.id.right_linear_layout_airlines, "(CA)"));
        // Business, CA and the 00:00-08:00 slot together in one opening; only CA1501, leaving at
        // 06:30, meets all three.
        tick(a, R.id.right_class, R.id.right_linear_layout_class, "Business Class");
        tickToo(a, R.id.right_airlines, R.id.right_linear_layout_airlines, "(CA)");
        tickToo(a, R.id.right_departure, R.id.right_linear_layout_departure, "00:00-08:00");
        a.findViewById(R.id.tv_search_result_done).performClick();
        assertEquals(asList("CA1501"), rows(a));
    }

    @Test
    public void backClosesThePopupThenTheScreenAndOtherKeysPass() throws Exception {
        SearchResult a = monday();
        // Opens the order popup, which back must close before it closes the screen.
        a.findViewById(R.id.rl_search_result_orderby).performClick();
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Keys other than back return false so they pass on, and the screen stays open.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
        assertFalse(a.isFinishing());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back is consumed to close the popup; its option views go with it.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(a.findViewById(R.id.tv_search_result_arrivalTime));
        assertFalse(a.isFinishing());
        // With no popup open, back finishes the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void orderSortsByLowestPriceAndRestoresTheServerOrder() throws Exception {
        SearchResult a = monday();
        a.findViewById(R.id.rl_search_result_orderby).performClick();
        // This option sorts by each flight's lowest fare, MU5138 at CNY588 first, and closes the
        // popup.
        a.findViewById(R.id.tv_search_result_arrivalTime).performClick();
        assertEquals(asList("MU5138", "HU7603", "MU5102", "CA1501", "CA1519", "CA1555"), rows(a));
        assertNull(a.findViewById(R.id.tv_search_result_arrivalTime));

        a.findViewById(R.id.rl_search_result_orderby).performClick();
        // The other option puts back the server order.
        a.findViewById(R.id.tv_search_result_departureTime).performClick();
        assertEquals(MONDAY_FLIGHTS, rows(a));
    }

    @Test
    public void dayArrowsMoveTheDateAndReloadButNotBeforeTomorrow() throws Exception {
        LocalDate day = ahead(35, MONDAY);
        SearchResult a = started(SearchResult.class, search("Beijing", "Shanghai", day, null, false));
        a.findViewById(R.id.iv_search_result_right).performClick();
        loaded(a);
        assertEquals(arrowLabel(day.plusDays(1)), text(a, R.id.tv_search_date));
        assertEquals("Results:5", text(a, R.id.tv_result)); // CA1555 flies Mon, Wed, Fri
        // Left returns to Monday and lists its six flights again, with the date in arrowLabel's
        // form.
        a.findViewById(R.id.iv_search_result_left).performClick();
        loaded(a);
        assertEquals(arrowLabel(day), text(a, R.id.tv_search_date));
        assertEquals(MONDAY_FLIGHTS, rows(a));

        LocalDate tomorrow = LocalDate.now().plusDays(1);
        SearchResult b = started(SearchResult.class, search("Beijing", "Shanghai", tomorrow, null, false));
        // Tomorrow is the earliest day allowed, so left is refused with a toast and the first
        // label stays.
        b.findViewById(R.id.iv_search_result_left).performClick();
        assertEquals("Sorry, date error.", ShadowToast.getTextOfLatestToast());
        assertEquals(label(tomorrow), text(b, R.id.tv_search_date));
    }

    @Test
    public void emptyDayAndFailedDayChangesKeepTheArrows() throws Exception {
        LocalDate day = ahead(35, MONDAY);
        // The served answer for Chongqing to Qingdao holds no flights, which is what
        // emptyDayKeepsTheArrows needs.
        emptyDayKeepsTheArrows(started(SearchResult.class, search("Chongqing", "Qingdao", day, null, false)), day);
        // A fresh Monday search, so the failure steps start from six listed flights.
        failedDayChangesKeepTheDayAndTheArrows(monday(), day);
    }

    @Test
    public void failedFirstLoadToastsAndCloses() throws Exception {
        // Set before the activity starts so the very first load fails.
        System.setProperty("stub.server", "http://127.0.0.1:1");
        try {
            SearchResult a = monday();
            assertEquals("The loading is failed,please try again!", ShadowToast.getTextOfLatestToast());
            // A failed first load finishes the screen, unlike a failed day change.
            assertTrue(a.isFinishing());
        } finally {
            Stand.startServer();
        }
    }

    @Test
    public void ratePromptShowsOnceFromTheThirdStart() throws Exception {
        // number is stored as a string; at 2 the screen shows no rate prompt.
        Stand.config().edit().putString("number", "2").commit();
        monday();
        assertNull(ShadowAlertDialog.getLatestDialog());

        // At 3 the prompt appears and the screen sets open to true.
        Stand.config().edit().putString("number", "3").commit();
        monday();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.tv_rate_it_new) != null); // layout alert_remind
        assertEquals("true", Stand.config().getString("open", null));
        dialog.dismiss();

        // With open already true, a further start shows no new dialog, so the dialogs shown in
        // this test stay at one.
        monday();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
