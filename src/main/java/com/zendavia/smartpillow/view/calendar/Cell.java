/*
 * A calendar day cell whose package-private startTime is written by PopCalendarView.refresh and
 * read back through getStartTime by touch listeners.
 */
package com.zendavia.smartpillow.view.calendar;

import android.content.Context;
import android.widget.TextView;

/**
 * 日历中的一天；有报告的日期startTime为当天第一条记录的开始时间（秒），否则为0
 */
public class Cell extends TextView {

	int startTime;

	public Cell(Context context) {
		super(context);
	}

	public int getStartTime() {
		return startTime;
	}
}
