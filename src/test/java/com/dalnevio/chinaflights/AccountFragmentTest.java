/*
 * Opens the main screen, switches to the account tab and checks that each of its four rows starts
 * its own screen. Each row is clicked in turn and compared with the screen at the same index, and
 * the last screen started must also carry a request code.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnevio.chinaflights.activity.ContactInfo;
import com.dalnevio.chinaflights.activity.MainUi;
import com.dalnevio.chinaflights.activity.MyBookings;
import com.dalnevio.chinaflights.activity.ShoppingInfo;
import com.dalnevio.chinaflights.activity.TravellerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    @Test
    public void theFourRowsOpenTheirScreens() {
        MainUi main = Robolectric.buildActivity(MainUi.class).setup().get();
        main.findViewById(R.id.rb_account).performClick();
        // Runs the queued fragment switch so the account rows are in the layout before they are
        // looked up.
        MainUiTest.content(main);

        // rows and screens are paired by index: the first row must open MyBookings, the fourth
        // ShoppingInfo.
        int[] rows = {R.id.ll_first, R.id.ll_two, R.id.ll_third, R.id.ll_four};
        Class<?>[] screens = {MyBookings.class, TravellerInfo.class, ContactInfo.class, ShoppingInfo.class};
        Intent next = null;
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // screen its own click started.
            next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // Only the last intent, the one that opened ShoppingInfo, is checked for request code 200.
        assertEquals(200, next.getIntExtra("requestCode", 0));
    }
}
