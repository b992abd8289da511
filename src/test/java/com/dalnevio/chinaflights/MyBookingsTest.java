/*
 * Checks that the bookings page loads the orders URL built from the stored tracking numbers, and
 * that with none stored it shows the empty text and loads nothing.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.dalnevio.chinaflights.activity.MyBookings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyBookingsTest {

    @Test
    public void loadsTheOrdersPageOfTheSavedTrackingNumbers() {
        // The comma-separated tracking numbers are passed as they are in the tnos query parameter.
        Stand.config().edit().putString("myBookings", "111,222").commit();
        MyBookings page = Robolectric.buildActivity(MyBookings.class).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.wv_my_bookings)).getLastLoadedUrl();
        // Only the end of the URL is checked, so the host is not fixed by the test.
        assertTrue(url, url.endsWith("/booking/showflightorders.aspx?tnos=111,222"));
        assertEquals(View.GONE, page.findViewById(R.id.tv_my_bookings_content_null).getVisibility());
    }

    @Test
    public void withoutBookingsShowsTheEmptyText() {
        // With no "myBookings" value, the empty text is shown, the spinner is hidden and the web
        // view never loads a URL.
        MyBookings page = Robolectric.buildActivity(MyBookings.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_my_bookings_content_null).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        assertNull(shadowOf((WebView) page.findViewById(R.id.wv_my_bookings)).getLastLoadedUrl());
    }
}
