/*
 * Checks the AppUtils helpers that change date labels between the search form's long form, stored
 * form, US form and ISO form, and that step a label one day forward or back. It also checks the
 * past-date test, the cart expiry window and the email check.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnevio.chinaflights.util.AppUtils;

import org.junit.Test;

/** The date conversions and day arithmetic that the search and results screens rest on. */
public class AppUtilsTest {

    @Test
    public void convertsTheFormsDatesForRequestsAndOrders() {
        // the form writes toLongDate + weekdaySuffix
        assertEquals("January 05, 2027", AppUtils.toLongDate("2027-01-05 10:30"));
        // The suffix starts with a comma and a space, so appending it to toLongDate gives the
        // form's full label.
        assertEquals(", Tue", AppUtils.weekdaySuffix("2027-01-05"));
        assertEquals(", Sun", AppUtils.weekdaySuffix("2027-01-03"));
        // Both full and three-letter month names are read.
        assertEquals("2027-01-05", AppUtils.toStoredDate("January 05, 2027, Tue"));
        assertEquals("2027-12-25", AppUtils.toStoredDate("Dec 25, 2027, Sat"));
        assertEquals("01-05-2027", AppUtils.toUsDate("January 05, 2027, Tue"));
        // after a day arrow the label has the full weekday
        assertEquals("01-06-2027", AppUtils.toUsDate("Jan 06, 2027, Wednesday"));
        assertEquals("2027-01-05", AppUtils.toIsoDateShortWeekday("January 05, 2027, Tue"));
        assertEquals("2027-01-05", AppUtils.toIsoDateFullWeekday("Jan 05, 2027, Tuesday"));
        // Text that does not match the expected label shape gives null, not an exception.
        assertNull(AppUtils.toIsoDateShortWeekday("05/01/2027"));
        assertEquals(3, AppUtils.monthNumber("Mar"));
        assertEquals(1, AppUtils.monthNumber("March"));
        assertEquals("November", AppUtils.monthName(11));
        assertEquals("January", AppUtils.monthName(13));
    }

    @Test
    public void movesADayAcrossMonthsAndYears() {
        // nextDay and previousDay read either month form but always write a three-letter month and
        // a full weekday. They roll over month and year ends and the leap day.
        assertEquals("Jan 01, 2027, Friday", AppUtils.nextDay("December 31, 2026, Thu"));
        assertEquals("Dec 31, 2026, Thursday", AppUtils.previousDay("Jan 01, 2027, Friday"));
        assertEquals("Mar 01, 2028, Wednesday", AppUtils.nextDay("Feb 29, 2028, Tuesday"));
        // An unparseable label, even an empty one, gives null.
        assertNull(AppUtils.nextDay("tomorrow"));
        assertNull(AppUtils.previousDay(""));
    }

    @Test
    public void tellsPastDatesAndExpiredCartItems() {
        // isPastDate reads the compact form with no spaces. A label in the spaced long form is not
        // recognised and counts as not past.
        assertTrue(AppUtils.isPastDate("Jan.05,2015,Mon"));
        assertFalse(AppUtils.isPastDate("Jan.05,2099,Mon"));
        assertFalse(AppUtils.isPastDate("January 05, 2015, Mon"));
        long now = System.currentTimeMillis();
        // A time one hour old is still valid, two days old has expired, so the cut-off lies
        // between them.
        assertTrue(AppUtils.isNotExpiredYet(now - 60 * 60 * 1000L));
        assertFalse(AppUtils.isNotExpiredYet(now - 2 * 24 * 60 * 60 * 1000L));
    }

    @Test
    public void checksEmailAddresses() {
        assertTrue(AppUtils.isValidEmail("li.wei@mail.example.com"));
        assertFalse(AppUtils.isValidEmail("li.wei@"));
        assertFalse(AppUtils.isValidEmail("li wei@mail.com"));
    }
}
