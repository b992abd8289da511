/*
 * Robolectric tests for the about tab, the contact page and the terms page. Each test builds an
 * activity, drives it by clicks or by calling its WebView client directly, and checks the started
 * intents, view visibility and whether the activity finishes.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalnevio.chinaflights.activity.ContactUS;
import com.dalnevio.chinaflights.activity.MainUi;
import com.dalnevio.chinaflights.activity.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

    @Test
    public void aboutTabShowsTheVersionAndOpensContactUs() {
        MainUi main = Robolectric.buildActivity(MainUi.class).setup().get();
        main.findViewById(R.id.rb_about_us).performClick();
        MainUiTest.content(main);
        assertEquals("Version:1.0", ((TextView) main.findViewById(R.id.tv_text1)).getText().toString());
        main.findViewById(R.id.tv_text2).performClick();
        // The next started activity shows where the click led.
        assertEquals(ContactUS.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactUsLoadsItsPageAndDialsTelLinks() {
        ContactUS contact = Robolectric.buildActivity(ContactUS.class).setup().get();
        WebView web = contact.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling onPageFinished by hand stands for the page finishing; the loading view must then
        // be GONE.
        client.onPageFinished(web, page);
        assertEquals(View.GONE, contact.findViewById(R.id.loading).getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel://4008201234"));
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008201234", dial.getDataString());
    }

    @Test
    public void termsLoadsItsPageAndBackArrowLeavesOnlyWithoutHistory() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        WebView web = terms.findViewById(R.id.web_terms);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("terms"));

        // With history, the back arrow goes back once in the page and the activity stays; without
        // history it finishes.
        shadowOf(web).setCanGoBack(true);
        terms.findViewById(R.id.iv_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(terms.isFinishing());
        shadowOf(web).setCanGoBack(false);
        terms.findViewById(R.id.iv_back).performClick();
        assertTrue(terms.isFinishing());
    }
}
