/*
 * Checks that both ways out of the failure screen, the search-again button and the back key, start
 * MainUi on its search tab and finish the failure screen and a ShoppingInfo screen opened before
 * it.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.dalnevio.chinaflights.activity.FailPage;
import com.dalnevio.chinaflights.activity.MainUi;
import com.dalnevio.chinaflights.activity.ShoppingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FailPageTest {

    @Test
    public void searchAgainAndBackReopenSearchTab() {
        // Pass 0 taps the button and pass 1 sends the back key. Each pass builds fresh screens.
        for (int way = 0; way < 2; way++) {
            // Built before FailPage so that the test can check it is finished too.
            ShoppingInfo shop = Robolectric.buildActivity(ShoppingInfo.class).setup().get();
            FailPage fail = Robolectric.buildActivity(FailPage.class).setup().get();
            if (way == 0) {
                fail.findViewById(R.id.tv_search_again).performClick();
            } else {
                fail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            Intent next = shadowOf(fail).getNextStartedActivity();
            assertEquals(MainUi.class.getName(), next.getComponent().getClassName());
            // This extra is what makes MainUi show the search tab, as
            // MainUiTest.newIntentOpensSearchOnlyWhenAsked shows.
            assertEquals("search", next.getStringExtra("MainUi"));
            assertTrue(shop.isFinishing());
            assertTrue(fail.isFinishing());
        }
    }
}
