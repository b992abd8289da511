/*
 * Robolectric tests of the TravellerInfo list, seeded from the JSON array in the "travelerInfos"
 * preference. In plain mode the rows show a name, a passport and a type icon, and tapping a row
 * does nothing. In edit mode each row gets a delete icon, tapping a row opens AddTraveller, and
 * deleting saves at once. With requestCode 20 the screen is a picker: the same icon becomes a
 * checkbox, and Select returns the picked travellers, at least one of them an adult, with result
 * code 0x0a.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinaflights.activity.AddTraveller;
import com.dalnevio.chinaflights.activity.TravellerInfo;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TravellerInfoTest {

    private static void save(String... travellers) {
        Stand.config().edit().putString("travelerInfos", "[" + String.join(",", travellers) + "]").commit();
    }

    /**
     * The travellerType value 0, 1 or 2 selects the adult, child or baby icon, as
     * listsTravellersAndEditsThem checks.
     */
    private static String traveller(String name, String passport, int type) {
        return "{\"familyName\":\"Wang\",\"firstName\":\"" + name + "\",\"middleName\":\"M\",\"passport\":\""
                + passport + "\",\"birthday\":\"\",\"travellerType\":" + type + ",\"isSelected\":false}";
    }

    /** The list row at this position, once the list has been laid out again. */
    private static View row(TravellerInfo screen, int position) {
        // Moving the looper on lets the list lay its rows out again after a change, so getChildAt
        // sees the current rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((ListView) screen.findViewById(R.id.lv_traveler_info)).getChildAt(position);
    }

    private static int icon(View row, int id) {
        // The drawable's source resource id is compared with R.mipmap ids to tell which icon a row
        // shows.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void tapIcon(TravellerInfo screen, int position) {
        // iv_delete is the delete icon in edit mode and the checkbox in picking mode.
        row(screen, position).findViewById(R.id.iv_delete).performClick();
    }

    private static String text(TravellerInfo screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTravellersAndEditsThem() throws Exception {
        save(traveller("Fang", "G1", 0), traveller("Lan", "G2", 1), traveller("Bao", "G3", 2));
        TravellerInfo screen = Robolectric.buildActivity(TravellerInfo.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_traveler_info);

        assertEquals("Wang Fang M/G1", ((TextView) row(screen, 0).findViewById(R.id.tv_travelerinfor)).getText().toString());
        assertEquals(R.mipmap.icon_adult, icon(row(screen, 0), R.id.iv_traveler_type));
        assertEquals(R.mipmap.icon_child, icon(row(screen, 1), R.id.iv_traveler_type));
        assertEquals(R.mipmap.icon_baby, icon(row(screen, 2), R.id.iv_traveler_type));
        // In plain mode the delete icon is hidden and a row tap starts no activity.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.iv_delete).getVisibility());
        list.performItemClick(row(screen, 1), 1, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.btn_edit_traveler).performClick();
        assertEquals("Done", text(screen, R.id.btn_edit_traveler));
        assertEquals(R.mipmap.icon_delete, icon(row(screen, 0), R.id.iv_delete));
        // In edit mode a row tap opens AddTraveller with the row's position, the "type" extra "22"
        // and the traveller as JSON.
        list.performItemClick(row(screen, 1), 1, 0);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddTraveller.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("position", 0));
        assertEquals("22", edit.getStringExtra("type"));
        assertEquals("G2", new JSONObject(edit.getStringExtra("jsObject")).getString("passport"));

        // Deleting row 0 saves the list at once; the traveller G2 moves to index 0, and the
        // adapter shrinks to 2 rows.
        tapIcon(screen, 0);
        JSONArray saved = new JSONArray(Stand.config().getString("travelerInfos", ""));
        assertEquals(2, saved.length());
        assertEquals("G2", saved.getJSONObject(0).getString("passport"));
        assertEquals(2, list.getAdapter().getCount());

        // A second tap switches the button back from "Done" to "Edit".
        screen.findViewById(R.id.btn_edit_traveler).performClick();
        assertEquals("Edit", text(screen, R.id.btn_edit_traveler));
        screen.findViewById(R.id.btn_add_traveler).performClick();
        assertEquals(AddTraveller.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickingModeReturnsTheSelectedTravellersWithAnAdult() throws Exception {
        save(traveller("Fang", "G1", 0), traveller("Lan", "G2", 1), traveller("Bao", "G3", 2));
        TravellerInfo screen = Robolectric.buildActivity(TravellerInfo.class,
                new Intent().putExtra("requestCode", 20)).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_select_traveler).getVisibility());
        assertEquals(R.mipmap.checkbox_null, icon(row(screen, 0), R.id.iv_delete));

        // Select with nothing ticked gives a toast. With only the child ticked it asks for an
        // adult and the screen stays open.
        screen.findViewById(R.id.btn_select_traveler).performClick();
        assertEquals("Please select a traveler", ShadowToast.getTextOfLatestToast());
        tapIcon(screen, 1);
        assertEquals(R.mipmap.checkbox_on, icon(row(screen, 1), R.id.iv_delete));
        screen.findViewById(R.id.btn_select_traveler).performClick();
        assertEquals("Please select an adult.", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());

        tapIcon(screen, 0);
        screen.findViewById(R.id.btn_select_traveler).performClick();
        // The child was ticked before the adult, yet the result lists G1 then G2, in list order.
        assertEquals(0x0a, shadowOf(screen).getResultCode());
        JSONArray picked = new JSONArray(shadowOf(screen).getResultIntent().getStringExtra("travelerInfos"));
        assertEquals(2, picked.length());
        assertEquals("G1", picked.getJSONObject(0).getString("passport"));
        assertEquals("G2", picked.getJSONObject(1).getString("passport"));
        assertTrue(screen.isFinishing());
    }
}
