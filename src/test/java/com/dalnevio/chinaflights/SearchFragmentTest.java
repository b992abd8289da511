/*
 * Drives the search form inside MainUi: picking stations through the picker screen, choosing dates
 * by tapping the calendar, the search checks, saving the form and the station history. start()
 * opens the activity and sets main, which every helper then uses, so it must be called first in
 * each test. Picker answers are passed back with receiveResult, and calendar taps are real touch
 * events on a fixed layout.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnevio.chinaflights.activity.MainUi;
import com.dalnevio.chinaflights.activity.SearchResult;
import com.dalnevio.chinaflights.activity.SearchSelectStation;
import com.dalnevio.chinaflights.activity.ShoppingInfo;
import com.dalnevio.chinaflights.fragment.page.SearchFragment;
import com.dalnevio.chinaflights.view.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private MainUi main;

    private ActivityController<MainUi> start() {
        ActivityController<MainUi> controller = Robolectric.buildActivity(MainUi.class).setup();
        main = controller.get();
        // Waits for the search fragment to be attached before its views are used.
        MainUiTest.content(main);
        return controller;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /** Opens the picker from a station field, taps a grid cell there and hands its answer back. */
    private void pickStation(int field, int cell) {
        click(field);
        // The picker is built from the very intent the form sent, so it sees the same extras.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SearchSelectStation picker = Robolectric.buildActivity(SearchSelectStation.class, request).setup().get();
        ((GridView) picker.findViewById(R.id.gv_search_selectstation)).performItemClick(null, cell, cell);
        // Passes the picker's result code and data back to main, which hands them on to the form's
        // onActivityResult.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Moves the calendar on to the day's month and taps the day's cell (a weekday row, then 7 columns). */
    private void tapDay(Calendar day) {
        CalendarView calendar = main.findViewById(R.id.calendar);
        // getYearAndmonth is compared with year-month text without a leading zero, and the right
        // arrow is clicked until the calendar shows the day's month.
        while (!calendar.getYearAndmonth().equals(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1))) {
            click(R.id.calendarRight);
        }
        // A fixed 700 by 700 layout makes each of the 7 columns 100 px wide. Taking rows as 100 px
        // high with the weekday header first, the coordinates below hit the centre of a cell.
        int exactly700 = View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY);
        calendar.measure(exactly700, exactly700);
        calendar.layout(0, 0, 700, 700);
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The column of the 1st comes from its weekday, Sunday being 0. For a month starting on
        // Wednesday, day 10 is cell 3 + 9 = 12: column 5 and date row 1, so it is tapped at x 550,
        // y 250.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
        float x = (cell % 7 + 0.5f) * 100, y = (cell / 7 + 1.5f) * 100;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, with no move between them, count as a tap.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Calendar daysAhead(Calendar from, int days) {
        Calendar day = (Calendar) from.clone();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    private static String format(String pattern, Calendar day) {
        return new SimpleDateFormat(pattern, Locale.US).format(day.getTime());
    }

    @Test
    public void roundTripSearchWithPickedStationsAndCalendarDates() {
        // Seeds the stations the picker grid lists. Cells 0 and 10 give Beijing and Xian, as the
        // asserts check.
        SearchSelectStationTest.storeStations();
        start();
        click(R.id.btn_round_trip);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_search_two).getVisibility());
        pickStation(R.id.tv_search_form, 0);
        pickStation(R.id.tv_search_to, 10);
        assertEquals("Beijing", text(R.id.tv_search_form));
        assertEquals("Xian", text(R.id.tv_search_to));
        // The swap arrow exchanges the two city names.
        click(R.id.iv_search_change);
        assertEquals("Xian", text(R.id.tv_search_form));
        assertEquals("Beijing", text(R.id.tv_search_to));

        Calendar today = Calendar.getInstance();
        click(R.id.tv_one);
        View calendar = main.findViewById(R.id.layout_calendar);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        click(R.id.calendarLeft); // stays on the current month
        assertEquals(format("MMMM  yyyy", today), text(R.id.calendarCenter));
        tapDay(today); // refused: the first day is tomorrow
        assertEquals("", text(R.id.tv_one));
        assertEquals(View.VISIBLE, calendar.getVisibility());
        tapDay(daysAhead(today, 1));
        // A date that is accepted fills tv_one as the full month name, day, year and short
        // weekday, and closes the calendar.
        assertEquals(format("MMMM dd, yyyy, EEE", daysAhead(today, 1)), text(R.id.tv_one));
        assertEquals(View.GONE, calendar.getVisibility());
        click(R.id.tv_one);

        // Thirty-five days ahead is always in a later month, so tapDay moves the calendar forward
        // first.
        Calendar go = daysAhead(today, 35);
        tapDay(go);
        assertEquals(format("MMMM  yyyy", go), text(R.id.calendarCenter));
        assertEquals(format("MMMM dd, yyyy, EEE", go), text(R.id.tv_one));
        assertEquals(View.GONE, calendar.getVisibility());
        click(R.id.calendarLeft);
        // Going back one month from the picked date is checked with the last day of the month
        // before: the date minus its own day of the month.
        assertEquals(format("MMMM  yyyy", daysAhead(go, -go.get(Calendar.DAY_OF_MONTH))), text(R.id.calendarCenter));
        click(R.id.tv_two);
        Calendar back = daysAhead(today, 42);
        tapDay(back);
        assertEquals(format("MMMM dd, yyyy, EEE", back), text(R.id.tv_two));

        // The search starts SearchResult with the swapped cities and both labels as they are
        // shown.
        click(R.id.bnt_search);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResult.class.getName(), search.getComponent().getClassName());
        assertEquals("Xian", search.getStringExtra("goStation"));
        assertEquals("Beijing", search.getStringExtra("toStation"));
        assertEquals(text(R.id.tv_one), search.getStringExtra("date_from"));
        assertEquals(text(R.id.tv_two), search.getStringExtra("date_return"));
        assertEquals(true, search.getBooleanExtra("isRoundTrip", false));
    }

    private void assertSearchToasts(String toast) {
        // Clears earlier toasts so that an old message cannot pass the check.
        ShadowToast.reset();
        click(R.id.bnt_search);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchToastsTheFirstMissingFieldThenTheSameCity() {
        start();
        TextView from = main.findViewById(R.id.tv_search_form), to = main.findViewById(R.id.tv_search_to);
        click(R.id.btn_round_trip);
        // With both cities empty one combined message is shown. After that, each missing field is
        // named in turn: departure, arrival, then the date.
        assertSearchToasts("Please select the Dep. & Arr. city.");
        to.setText("Beijing");
        assertSearchToasts("Please fill in the departure city.");
        // The swap is refused while a city is missing, and it shows the combined message.
        click(R.id.iv_search_change); // needs both cities
        assertEquals("Please select the Dep. & Arr. city.", ShadowToast.getTextOfLatestToast());
        from.setText("Xian");
        to.setText("");
        assertSearchToasts("Please fill in the arrival city.");
        to.setText("Xian");
        assertSearchToasts("Please fill in the date.");
        ((TextView) main.findViewById(R.id.tv_one)).setText("March 02, 2099, Mon");
        assertSearchToasts("Please fill in the date."); // the return date, in round trip
        // One way hides the return date, so the date checks pass and the same-city check is
        // reached.
        click(R.id.btn_one_way);
        assertEquals(View.GONE, main.findViewById(R.id.rl_search_two).getVisibility());
        assertSearchToasts("Dep. & Arr. city can not be the same.");
        // No search was started by any of the refused attempts.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void formIsRestoredAndSavedAndCartIconFollowsTheCart() {
        // Seeds a saved form and a cart with one item.
        Stand.config().edit().putString("form", "Xian").putString("to", "Guilin").putString("goKey", "XIY")
                .putString("toKey", "KWL").putString("shoppingCart", "[{\"price\":\"100\"}]").commit();
        ActivityController<MainUi> controller = start();
        assertEquals("Xian", text(R.id.tv_search_form));
        assertEquals("Guilin", text(R.id.tv_search_to));
        // The cart icon is shown while the stored cart is not empty, and it opens ShoppingInfo.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_go).getVisibility());
        click(R.id.iv_go);
        assertEquals(ShoppingInfo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        click(R.id.iv_search_change);
        Stand.config().edit().putString("shoppingCart", "[]").commit();
        // After pause and resume the swapped names and codes are in the store, and the now empty
        // cart hides the icon.
        controller.pause().resume();
        assertEquals("Guilin", Stand.config().getString("form", null));
        assertEquals("Xian", Stand.config().getString("to", null));
        assertEquals("KWL", Stand.config().getString("goKey", null));
        assertEquals("XIY", Stand.config().getString("toKey", null));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_go).getVisibility());
    }

    @Test
    public void historyKeepsThreeNewestFirstAndSkipsDuplicates() {
        start();
        // Cast so that the test can call onActivityResult directly and skip the picker screen.
        SearchFragment form = (SearchFragment) MainUiTest.content(main);
        String[][] picks = {{"Xian", "XIY"}, {"Guilin", "KWL"}, {"Kunming", "KMG"}, {"Guilin", "KWL"}, {"Xiamen", "XMN"}};
        for (String[] pick : picks) {
            form.onActivityResult(1, 1, new Intent().putExtra("station", pick[0]).putExtra("key", pick[1]));
        }
        // The picks in order give Xian; Guilin, Xian; Kunming, Guilin, Xian. The repeated Guilin
        // is skipped rather than moved to the front. Xiamen then pushes Xian out, leaving Xiamen,
        // Kunming, Guilin.
        assertEquals("Xiamen(XMN)", Stand.config().getString("searchHistory", null));
        assertEquals("Kunming(KMG)", Stand.config().getString("searchHistory1", null));
        assertEquals("Guilin(KWL)", Stand.config().getString("searchHistory2", null));
    }
}
