/*
 * Draws one month as a grid and turns taps into a selected day or range. The month is a Calendar
 * kept at day 1, midnight; previousMonth and nextMonth shift it and redraw. onDraw splits the view
 * into seven columns and ROWS rows, uses row 0 for weekday names and puts day d in cell
 * firstColumn + d - 1; onTouchEvent inverts that mapping, and selectDay updates the start and end
 * dates that onDraw marks.
 */
package com.dalnevio.chinaflights.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * One month as a grid: a row of weekday names, then the days in seven columns. It opens on the
 * current month. A tap on a day selects it, or with selectMore the start and then the end of a
 * range, and tells the listener.
 */
public class CalendarView extends View {

	private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	/**
	 * One header row plus six week rows: a 31-day month starting on Saturday ends in cell 6 + 30 =
	 * 36, the sixth week row.
	 */
	private static final int ROWS = 7;

	/** The first day of the shown month, at midnight. */
	private final Calendar month = Calendar.getInstance();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint();
	private boolean selectMore;
	private Date selectedStartDate, selectedEndDate;
	private OnDateSelectListener listener;

	public interface OnDateSelectListener {
		void onDateSelected(Date selectedStartDate, Date selectedEndDate, Date downDate);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Midnight matters because isSelected compares exact times; tapped days are cloned from
		// this Calendar, so they are midnight too and the start day itself counts as selected.
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE, 0);
		month.set(Calendar.SECOND, 0);
		month.set(Calendar.MILLISECOND, 0);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		markPaint.setColor(Color.rgb(0xFF, 0x88, 0x00));
	}

	public void setSelectMore(boolean selectMore) {
		this.selectMore = selectMore;
	}

	public void setOnItemClickListener(OnDateSelectListener listener) {
		this.listener = listener;
	}

	/** The shown month as "year-month", the month numbered from 1. */
	public String getYearAndmonth() {
		return month.get(Calendar.YEAR) + "-" + (month.get(Calendar.MONTH) + 1);
	}

	public String previousMonth() {
		month.add(Calendar.MONTH, -1);
		invalidate();
		return getYearAndmonth();
	}

	public String nextMonth() {
		month.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndmonth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 7f;
		float cellHeight = getHeight() / (float) ROWS;
		textPaint.setTextSize(cellHeight * 0.4f);
		for (int column = 0; column < 7; column++) {
			canvas.drawText(WEEKDAYS[column], (column + 0.5f) * cellWidth, cellHeight * 0.65f, textPaint);
		}
		Calendar day = (Calendar) month.clone();
		// DAY_OF_WEEK is 1 for Sunday, matching WEEKDAYS; a month beginning on Wednesday (4)
		// starts in column 3.
		int firstColumn = month.get(Calendar.DAY_OF_WEEK) - 1;
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= days; d++) {
			day.set(Calendar.DAY_OF_MONTH, d);
			int cell = firstColumn + d - 1;
			float left = (cell % 7) * cellWidth;
			// The +1 skips the header row: with firstColumn 3, day 10 is cell 12, column 5, row 2.
			float top = (cell / 7 + 1) * cellHeight;
			if (isSelected(day.getTime())) {
				canvas.drawRect(left, top, left + cellWidth, top + cellHeight, markPaint);
			}
			canvas.drawText(String.valueOf(d), left + cellWidth / 2, top + cellHeight * 0.65f, textPaint);
		}
	}

	private boolean isSelected(Date date) {
		if (selectedStartDate == null) {
			return false;
		}
		// With no end yet, only the start day is marked.
		Date end = selectedEndDate == null ? selectedStartDate : selectedEndDate;
		return !date.before(selectedStartDate) && !date.after(end);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int column = (int) (event.getX() * 7 / getWidth());
			int row = (int) (event.getY() * ROWS / getHeight());
			// The inverse of onDraw: row 2, column 5, firstColumn 3 gives 7 + 5 - 3 + 1 = 10.
			// Cells before day 1 or after the last day fall outside the check and are ignored;
			// every event returns true.
			int d = (row - 1) * 7 + column - (month.get(Calendar.DAY_OF_WEEK) - 1) + 1;
			if (row >= 1 && column < 7 && d >= 1 && d <= month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				Calendar day = (Calendar) month.clone();
				day.set(Calendar.DAY_OF_MONTH, d);
				selectDay(day.getTime());
			}
		}
		return true;
	}

	private void selectDay(Date downDate) {
		// Without selectMore, start and end are the same tapped day.
		if (!selectMore) {
			selectedStartDate = downDate;
			selectedEndDate = downDate;
		} else if (selectedStartDate == null || selectedEndDate != null || downDate.before(selectedStartDate)) {
			// A new range starts; a day before the start moves the start.
			selectedStartDate = downDate;
			selectedEndDate = null;
		} else {
			// A day on or after the start ends the range; the following tap starts a new range.
			selectedEndDate = downDate;
		}
		invalidate();
		if (listener != null) {
			// The end is null while a range is half chosen.
			listener.onDateSelected(selectedStartDate, selectedEndDate, downDate);
		}
	}
}
