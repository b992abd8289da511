/*
 * Checks how SearchSelectStation hands a chosen station back to its caller. The grid, a history
 * row or either kind of back finishes the activity with a result code, and a pick also returns the
 * station name and its code. The codes come from the flightsStation preferences, which
 * storeStations fills before the screen opens. The history rows come from config entries.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalnevio.chinaflights.activity.SearchSelectStation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchSelectStationTest {

    /** Stores stations as SplashActivity does: name -> code. */
    static void storeStations() {
        // Keys are station names and values their codes; a grid pick of Shanghai Pudong comes back
        // with PVG from here.
        RuntimeEnvironment.getApplication().getSharedPreferences("flightsStation", Context.MODE_PRIVATE).edit()
                .putString("Xian", "XIY").putString("Beijing", "PEK").putString("Shanghai Pudong", "PVG")
                .putString("Kunming", "KMG").commit();
    }

    static SearchSelectStation open(int requestCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchSelectStation.class)
                .putExtra("requestCode", requestCode);
        return Robolectric.buildActivity(SearchSelectStation.class, intent).setup().get();
    }

    static void assertPicked(SearchSelectStation picker, int code, String station, String key) {
        ShadowActivity shadow = shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(code, shadow.getResultCode());
        // station holds the name without the bracketed code; key holds the code.
        assertEquals(station, shadow.getResultIntent().getStringExtra("station"));
        assertEquals(key, shadow.getResultIntent().getStringExtra("key"));
    }

    @Test
    public void gridTapReturnsTheStationAndItsStoredCode() {
        storeStations();
        SearchSelectStation picker = open(2);
        GridView grid = picker.findViewById(R.id.gv_search_selectstation);
        // The grid has 12 entries, more than the four stored, each shown as name(code).
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals("Shanghai Pudong(PVG)", grid.getAdapter().getItem(7));
        // Tapping position 7 returns its name and the code stored for it.
        grid.performItemClick(null, 7, 7);
        assertPicked(picker, 2, "Shanghai Pudong", "PVG");
    }

    @Test
    public void suggestionsAreSortedStoredNamesAndHistoryRowsPick() {
        storeStations();
        // Three history slots under searchHistory, searchHistory1 and searchHistory2, each in
        // name(code) form.
        Stand.config().edit().putString("searchHistory", "Xian(XIY)")
                .putString("searchHistory1", "Beijing(PEK)").putString("searchHistory2", "Kunming(KMG)").commit();
        SearchSelectStation picker = open(1);
        ListAdapter suggestions = ((AutoCompleteTextView) picker.findViewById(R.id.actv_search)).getAdapter();
        String[] names = new String[suggestions.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) suggestions.getItem(i);
        }
        // Suggestions are the stored names in sorted order, not the order they were put.
        assertEquals(Arrays.asList("Beijing", "Kunming", "Shanghai Pudong", "Xian"), Arrays.asList(names));

        assertEquals("Xian(XIY)", ((TextView) picker.findViewById(R.id.tv_location_1)).getText().toString());
        assertEquals("Beijing(PEK)", ((TextView) picker.findViewById(R.id.tv_location_2)).getText().toString());
        assertEquals("Kunming(KMG)", ((TextView) picker.findViewById(R.id.tv_location_3)).getText().toString());
        // Tapping the third history row returns its station and code as a pick.
        picker.findViewById(R.id.ll_location_3).performClick();
        assertPicked(picker, 1, "Kunming", "KMG");
    }

    @Test
    public void backArrowReturns100AndHardwareBackTheRequestCode() {
        SearchSelectStation picker = open(2);
        // The back arrow returns 100 as result code, not the request code.
        picker.findViewById(R.id.iv_back).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(100, shadowOf(picker).getResultCode());

        picker = open(2);
        // Hardware back returns the request code with no result Intent.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(picker.isFinishing());
        assertEquals(2, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }
}
