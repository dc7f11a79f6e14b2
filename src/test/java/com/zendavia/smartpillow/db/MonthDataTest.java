/*
 * Checks the per-month queries of SummaryDao, DetailDao and AnalysisDao, and how PopCalendarView
 * places a night that starts after midnight. Each test uses its own device address, so their rows
 * stay apart. time turns a moment in the test year into whole seconds since the epoch, in the
 * default time zone.
 */
package com.zendavia.smartpillow.db;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.bean.Summary;
import com.zendavia.smartpillow.view.calendar.Cell;
import com.zendavia.smartpillow.view.calendar.PopCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonthDataTest {

	/**
	 * Calendar months run from 0, and clear zeroes the milliseconds, so the result is a whole
	 * second.
	 */
	private static int time(int m, int d, int h, int min, int s) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2026, m, d, h, min, s);
		return (int) (cal.getTimeInMillis() / 1000);
	}

	@Test
	public void monthQueriesKeepToTheirMonth() {
		String addr = "MONTH-BOUNDS";
		SummaryDao summaries = SummaryDao.getInstance(RuntimeEnvironment.getApplication());
		// The last three arguments are year, month from 0 and day; month 4 holds day 1 twice and
		// day 31, and each neighbouring month holds one entry.
		summaries.addSummary(addr, 300, 10, 2026, 3, 30);
		summaries.addSummary(addr, 100, 20, 2026, 4, 1);
		summaries.addSummary(addr, 200, 30, 2026, 4, 1);
		summaries.addSummary(addr, 400, 40, 2026, 4, 31);
		summaries.addSummary(addr, 500, 50, 2026, 5, 1);
		List<Summary> may = summaries.getMonthData(addr, 2026, 4);
		// Of the two summaries on day 1, only the one starting at 100 comes back, so each day
		// gives one summary.
		assertEquals(Arrays.asList(100, 400), Arrays.asList(may.get(0).getStartTime(), may.get(1).getStartTime()));
		assertEquals(2, may.size());
		// Without a month, the query lists each month that has data once.
		assertEquals(Arrays.asList(3, 4, 5), summaries.getMonthData(addr, 2026));

		DetailDao details = DetailDao.getInstance(RuntimeEnvironment.getApplication());
		details.addDetail(addr, 100, new short[] { 60 }, null, null, null);
		details.addDetail(addr, 500, new short[] { 70 }, null, null, null);
		// Start times 100 and 500 lie nowhere near month 4 by clock, yet 100 comes back, so
		// details follow the month stored with their summaries.
		List<Detail> mayDetails = details.getMonthData(addr, 2026, 4);
		assertEquals(1, mayDetails.size());
		assertEquals(60, mayDetails.get(0).getHeartRate()[0]);

		AnalysisDao analyses = AnalysisDao.getInstance(RuntimeEnvironment.getApplication());
		int start = time(4, 1, 0, 0, 0), end = time(5, 1, 0, 0, 0);
		List<Analysis> list = new ArrayList<>();
		for (int t : new int[] { start - 1, start + 1, end - 1, end }) {
			Analysis a = new Analysis();
			a.setDeviceAddr(addr);
			a.setStartTime(t);
			a.setSleepState(new byte[0]);
			list.add(a);
		}
		analyses.addAnalysis(list);
		// Analyses go by start time. One second before the month and the first second of the next
		// are left out; one second inside each end is kept.
		List<Analysis> month = analyses.getMonthData(addr, 2026, 4);
		assertEquals(Arrays.asList(start + 1, end - 1), Arrays.asList(month.get(0).getStartTime(), month.get(1).getStartTime()));
		assertEquals(2, month.size());
	}

	/** A night belongs to the day 18001 s before its start: 00:30 and 05:00:00 to the day before, 05:00:01 to its own. */
	@Test
	public void calendarShiftsTheDayAtFiveOClock() {
		String addr = "DAY-SHIFT";
		int night = time(3, 1, 0, 30, 0);
		SummaryDao.getInstance(RuntimeEnvironment.getApplication()).addSummary(addr, night, 10, 2026, 2, 31);
		PopCalendarView calendar = new PopCalendarView(RuntimeEnvironment.getApplication(), null);
		calendar.setDeviceAddr(addr);
		calendar.setTimeInMillis(night * 1000L);
		assertEquals(2, calendar.getDate().get(Calendar.MONTH));
		int marked = 0;
		for (View v : calendar.getTouchables()) {
			// Counts cells labelled 31 that carry the night's start time; exactly one must, in the
			// month shown.
			marked += ((Cell) v).getText().toString().equals("31") && ((Cell) v).getStartTime() == night ? 1 : 0;
		}
		assertEquals(1, marked);
		calendar.setTimeInMillis(time(3, 1, 5, 0, 0) * 1000L);
		assertEquals(2, calendar.getDate().get(Calendar.MONTH));
		calendar.setTimeInMillis(time(3, 1, 5, 0, 1) * 1000L);
		assertEquals(3, calendar.getDate().get(Calendar.MONTH));
	}
}
