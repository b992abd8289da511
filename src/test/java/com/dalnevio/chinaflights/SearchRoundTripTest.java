/*
 * Drives the SearchRoundTrip screen, which lists the return leg. It first runs the outbound
 * round-trip search on SearchResult, then feeds the Intent that screen starts into started.
 * Helpers come from SearchResultTest, so filters, day arrows and failure handling are checked with
 * the same clicks as there. Booking a return fare is checked through the cart stored in config,
 * which by then holds both legs.
 */
package com.dalnevio.chinaflights;

import static com.dalnevio.chinaflights.SearchResultTest.ahead;
import static com.dalnevio.chinaflights.SearchResultTest.arrowLabel;
import static com.dalnevio.chinaflights.SearchResultTest.emptyDayKeepsTheArrows;
import static com.dalnevio.chinaflights.SearchResultTest.failedDayChangesKeepTheDayAndTheArrows;
import static com.dalnevio.chinaflights.SearchResultTest.filter;
import static com.dalnevio.chinaflights.SearchResultTest.label;
import static com.dalnevio.chinaflights.SearchResultTest.loaded;
import static com.dalnevio.chinaflights.SearchResultTest.row;
import static com.dalnevio.chinaflights.SearchResultTest.rows;
import static com.dalnevio.chinaflights.SearchResultTest.search;
import static com.dalnevio.chinaflights.SearchResultTest.started;
import static com.dalnevio.chinaflights.SearchResultTest.text;
import static com.dalnevio.chinaflights.SearchResultTest.usDate;
import static com.dalnevio.chinaflights.SearchResultTest.withFirstAndBusiness;
import static java.time.DayOfWeek.MONDAY;
import static java.time.DayOfWeek.SUNDAY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.dalnevio.chinaflights.activity.SearchResult;
import com.dalnevio.chinaflights.activity.SearchRoundTrip;
import com.dalnevio.chinaflights.activity.ShoppingInfo;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchRoundTripTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test, as in SearchResultTest.
        Stand.startServer();
    }

    /** Picks the first outbound flight on SearchResult and opens the return search it starts. */
    private static SearchRoundTrip returnLeg(String go, String to, LocalDate out, LocalDate back)
            throws Exception {
        // isRoundTrip true makes selecting a fare start SearchRoundTrip instead of ShoppingInfo.
        SearchResult outbound = started(SearchResult.class, search(go, to, out, back, true));
        row(outbound, 0).findViewById(R.id.tv_select).performClick();
        // The started Intent carries goItemObj, goTime, date_return and rate into the return
        // screen, and started waits for that screen's own load.
        return started(SearchRoundTrip.class, shadowOf(outbound).getNextStartedActivity());
    }

    private static String leg(JSONObject item) throws Exception {
        // One line per cart item: flight, route, month-day-year date and fare class, so a whole
        // leg is compared in one assert.
        return item.getString("aircode") + " " + item.getString("goStation") + "-"
                + item.getString("toStation") + " " + item.getString("date") + " "
                + item.getJSONObject("discount").getString("class");
    }

    @Test
    public void fareBooksBothLegsAndOpensShoppingInfo() throws Exception {
        LocalDate out = ahead(35, MONDAY);
        LocalDate back = out.plusDays(8);
        SearchRoundTrip a = returnLeg("Beijing", "Shanghai", out, back);
        // The stations are swapped and the title says Returning.
        assertEquals("Shanghai — Beijing\n(Returning)", text(a, R.id.tv_title_content));
        // The return day shows in label's form, as passed on in date_return.
        assertEquals(label(back), text(a, R.id.tv_search_date));
        assertEquals("Results:6", text(a, R.id.tv_result)); // Tuesday, Shanghai to Beijing
        // Keys other than back are not handled and leave the screen open.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(a.isFinishing());

        row(a, 0).findViewById(R.id.tv_select).performClick();
        JSONArray cart = new JSONArray(Stand.config().getString("shoppingCart", "[]"));
        // Two items after one pick: the return leg picked here plus the outbound leg carried in
        // goItemObj.
        assertEquals(2, cart.length());
        // Return leg first, outbound second, both Economy as the first fares of their first rows.
        assertEquals("MU5101 Shanghai-Beijing " + usDate(back) + " Economy Class", leg(cart.getJSONObject(0)));
        assertEquals("CA1501 Beijing-Shanghai " + usDate(out) + " Economy Class", leg(cart.getJSONObject(1)));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShoppingInfo.class.getName(), next.getComponent().getClassName());
        // Default false, so the assert needs the extra set to true.
        assertTrue(next.getBooleanExtra("isRoundTrip", false));
    }

    @Test
    public void filterKeepsEveryFlightOfTheClassAndOfTheAirline() throws Exception {
        LocalDate out = ahead(35, MONDAY);
        SearchRoundTrip a = returnLeg("Beijing", "Shanghai", out, out.plusDays(8));
        // CA1502 and MU5137 sell all three classes: Business is not their first fare
        filter(a, R.id.right_class, R.id.right_linear_layout_class, "Business Class");
        // Business anywhere in a flight's fares keeps it, so five of the six rows stay.
        assertEquals("Results:5", text(a, R.id.tv_result));
        assertEquals(asList("MU5101", "CA1502", "CA1556", "MU5137", "CA1520"), rows(a));

        // A new opening with CA alone drops the class filter and keeps the three CA flights.
        filter(a, R.id.right_airlines, R.id.right_linear_layout_airlines, "(CA)");
        assertEquals(asList("CA1502", "CA1556", "CA1520"), rows(a));
    }

    @Test
    public void slotAndClassFiltersKeepEachFlightOnce() throws Exception {
        LocalDate out = ahead(35, MONDAY);
        SearchRoundTrip a = returnLeg("Beijing", "Shanghai", out, out.plusDays(8));
        // CA1556 leaves at 12:00, the start of the slot, and sells First and Business
        filter(a, R.id.right_departure, R.id.right_linear_layout_departure, "12:00-16:00");
        // The slot keeps the flight leaving at its start time.
        assertEquals(asList("CA1556", "HU7604"), rows(a));
        // Adding First and Business drops HU7604 and lists CA1556 once although it sells both.
        assertEquals(asList("CA1556"), withFirstAndBusiness(a,
                R.id.right_departure, R.id.right_linear_layout_departure, "12:00-16:00"));
        assertEquals(asList("CA1502", "CA1556", "CA1520"), withFirstAndBusiness(a,
                R.id.right_airlines, R.id.right_linear_layout_airlines, "(CA)"));
        // Airline, classes and slot ticked in one opening must all match.
        assertEquals(asList("CA1556"), withFirstAndBusiness(a,
                R.id.right_airlines, R.id.right_linear_layout_airlines, "(CA)",
                R.id.right_departure, R.id.right_linear_layout_departure, "12:00-16:00"));
    }

    @Test
    public void emptyDayAndFailedDayChangesKeepTheArrows() throws Exception {
        LocalDate back = ahead(35, MONDAY).plusDays(8);
        // Started directly, with no outbound pick, and only date_return sets the day.
        emptyDayKeepsTheArrows(started(SearchRoundTrip.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchRoundTrip.class)
                        .putExtra("goStation", "Qingdao").putExtra("toStation", "Chongqing")
                        .putExtra("date_return", label(back))), back);
        // A real return leg so the failure steps have rows to compare.
        failedDayChangesKeepTheDayAndTheArrows(returnLeg("Beijing", "Shanghai", ahead(35, MONDAY), back), back);
    }

    @Test
    public void nextDayShowsOnlyThatDaysLowestPrice() throws Exception {
        // Beijing to Guangzhou: CA1339 (CNY828) flies on weekends only, HU7805 (CNY936) daily
        LocalDate sunday = ahead(42, SUNDAY);
        // The Sunday falls 42 to 48 days ahead, always after the outbound Monday, which falls 35
        // to 41 days ahead.
        SearchRoundTrip a = returnLeg("Guangzhou", "Beijing", ahead(35, MONDAY), sunday);
        // CA1339 flies on Sunday, so the lowest is 828/6.45, about 128.4, shown as US$128.
        assertEquals("From US$128", text(a, R.id.tv_lowest_price));

        a.findViewById(R.id.iv_search_result_right).performClick();
        loaded(a);
        assertEquals(arrowLabel(sunday.plusDays(1)), text(a, R.id.tv_search_date));
        assertEquals("Results:4", text(a, R.id.tv_result));
        // On Monday CA1339 is not listed and HU7805 is lowest: 936/6.45, about 145.1, gives
        // US$145, so Sunday's price is not kept.
        assertEquals("From US$145", text(a, R.id.tv_lowest_price));
    }
}
