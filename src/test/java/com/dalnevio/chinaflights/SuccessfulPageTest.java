/*
 * Robolectric tests of SuccessfulPage, opened with a TrackNo and code 2000. The page shows the
 * tracking number and decides from the config preferences firstSuccessfully, oneMonthTime and
 * noOpen whether to show the rate dialog. A ShoppingInfo is built first in two tests, so they can
 * check that leaving the page through its buttons finishes that screen too.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalnevio.chinaflights.activity.MainUi;
import com.dalnevio.chinaflights.activity.MyBookings;
import com.dalnevio.chinaflights.activity.ShoppingInfo;
import com.dalnevio.chinaflights.activity.SuccessfulPage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SuccessfulPageTest {

    private static SuccessfulPage open() {
        return Robolectric.buildActivity(SuccessfulPage.class,
                new Intent().putExtra("TrackNo", "202601010007").putExtra("Code", 2000)).setup().get();
    }

    @Test
    public void showsTrackNoAndRateDialogOnFirstSuccessThenBooksAgain() {
        ShoppingInfo shop = Robolectric.buildActivity(ShoppingInfo.class).setup().get();
        SuccessfulPage page = open();

        assertEquals("202601010007", ((TextView) page.findViewById(R.id.tv_tracking_content)).getText().toString());
        Dialog rate = ShadowAlertDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertTrue(rate.findViewById(R.id.tv_rate_it_new) != null);
        // On a first success the page sets firstSuccessfully to "true" and stores the date one
        // month ahead, in GMT+8 and in the yyyy-MM-dd format.
        assertEquals("true", Stand.config().getString("firstSuccessfully", null));
        Calendar inAMonth = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        inAMonth.add(Calendar.MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(inAMonth.getTime()), Stand.config().getString("oneMonthTime", null));

        page.findViewById(R.id.tv_book).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainUi.class.getName(), next.getComponent().getClassName());
        // "Book again" returns to MainUi with the "search" extra, finishing both the page and the
        // booking screen.
        assertEquals("search", next.getStringExtra("MainUi"));
        assertTrue(shop.isFinishing());
        assertTrue(page.isFinishing());
    }

    @Test
    public void optedOutGetsNoDialogAndSeesBookings() {
        // With noOpen set to "true", no rate dialog appears even though firstSuccessfully is
        // unset.
        Stand.config().edit().putString("noOpen", "true").commit();
        ShoppingInfo shop = Robolectric.buildActivity(ShoppingInfo.class).setup().get();
        SuccessfulPage page = open();
        assertNull(ShadowAlertDialog.getLatestDialog());

        page.findViewById(R.id.tv_see_booking).performClick();
        assertEquals(MyBookings.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shop.isFinishing());
    }

    @Test
    public void promptsAgainOnlyAfterTheStoredMonth() {
        // While the stored date is still ahead, a repeat success shows no dialog.
        Stand.config().edit().putString("firstSuccessfully", "true").putString("oneMonthTime", "2999-01-01").commit();
        open();
        assertNull(ShadowAlertDialog.getLatestDialog());

        // Once the stored date has passed, the dialog shows again and firstSuccessfully is set to
        // "false".
        Stand.config().edit().putString("oneMonthTime", "2000-01-01").commit();
        open();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("false", Stand.config().getString("firstSuccessfully", null));
    }
}
