/*
 * Builds a fixed grid of a weekday header row and 42 day cells, and fills it with the month held
 * in date whenever the month changes. refresh asks SummaryDao for that month's summaries of the
 * device set by setDeviceAddr. It then marks days that have a summary, hides cells outside the
 * month and colors the active day red. refresh reads deviceAddr and active at call time, so set
 * them before setTimeInMillis or a month change for them to take effect. A click passes the tapped
 * Cell to the listener.
 */
package com.zendavia.smartpillow.view.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.Summary;
import com.zendavia.smartpillow.db.SummaryDao;

import java.util.Calendar;
import java.util.List;

/**
 * 月历：星期表头加6行7列的日期，标出该设备有报告（汇总）的日期，点击日期回调OnCellTouchListener
 */
public class PopCalendarView extends LinearLayout implements View.OnClickListener {

	public interface OnCellTouchListener {
		void onTouch(Cell cell);
	}

	// 与同步相同：开始时间前移18001秒后所在的日期为报告日期
	private static final long DAY_SHIFT_MILLIS = 18001000L;

	/**
	 * Always the 1st of the shown month; refresh takes the year, month and starting weekday from
	 * it.
	 */
	private final Calendar date = Calendar.getInstance();
	/**
	 * The selected report date, already shifted back; only its year, month and day of month are
	 * compared.
	 */
	private final Calendar active = Calendar.getInstance();
	/**
	 * Six rows of 7 fit any month: even a 31-day month starting on Saturday ends at cell 36.
	 */
	private final Cell[] cells = new Cell[42];
	private String deviceAddr;
	private OnCellTouchListener listener;

	public PopCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		String[] weeks = getResources().getStringArray(R.array.arr_week);
		// Row -1 is the weekday header of plain TextViews; rows 0 to 5 create Cells stored at
		// r*7+c, and those cells take clicks.
		for (int r = -1; r < 6; r++) {
			LinearLayout row = new LinearLayout(context);
			addView(row);
			for (int c = 0; c < 7; c++) {
				TextView tv = r < 0 ? new TextView(context) : (cells[r * 7 + c] = new Cell(context));
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(getResources().getColor(R.color.cal_text));
				if (r < 0) {
					tv.setText(weeks[c]);
				} else {
					tv.setOnClickListener(this);
				}
				row.addView(tv, size, size);
			}
		}
	}

	public void setOnCellTouchListener(OnCellTouchListener listener) {
		this.listener = listener;
	}

	public void setDeviceAddr(String deviceAddr) {
		this.deviceAddr = deviceAddr;
	}

	/** 选中的日期（毫秒，记录开始时间） */
	public void setActiveDate(long millis) {
		// Shifted like the shown month, so both use the same report-day boundary. For example, a
		// record starting at 03:00 moves 18001 s (5 h 0 min 1 s) earlier, onto the previous day's
		// report.
		active.setTimeInMillis(millis - DAY_SHIFT_MILLIS);
	}

	/** 显示该时间（毫秒，记录开始时间）所在报告日期的月份 */
	public void setTimeInMillis(long millis) {
		date.setTimeInMillis(millis - DAY_SHIFT_MILLIS);
		// Pinning the 1st makes DAY_OF_WEEK give the weekday the month starts on, and keeps month
		// arithmetic from clamping a short month.
		date.set(Calendar.DAY_OF_MONTH, 1);
		refresh();
	}

	/**
	 * Returns the live Calendar rather than a copy, so a caller that changes it alters the view's
	 * month.
	 */
	public Calendar getDate() {
		return date;
	}

	public void previousMonth() {
		date.add(Calendar.MONTH, -1);
		refresh();
	}

	public void nextMonth() {
		date.add(Calendar.MONTH, 1);
		refresh();
	}

	private void refresh() {
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);
		List<Summary> summs = SummaryDao.getInstance(getContext()).getMonthData(deviceAddr, year, month);
		// Counts the leading blank cells, from 0 for Sunday to 6 for Saturday, with column 0 taken
		// as Sunday.
		int first = date.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = date.getActualMaximum(Calendar.DAY_OF_MONTH);
		boolean activeMonth = active.get(Calendar.YEAR) == year && active.get(Calendar.MONTH) == month;
		for (int i = 0; i < cells.length; i++) {
			Cell cell = cells[i];
			// For example, a month starting on Wednesday gives first = 3, so cells 0 to 2 get days
			// -2 to 0 and are hidden, and cell 3 shows day 1.
			int day = i - first + 1;
			// Reset on every refresh because the cells are reused across months.
			cell.startTime = 0;
			// If several summaries share a day, the last one in the list wins.
			for (Summary summ : summs) {
				if (summ.getDay() == day) {
					cell.startTime = summ.getStartTime();
				}
			}
			cell.setText(String.valueOf(day));
			// INVISIBLE rather than GONE keeps blank cells in place, so the columns stay aligned.
			cell.setVisibility(day >= 1 && day <= days ? VISIBLE : INVISIBLE);
			// A startTime of 0 means no report, so only days with a positive start time get the
			// report background.
			cell.setBackgroundResource(cell.startTime > 0 ? R.drawable.bg_date_report_item : R.drawable.transparent);
			// The active date is marked red only while its own month is shown.
			boolean isActive = activeMonth && active.get(Calendar.DAY_OF_MONTH) == day;
			cell.setTextColor(isActive ? Color.RED : getResources().getColor(R.color.cal_text));
		}
	}

	@Override
	public void onClick(View v) {
		// The cast holds because only Cells were given this listener in the constructor.
		listener.onTouch((Cell) v);
	}
}
