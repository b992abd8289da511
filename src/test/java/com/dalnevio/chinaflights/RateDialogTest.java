/*
 * Shows the rate dialog from AppUtils on a plain activity and checks its buttons. Rating opens the
 * app's store page and stores a flag that stops the prompt; every other button only closes the
 * dialog.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dalnevio.chinaflights.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    /**
     * A field initializer runs for each test instance, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Dialog show() {
        // The dialog is found as the latest one shown.
        AppUtils.showRateDialog(activity);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateItOpensTheStorePageAndStopsThePrompt() {
        Dialog dialog = show();
        dialog.findViewById(R.id.tv_rate_it_new).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dalnevio.chinaflights",
                store.getDataString());
        assertFalse(dialog.isShowing());
        // The flag is stored as the string "true" under "noOpen".
        assertEquals("true", Stand.config().getString("noOpen", null));
    }

    @Test
    public void theOtherButtonsOnlyDismiss() {
        // A new dialog is shown for each button, so each click is tested on an open dialog.
        for (int id : new int[] {R.id.tv_no_thanks, R.id.tv_remind_me_later, R.id.ib_close}) {
            Dialog dialog = show();
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
        }
        // None of the three buttons starts a screen or stores the flag.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(Stand.config().getString("noOpen", null));
    }
}
