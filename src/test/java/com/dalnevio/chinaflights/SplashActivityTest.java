package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.dalnevio.chinaflights.activity.MainUi;
import com.dalnevio.chinaflights.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        Stand.startServer();
    }

    @Test
    public void loadsStationsAndFeeThenOpensMainUi() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The stations and fee come over HTTP off the main thread, so the looper must run until
        // MainUi has been started.
        Stand.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainUi.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // stored inverted: name -> code
        assertEquals("PEK", splash.getSharedPreferences("flightsStation", 0).getString("Beijing", null));
        assertEquals("0.04", Stand.config().getString("paypalDouble", null));
        // After loading, the splash also stores "number" as "1" in the config preferences.
        assertEquals("1", Stand.config().getString("number", null));
    }

    @Test
    public void withoutNetworkAsksToOpenSettingsOrExit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the active network and every known network are removed, so the activity finds no
        // connection when it starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button starts the wireless settings screen; the looper is idled so the
        // click's work has run before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedRequestToasts() throws Exception {
        // Port 1 on this machine makes every request fail. setUp sets stub.server again before
        // each test, so the change stays within this test.
        System.setProperty("stub.server", "http://127.0.0.1:1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Stand.waitUntil(() -> "Network requests failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
