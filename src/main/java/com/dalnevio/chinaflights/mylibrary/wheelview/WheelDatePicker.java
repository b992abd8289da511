/*
 * Drives a set of wheel views found in a given root view to pick a calendar date, with optional
 * hour and minute wheels, and turns the pick into short text. setDateTime or setDate must run
 * first. It looks up the wheels, gives each a numeric adapter and a start position, and wires year
 * and month listeners that rebuild the day range whenever either one changes. getFormattedDate
 * then reads the three current indexes back and turns them into text. The year range is a shared
 * static window that ends at the current year.
 */
package com.dalnevio.chinaflights.mylibrary.wheelview;

import android.view.View;

import com.dalnevio.chinaflights.mylibrary.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class WheelDatePicker {

	/**
	 * Used only to scale wheel text in setDateTime, so it must be set before that call; it is
	 * divided by 100 with integer division, so any value under 100 gives a text size of 0.
	 */
	public int wheelSize;
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private View rootView;
	private boolean showTime;

	private WheelView yearWheel, monthWheel, dayWheel, hourWheel, minuteWheel;

	/**
	 * The year window is computed once when the class loads and holds the current year and the
	 * twelve before it, thirteen values in all; a year wheel index is always year minus minYear.
	 */
	private static int minYear = Calendar.getInstance().get(Calendar.YEAR) - 12;
	private static int maxYear = Calendar.getInstance().get(Calendar.YEAR);

	public WheelDatePicker(View rootView) {
		this.rootView = rootView;
		this.showTime = false;
        setView(this.rootView);
	}

	public void setView(View rootView) {
		this.rootView = rootView;
	}
	


	public void setDate(int year, int month, int day) {
		setDateTime(year, month, day, 0, 0);
	}

	public void setDateTime(int year, int month, int day, int hour, int minute) {

		String months_big[] = { "1", "3", "5", "7", "8", "10", "12" };
		String months_small[] = { "4", "6", "9", "11" };
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_small = Arrays.asList(months_small);

		yearWheel = (WheelView) rootView.findViewById(R.id.year);
		yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
		yearWheel.setCyclic(true);
		// The index is the offset into the window, so year must lie between minYear and maxYear to
		// land inside the adapter's range.
		yearWheel.setCurrentItem(year - minYear);

		monthWheel = (WheelView) rootView.findViewById(R.id.month);
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
		monthWheel.setCyclic(true);
		// month is taken as a zero-based index, with 0 for January, which is why the checks below
		// add 1 before the lookup; day is one-based and gets 1 subtracted instead.
		monthWheel.setCurrentItem(month);
		

		dayWheel = (WheelView) rootView.findViewById(R.id.day);
		dayWheel.setCyclic(true);
		// Month lengths come from the two string lists; a month in neither list is February, whose
		// length follows the leap-year test below.
		if (list_big.contains(String.valueOf(month + 1))) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_small.contains(String.valueOf(month + 1))) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
		} else {

			// The leap rule is divisible by 4 and not by 100, or divisible by 400, which gives 29
			// days; a year divisible by 100 but not by 400 gets 28.
			if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0))
				dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
			else
				dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
		}				
		dayWheel.setCurrentItem(day - 1);

		hourWheel = (WheelView) rootView.findViewById(R.id.hour);
		minuteWheel = (WheelView) rootView.findViewById(R.id.min);
		// The hour and minute wheels are only made visible when showTime is set, and this method
		// gives them no adapter or position.
		if (showTime) {
			hourWheel.setVisibility(View.VISIBLE);
			minuteWheel.setVisibility(View.VISIBLE);
		} else {
			hourWheel.setVisibility(View.GONE);
			minuteWheel.setVisibility(View.GONE);
		}
		// add listeners
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The listener receives the new wheel index, so the year is rebuilt by adding
				// minYear; the month comes from the month wheel's current index plus 1.
				int year_num = newValue + minYear;
				// month
				if (list_big.contains(String
						.valueOf(monthWheel.getCurrentItem() + 1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_small.contains(String.valueOf(monthWheel
						.getCurrentItem() + 1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				} else {

					if ((year_num % 4 == 0) && (year_num % 100 != 0)
							|| (year_num % 400 == 0))
						dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
					else
						dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		};

		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Here the new index is the month, and for February the year is read from the year
				// wheel's current index plus minYear.
				int month_num = newValue + 1;
				// month
				if (list_big.contains(String.valueOf(month_num))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));

				} else if (list_small.contains(String.valueOf(month_num))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((yearWheel.getCurrentItem() + minYear) % 4 == 0)
							&& ((yearWheel.getCurrentItem() + minYear) % 100 != 0)
							|| ((yearWheel.getCurrentItem() + minYear) % 400 == 0))
						dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
					else
						dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		};

		// These events only swap the day adapter's range; the day wheel's selected index is left
		// as it was.
		yearWheel.addChangingListener(wheelListener_year);
		monthWheel.addChangingListener(wheelListener_month);
		
		int adjustment = 0;
	
		if(showTime) {
			// Worked example: a wheelSize of 250 gives 250/100 = 2, so a text size of 6 with the
			// time wheels shown or 8 without; the hour and minute wheels get no size here.
			adjustment = ((wheelSize/100)*3);	
		} else {
			adjustment = ((wheelSize/100)*4);
		}
			
		dayWheel.textSize = adjustment;
		monthWheel.textSize = adjustment;
		yearWheel.textSize = adjustment;
		
	}

	/**
	 * Reads the three wheel indexes back into a one-based month and day plus the real year; days 1
	 * to 9 get a leading zero and the month comes from getMonthAbbr, so month index 2 and day
	 * index 4 give "Mar. 05, " followed by the year. The wheels are null until setDateTime has
	 * run.
	 */
	public String getFormattedDate() {
		StringBuffer strDate = new StringBuffer();
		StringBuffer strIsoDate = new StringBuffer();
		int year = yearWheel.getCurrentItem() + minYear;
		int month = monthWheel.getCurrentItem() + 1;
		int day = dayWheel.getCurrentItem() + 1;

		// Both showTime branches and both month cases append the same text, so only whether the
		// day is below 10 changes the result.
		if (!showTime) {
			if (day > 0 && day < 10) {

				if (month > 0 && month < 10) {
					strIsoDate.append(year).append("-").append(month).append("-")
					.append(day);
					
					strDate.append(getMonthAbbr(month)).append(" ").append("0").append(day)
							.append(", ").append(year);
					
				} else {
					strIsoDate.append(year).append("-").append(month).append("-")
					.append(day);
					
					strDate.append(getMonthAbbr(month)).append(" ").append("0").append(day)
							.append(", ").append(year);
				}
			} else {

				strIsoDate.append(year).append("-").append(month).append("-")
				.append(day);
				
				strDate.append(getMonthAbbr(month)).append(" ").append(day)
						.append(", ").append(year);
			}
		} else {
			if (day > 0 && day < 10) {

				if (month > 0 && month < 10) {
					strIsoDate.append(year).append("-").append(month).append("-")
					.append(day);
					strDate.append(getMonthAbbr(month)).append(" ").append("0").append(day)
							.append(", ").append(year);
				} else {
					strIsoDate.append(year).append("-").append(month).append("-")
					.append(day);
					strDate.append(getMonthAbbr(month)).append(" ").append("0").append(day)
							.append(", ").append(year);
				}
			} else {

				strIsoDate.append(year).append("-").append(month).append("-")
				.append(day);
				
				strDate.append(getMonthAbbr(month)).append(" ").append(day)
						.append(", ").append(year);
			}
		}

		return strDate.toString();
	}
	
	/**
	 * Maps 1 to 12 to English abbreviations that end in a dot, except "May"; any value outside 1
	 * to 12 falls back to "Jan.".
	 */
	public String getMonthAbbr(int month) {
		if (month == 1)
			return "Jan.";
		else if (month == 2)
			return "Feb.";
		else if (month == 3)
			return "Mar.";
		else if (month == 4)
			return "Apr.";
		else if (month == 5)
			return "May";
		else if (month == 6)
			return "Jun.";
		else if (month == 7)
			return "Jul.";
		else if (month == 8)
			return "Aug.";
		else if (month == 9)
			return "Sep.";
		else if (month == 10)
			return "Oct.";
		else if (month == 11)
			return "Nov.";
		else if (month == 12)
			return "Dec.";
		else
			return "Jan.";
	}
}
