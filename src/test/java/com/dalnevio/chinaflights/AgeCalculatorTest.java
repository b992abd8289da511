/*
 * Checks AgeCalculator.getAge against birthdays set relative to the current moment, so the results
 * do not depend on when the test runs.
 */
package com.dalnevio.chinaflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalnevio.chinaflights.tools.AgeCalculator;

import java.util.Calendar;

import org.junit.Test;

/** AddTraveller saves a child of two or under as a baby by this age. */
public class AgeCalculatorTest {

    /**
     * Goes back the given number of years, then moves the date by the given number of days. A
     * positive day count puts the birthday later, so that year's birthday has not yet come.
     */
    private static Calendar yearsAgo(int years, int days) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -years);
        birthday.add(Calendar.DAY_OF_MONTH, days);
        return birthday;
    }

    @Test
    public void countsCompletedYearsAroundTheBirthday() {
        assertEquals(3, AgeCalculator.getAge(yearsAgo(3, 0).getTime()));
        // A birthday three years back, plus one day, has not come yet this year, so the age is
        // still 2.
        assertEquals(2, AgeCalculator.getAge(yearsAgo(3, 1).getTime()));
        assertEquals(3, AgeCalculator.getAge(yearsAgo(3, -1).getTime()));
        assertEquals(2, AgeCalculator.getAge(yearsAgo(3, 40).getTime()));
        assertEquals(0, AgeCalculator.getAge(yearsAgo(0, -1).getTime()));
        // A date two days in the future is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AgeCalculator.getAge(yearsAgo(0, 2).getTime()));
    }
}
