/*
 * Fills the contact form, presses the button and checks either the JSON object saved under
 * "contactInfo" or the toast for the first bad field. A second screen opened after a save shows
 * the saved values again.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalnevio.chinaflights.activity.ContactInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    /**
     * The field order matches the positional values of fill: name, country, email, phone, remark.
     */
    private static final int[] FIELDS = {R.id.et_contactinfo_name, R.id.et_contactinfo_country,
            R.id.et_contactinfo_email, R.id.et_contactinfo_phone, R.id.et_contactinfo_remark};

    private static ContactInfo open() {
        return Robolectric.buildActivity(ContactInfo.class).setup().get();
    }

    /**
     * Only as many fields as there are values are set, so the four-value steps leave the remark
     * unchanged.
     */
    private static void fill(ContactInfo screen, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextView) screen.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    @Test
    public void savesTheContactAndFillsItAgain() throws Exception {
        ContactInfo screen = open();
        fill(screen, "Li Lei", "China", "li.lei@example.travel", "+86 10 1234", "window seat");
        TextView done = screen.findViewById(R.id.btn_go);
        assertEquals("Done", done.getText().toString());
        done.performClick();

        // All five fields are kept as one JSON object string, read back here with getString.
        JSONObject saved = new JSONObject(Stand.config().getString("contactInfo", ""));
        assertEquals("Li Lei", saved.getString("name"));
        assertEquals("China", saved.getString("country"));
        assertEquals("li.lei@example.travel", saved.getString("email"));
        assertEquals("+86 10 1234", saved.getString("phone"));
        assertEquals("window seat", saved.getString("remark"));
        assertTrue(screen.isFinishing());

        // A new screen is filled from the saved object when it opens.
        ContactInfo again = open();
        assertEquals("li.lei@example.travel", ((TextView) again.findViewById(R.id.et_contactinfo_email)).getText().toString());
        assertEquals("window seat", ((TextView) again.findViewById(R.id.et_contactinfo_remark)).getText().toString());
    }

    @Test
    public void checksFieldsInOrder() {
        ContactInfo screen = open();
        // Each step adds one field. The fourth has a badly formed email, which fails the format
        // check before phone is looked at. The fifth has a valid email, so the missing phone is
        // what is reported.
        String[][] steps = {{"", "", "", ""}, {"Li Lei", "", "", ""}, {"Li Lei", "China", "", ""},
                {"Li Lei", "China", "li.lei@", ""}, {"Li Lei", "China", "li.lei@example.com", ""}};
        String[] toasts = {"Please fill int this name!", "Please fill int this country!", "Please fill int this address",
                "Email address error", "Please fill phone!"};
        for (int i = 0; i < steps.length; i++) {
            fill(screen, steps[i]);
            screen.findViewById(R.id.btn_go).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // A failed check saves nothing, so the key is still absent and the default null comes
        // back.
        assertNull(Stand.config().getString("contactInfo", null));
        assertFalse(screen.isFinishing());
    }
}
