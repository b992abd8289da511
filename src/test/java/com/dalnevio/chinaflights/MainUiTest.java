/*
 * Checks MainUi's bottom tabs, its back-key handling and how a new intent chooses the tab.
 * content() waits for pending fragment changes and returns the fragment in fl_content; the other
 * test classes use it too.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.dalnevio.chinaflights.activity.MainUi;
import com.dalnevio.chinaflights.fragment.page.AboutUsFragment;
import com.dalnevio.chinaflights.fragment.page.AccountFragment;
import com.dalnevio.chinaflights.fragment.page.SearchFragment;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainUiTest {

    /** MainUi's exit flag is static and cleared by a 2 s real-time timer: start and leave it clear. */
    @Before
    @After
    public void clearExitPending() throws Exception {
        // Looked up by name, so renaming the field in MainUi makes every test here fail with
        // NoSuchFieldException.
        Field f = MainUi.class.getDeclaredField("exitPending");
        f.setAccessible(true);
        f.set(null, false);
    }

    static Object content(MainUi main) {
        // Fragment transactions are posted to the main looper. Idling it first makes the returned
        // fragment the one for the latest tab.
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the platform fragment manager, where MainUi places its tab fragments.
        return main.getFragmentManager().findFragmentById(R.id.fl_content);
    }

    @Test
    public void bottomTabsSwapTheFragments() {
        MainUi main = Robolectric.buildActivity(MainUi.class).setup().get();
        assertTrue(content(main) instanceof SearchFragment);
        main.findViewById(R.id.rb_account).performClick();
        assertTrue(content(main) instanceof AccountFragment);
        main.findViewById(R.id.rb_about_us).performClick();
        assertTrue(content(main) instanceof AboutUsFragment);
        main.findViewById(R.id.rb_search).performClick();
        assertTrue(content(main) instanceof SearchFragment);
    }

    @Test
    public void backClosesTheCalendarElsePressTwiceToQuit() {
        MainUi main = Robolectric.buildActivity(MainUi.class).setup().get();
        content(main);
        // tv_one opens the calendar over the form.
        main.findViewById(R.id.tv_one).performClick();
        View calendar = main.findViewById(R.id.layout_calendar);
        assertEquals(View.VISIBLE, calendar.getVisibility());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With the calendar open, back only closes it and shows the footer again. It shows no
        // toast and does not start the quit count.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, calendar.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_foot).getVisibility());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // The first back press with nothing open warns. A second press inside the flag's window
        // finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Click twice to quit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newIntentOpensSearchOnlyWhenAsked() {
        ActivityController<MainUi> controller = Robolectric.buildActivity(MainUi.class).setup();
        MainUi main = controller.get();
        // A new intent without the "MainUi" extra switches to the account tab.
        controller.newIntent(new Intent(main, MainUi.class));
        assertTrue(content(main) instanceof AccountFragment);
        assertTrue(((RadioButton) main.findViewById(R.id.rb_account)).isChecked());

        // With "MainUi" set to "search", the activity goes back to the search tab and checks its
        // button.
        controller.newIntent(new Intent(main, MainUi.class).putExtra("MainUi", "search"));
        assertTrue(content(main) instanceof SearchFragment);
        assertTrue(((RadioButton) main.findViewById(R.id.rb_search)).isChecked());
    }
}
