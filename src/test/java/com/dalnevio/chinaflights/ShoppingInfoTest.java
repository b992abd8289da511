package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinaflights.activity.FailPage;
import com.dalnevio.chinaflights.activity.ShoppingInfo;
import com.dalnevio.chinaflights.activity.SuccessfulPage;
import com.dalnevio.chinaflights.activity.TravellerInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShoppingInfoTest {

    /**
     * travellerType 0 is an adult and 1 is a child. Both are already marked selected, as a
     * TravellerInfo result would carry them.
     */
    private static final String ADULT = "{\"familyName\":\"Li\",\"firstName\":\"Lei\",\"middleName\":\"\","
            + "\"passport\":\"E1\",\"birthday\":\"\",\"travellerType\":0,\"isSelected\":true}";
    private static final String CHILD = "{\"familyName\":\"Li\",\"firstName\":\"Mei\",\"middleName\":\"\","
            + "\"passport\":\"E2\",\"birthday\":\"Mar. 05, 2019\",\"travellerType\":1,\"isSelected\":true}";

    @Before
    public void setUp() throws Exception {
        Stand.startServer();
        // The contact saved here lets Book go past the contact check;
        // bookChecksCartTravellersAndContactFirst removes it to reach that toast.
        Stand.config().edit().putString("paypalDouble", "0.04")
                .putString("contactInfo", "{\"name\":\"Li Lei\",\"country\":\"China\",\"email\":\"li@example.com\","
                        + "\"phone\":\"123\",\"remark\":\"\"}").commit();
    }

    /** CA1501 Beijing - Shanghai of the server's timetable, business class, three weeks ahead. */
    private static JSONObject cartItem(long bookTime) throws Exception {
        Calendar day = Calendar.getInstance();
        // The flight date is three weeks from today, written into the item in both the "date" and
        // the "time" format. Only bookTime differs between the two items of
        // showsCartAndTotalThenBooks.
        day.add(Calendar.DAY_OF_MONTH, 21);
        return new JSONObject("{\"depart\":\"06:30\",\"arrival\":\"08:40\",\"airlinecode\":\"CA\","
                + "\"airline\":\"AIR CHINA\",\"aircode\":\"CA1501\",\"cstar\":\"Capital\",\"cdest\":\"Hongqiao\","
                + "\"dterm\":\"T3\",\"aterm\":\"T2\",\"lowestPrice\":930,\"goStation\":\"Beijing\","
                + "\"toStation\":\"Shanghai\",\"discount\":{\"class\":\"Business Class\",\"price\":\"3720\","
                + "\"discount\":\"100%\"}}")
                .put("date", new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(day.getTime()))
                .put("time", new SimpleDateFormat("MMM dd, yyyy, EEE", Locale.US).format(day.getTime()))
                .put("bookTime", bookTime);
    }

    private static ShoppingInfo open(JSONArray cart) {
        Stand.config().edit().putString("shoppingCart", cart.toString()).commit();
        // The rate converts CNY to US$. For example, 3720 / 6.45 = 576.74, which the cart line
        // shows as US$577.
        return Robolectric.buildActivity(ShoppingInfo.class, new Intent().putExtra("rate", 6.45)).setup().get();
    }

    /** Taps the traveller row and hands back what TravellerInfo returns. */
    private static void chooseTravellers(ShoppingInfo shop, String travellers) {
        shop.findViewById(R.id.ll_traveller).performClick();
        ShadowActivity.IntentForResult started = shadowOf(shop).getNextStartedActivityForResult();
        assertEquals(TravellerInfo.class.getName(), started.intent.getComponent().getClassName());
        // The code 20 must appear both as the request code and as the "requestCode" extra.
        // TravellerInfoTest shows that this extra puts TravellerInfo in picking mode.
        assertEquals(20, started.requestCode);
        assertEquals(20, shadowOf(shop).getNextStartedActivity().getIntExtra("requestCode", 0));
        // 0x0a is the result code TravellerInfo sets when travellers are picked.
        shadowOf(shop).receiveResult(started.intent, 0x0a, new Intent().putExtra("travelerInfos", travellers));
    }

    private static Intent bookAndWait(ShoppingInfo shop) throws Exception {
        shop.findViewById(R.id.btn_book).performClick();
        // Booking waits on the server's answer, so the main looper must run until a new activity
        // has been started.
        Stand.waitUntil(() -> shadowOf(shop).peekNextStartedActivity() != null);
        return shadowOf(shop).getNextStartedActivity();
    }

    @Test
    public void showsCartAndTotalThenBooks() throws Exception {
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms. The item booked then is the one the screen drops.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        ShoppingInfo shop = open(new JSONArray().put(cartItem(System.currentTimeMillis())).put(cartItem(twoDaysAgo)));

        // the expired item is dropped and the rest saved back
        LinearLayout lines = shop.findViewById(R.id.ll_cart);
        assertEquals(1, lines.getChildCount());
        assertEquals(1, new JSONArray(Stand.config().getString("shoppingCart", "")).length());
        String line = ((TextView) lines.getChildAt(0)).getText().toString();
        assertEquals("Beijing \u2014 Shanghai", line.split("\n")[0]);
        // The fourth line of the cart entry carries the class and both prices, 3720 CNY and 3720 /
        // 6.45 rounded to 577 US$.
        assertEquals("Business Class  CNY3720(US$577)", line.split("\n")[3]);

        chooseTravellers(shop, "[" + ADULT + "," + CHILD + "]");
        assertEquals("Li Lei /E1\nLi Mei /E2", ((TextView) shop.findViewById(R.id.tv_travellers)).getText().toString());
        // 2 x 3720 / 6.45 = 1153.49, PayPal fee 4 % of it
        assertEquals("Total: US$1199.63 (PayPal fee US$46.14 included)",
                ((TextView) shop.findViewById(R.id.tv_total)).getText().toString());

        Intent next = bookAndWait(shop);
        assertEquals(SuccessfulPage.class.getName(), next.getComponent().getClassName());
        // 2000 is the success code the page receives; the TrackNo becomes the stored booking and
        // the cart is saved back empty.
        assertEquals(2000, next.getIntExtra("Code", 0));
        assertEquals(next.getStringExtra("TrackNo"), Stand.config().getString("myBookings", null));
        assertEquals("[]", Stand.config().getString("shoppingCart", null));
    }

    @Test
    public void refusedOrderOpensFailPage() throws Exception {
        ShoppingInfo shop = open(new JSONArray().put(cartItem(System.currentTimeMillis())));
        // The same cart, with only the child as traveller, is refused, so FailPage opens and no
        // booking is stored.
        chooseTravellers(shop, "[" + CHILD + "]");
        assertEquals(FailPage.class.getName(), bookAndWait(shop).getComponent().getClassName());
        assertNull(Stand.config().getString("myBookings", null));
    }

    @Test
    public void bookChecksCartTravellersAndContactFirst() throws Exception {
        // The empty-cart check comes first, so this toast appears before the traveller and contact
        // checks are reached.
        ShoppingInfo empty = open(new JSONArray());
        empty.findViewById(R.id.btn_book).performClick();
        assertEquals("Your shopping cart is empty.", ShadowToast.getTextOfLatestToast());

        // Only the second screen opens without a contact, so both earlier checks pass for it and
        // the contact toast shows.
        Stand.config().edit().remove("contactInfo").commit();
        ShoppingInfo shop = open(new JSONArray().put(cartItem(System.currentTimeMillis())));
        shop.findViewById(R.id.btn_book).performClick();
        assertEquals("Please select travelers.", ShadowToast.getTextOfLatestToast());
        chooseTravellers(shop, "[" + ADULT + "]");
        shop.findViewById(R.id.btn_book).performClick();
        assertEquals("Please add the contact information.", ShadowToast.getTextOfLatestToast());

        // Sleeping and then idling gives any request time to answer. No started activity on either
        // screen shows that no failed check reached the server.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertNull(shadowOf(shop).getNextStartedActivity());
    }
}
