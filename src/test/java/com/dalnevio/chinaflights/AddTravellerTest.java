/*
 * Drives the traveller form: it fills the name and passport fields, may pick a birth date on a
 * three-wheel dialog, presses save and reads back the JSON array stored under "travelerInfos". The
 * birth date row and the wheels are used only after tv_child is tapped, and the wheel indexes are
 * worked out from YEAR. The tests cover adult and child saves, the baby or child type set from the
 * age, the day count following the month, the order of the field checks, the duplicate passport
 * check and edit mode, which replaces an entry.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalnevio.chinaflights.activity.AddTraveller;
import com.dalnevio.chinaflights.mylibrary.wheelview.WheelView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddTravellerTest {

    /**
     * The current year, read once when the class loads; pickBirthday and dayWheelFollowsTheMonth
     * count the year wheel's items back from it.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private static AddTraveller open(Intent intent) {
        return Robolectric.buildActivity(AddTraveller.class, intent).setup().get();
    }

    private static void fill(AddTraveller screen, String last, String first, String passport) {
        ((TextView) screen.findViewById(R.id.et_last_name)).setText(last);
        ((TextView) screen.findViewById(R.id.et_first_name)).setText(first);
        ((TextView) screen.findViewById(R.id.et_passport_no)).setText(passport);
    }

    private static String text(AddTraveller screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * With no stored list the default "[]" gives an empty array, not a parse error.
     */
    private static JSONArray saved() throws Exception {
        return new JSONArray(Stand.config().getString("travelerInfos", "[]"));
    }

    /** Opens the birthday picker; gives the wheels year, month, day. */
    private static WheelView[] openPicker(AddTraveller screen) {
        screen.findViewById(R.id.tv_birthday).performClick();
        // The picker is the latest dialog shown, the one the birthday click just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Returned in the order year, month, day, which the callers rely on when they index it.
        return new WheelView[] {dialog.findViewById(R.id.year), dialog.findViewById(R.id.month),
                dialog.findViewById(R.id.day)};
    }

    private static void pressOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted to the main looper, so the birthday label is updated
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the wheels to a date (month 1..12) on the year wheel of the last 13 years. */
    private static void pickBirthday(AddTraveller screen, int year, int month, int day) {
        WheelView[] wheels = openPicker(screen);
        // The wheel's first item is YEAR - 12, so YEAR - 1 maps to index 11 and YEAR to index 12,
        // the last item.
        wheels[0].setCurrentItem(year - (YEAR - 12));
        // Wheels are indexed from 0: month 3 is index 2 and day 5 is index 4.
        wheels[1].setCurrentItem(month - 1);
        wheels[2].setCurrentItem(day - 1);
        pressOk();
    }

    private static int days(WheelView dayWheel) {
        // The day wheel's first child is a NumberPicker whose values start at 0, so a max value of
        // 28 means 29 days.
        return ((NumberPicker) dayWheel.getChildAt(0)).getMaxValue() + 1;
    }

    /**
     * Without tapping tv_child the traveller is saved as an adult, type 0, with an empty birthday.
     */
    @Test
    public void savesAnAdult() throws Exception {
        AddTraveller screen = open(new Intent());
        fill(screen, "Zhang", "Wei", "P100");
        ((TextView) screen.findViewById(R.id.et_middle_name)).setText("Q");
        screen.findViewById(R.id.btn_save).performClick();

        JSONObject adult = saved().getJSONObject(0);
        assertEquals("Zhang", adult.getString("familyName"));
        assertEquals("Wei", adult.getString("firstName"));
        assertEquals("Q", adult.getString("middleName"));
        assertEquals("P100", adult.getString("passport"));
        assertEquals("", adult.getString("birthday"));
        assertEquals(0, adult.getInt("travellerType"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void childBirthdayFromTheWheelsSetsBabyOrChild() throws Exception {
        AddTraveller baby = open(new Intent());
        baby.findViewById(R.id.tv_child).performClick();
        assertEquals(View.VISIBLE, baby.findViewById(R.id.ll_birthday).getVisibility());
        fill(baby, "Zhang", "Xiao", "C1");
        pickBirthday(baby, YEAR - 1, 3, 5);
        assertEquals("Mar. 05, " + (YEAR - 1), text(baby, R.id.tv_birthday));
        baby.findViewById(R.id.btn_save).performClick();
        assertEquals(2, saved().getJSONObject(0).getInt("travellerType"));
        assertEquals("Mar. 05, " + (YEAR - 1), saved().getJSONObject(0).getString("birthday"));

        AddTraveller child = open(new Intent());
        child.findViewById(R.id.tv_child).performClick();
        fill(child, "Zhang", "Da", "C2");
        pickBirthday(child, YEAR - 5, 5, 5);
        assertEquals("May 05, " + (YEAR - 5), text(child, R.id.tv_birthday));
        child.findViewById(R.id.btn_save).performClick();
        // The second save is appended at index 1, after the first traveller.
        assertEquals(1, saved().getJSONObject(1).getInt("travellerType"));
        assertTrue(child.isFinishing());
    }

    @Test
    public void dayWheelFollowsTheMonth() {
        // Walks back to the nearest year divisible by 4. It lies at most three years back, so it
        // is on the 13-year wheel.
        int leap = YEAR;
        while (leap % 4 != 0) {
            leap--;
        }
        AddTraveller screen = open(new Intent());
        screen.findViewById(R.id.tv_child).performClick();
        WheelView[] wheels = openPicker(screen);
        wheels[0].setCurrentItem(leap - (YEAR - 12));
        // Index 1 is February of the leap year, index 3 is April and index 0 is January.
        wheels[1].setCurrentItem(1);
        assertEquals(29, days(wheels[2]));
        wheels[1].setCurrentItem(3);
        assertEquals(30, days(wheels[2]));
        wheels[1].setCurrentItem(0);
        assertEquals(31, days(wheels[2]));
        // Day index 30 is the 31st. When the year changes to one that is not a leap year and the
        // month to February, the day wheel shrinks to 28 and the label ends on the 28th.
        wheels[2].setCurrentItem(30);
        wheels[0].setCurrentItem(leap - 1 - (YEAR - 12));
        wheels[1].setCurrentItem(1);
        assertEquals(28, days(wheels[2]));
        pressOk();
        assertEquals("Feb. 28, " + (leap - 1), text(screen, R.id.tv_birthday));
    }

    @Test
    public void checksFieldsInOrderAndRefusesADuplicatePassport() throws Exception {
        // Seeds one adult with passport P100 so that the last save hits the duplicate check.
        Stand.config().edit().putString("travelerInfos", "[{\"passport\":\"P100\",\"travellerType\":0}]").commit();
        AddTraveller screen = open(new Intent());
        // In child mode a birth date is required, so the fourth step, with all text fields filled,
        // stops at the missing date.
        screen.findViewById(R.id.tv_child).performClick();
        // Each step fills one more field, and toasts holds the expected message for the step at
        // the same index. Checking stops at the first empty field: last name, then first name,
        // then passport, then birth date.
        String[][] steps = {{"", "", ""}, {"Zhang", "", ""}, {"Zhang", "Wei", ""}, {"Zhang", "Wei", "P100"}};
        String[] toasts = {"Please fill last name!", "Please fill first name!", "Please fill passport no!",
                "Please select the birth date!"};
        for (int i = 0; i < steps.length; i++) {
            fill(screen, steps[i][0], steps[i][1], steps[i][2]);
            screen.findViewById(R.id.btn_save).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // Switching back to adult drops the date rule, so the only check left is the duplicate
        // passport against the seeded entry.
        screen.findViewById(R.id.tv_adult).performClick();
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("Duplicated traveler information.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().length());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void editModeFillsTheFieldsAndReplacesTheEntry() throws Exception {
        String child = "{\"familyName\":\"Zhang\",\"firstName\":\"Da\",\"middleName\":\"\",\"passport\":\"C2\","
                + "\"birthday\":\"May 05, " + (YEAR - 5) + "\",\"travellerType\":1,\"isSelected\":true}";
        Stand.config().edit().putString("travelerInfos", "[" + child + ",{\"passport\":\"P100\",\"travellerType\":0}]")
                .commit();
        // With these extras the screen opens filled from jsObject and saves over the entry at the
        // given position.
        AddTraveller screen = open(new Intent().putExtra("position", 0).putExtra("type", "22").putExtra("jsObject", child));
        assertEquals("Zhang", text(screen, R.id.et_last_name));
        assertEquals("C2", text(screen, R.id.et_passport_no));
        assertEquals("May 05, " + (YEAR - 5), text(screen, R.id.tv_birthday));
        // The stored type 1 shows the birthday row, as tapping tv_child does.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_birthday).getVisibility());

        ((TextView) screen.findViewById(R.id.et_first_name)).setText("");
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("Please fill first name!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, saved().length()); // the entry under edit is kept
        ((TextView) screen.findViewById(R.id.et_first_name)).setText("Ming");
        screen.findViewById(R.id.btn_save).performClick();
        JSONArray list = saved();
        assertEquals(2, list.length());
        // The test does not fix where the edited entry ends up in the list, so it finds the entry
        // by its passport.
        JSONObject edited = "C2".equals(list.getJSONObject(0).optString("passport")) ? list.getJSONObject(0) : list.getJSONObject(1);
        assertEquals("C2", edited.getString("passport"));
        assertEquals("Ming", edited.getString("firstName"));
        assertEquals(1, edited.getInt("travellerType"));
        assertTrue(screen.isFinishing());
    }
}
