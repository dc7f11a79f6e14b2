/*
 * Runs the sleep report tab of MainActivity against a PillowStandIn holding recorded nights.
 * syncTwoNights runs before each test and prepares everything. It sets reportType back to the day
 * report, puts a user and bound device into GlobalInfo, enables Bluetooth, loads two nights into
 * the pillow, opens the tab, waits for the link and syncs. The tests then read the day report, the
 * calendar popup and the month report with its month grid. They also cover a sync that meets an
 * empty night while paused, and the month report without a device.
 */
package com.zendavia.smartpillow.fragment;

import static com.zendavia.smartpillow.CloudRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.Summary;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.db.SummaryDao;
import com.zendavia.smartpillow.util.SleepUtil;
import com.zendavia.smartpillow.view.RoundProgressBar;
import com.zendavia.smartpillow.view.calendar.Cell;
import com.zendavia.smartpillow.view.calendar.PopCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;
import pillow.PillowStandIn;

/** Jobs 10-13 against the pillow stand-in: two nights, at 05:00:00 (a report of the day before) and 05:00:01. */
@RunWith(RobolectricTestRunner.class)
public class SleepReportTest {

	private static final String ADDRESS = "AA:BB:CC:DD:EE:05";
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private PillowStandIn pillow;
	/**
	 * first is at 05:00:00 on month 2 day 1 (months from 0) and counts for the last day of month
	 * 1, day 28; second is at 05:00:01 and stays on day 2.
	 */
	private final int first = time(2026, 2, 1, 5, 0, 0), second = time(2026, 2, 2, 5, 0, 1);

	static int time(int y, int m, int d, int h, int min, int s) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(y, m, d, h, min, s);
		return (int) (cal.getTimeInMillis() / 1000);
	}

	/** minutes of heart rate 60, breath rate 15 and the given status (value 0) */
	private static byte[] night(int minutes, int status) {
		byte[] records = new byte[minutes * 4];
		for (int i = 0; i < minutes; i++) {
			records[i * 4] = 60;
			records[i * 4 + 1] = 15;
			records[i * 4 + 2] = (byte) status;
		}
		return records;
	}

	@Before
	public void syncTwoNights() throws Exception {
		// reportType is static and keeps its value between tests, so it is set back to REPORT_DAY
		// by reflection before each one.
		Field type = SleepReportFragment.class.getDeclaredField("reportType");
		type.setAccessible(true);
		type.set(null, SleepReportFragment.REPORT_DAY);
		UserInfo user = new UserInfo();
		user.setAccount("13800000005");
		GlobalInfo.setUser(user);
		BleDevice device = new BleDevice();
		device.setAddress(ADDRESS);
		GlobalInfo.setUserDevice(device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pillow = new PillowStandIn(ADDRESS, "SmartPillow", "V1.0.4");
		pillow.addNight(first, night(30, SleepUtil.STATUS_TURN_OVER));
		// 480 minutes with status 0; byte i * 40 + 2 is the status of minute i * 10, so minutes 0,
		// 10, 20, 30 and 40 snore.
		byte[] snoring = night(480, 0);
		for (int i = 0; i < 5; i++) {
			snoring[i * 40 + 2] = SleepUtil.STATUS_SNORE;
		}
		pillow.addNight(second, snoring);
		pillow.on();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		click(R.id.rb_sleep_report);
		// Sync starts only once BleHelper holds the link, and it is over when its dialog closes.
		waitUntil(() -> BleHelper.getInstance(main).isConnected());
		click(R.id.iv_sync);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@After
	public void stop() {
		controller.destroy();
		pillow.off();
		GlobalInfo.setUser(null);
		GlobalInfo.setUserDevice(null);
	}

	/**
	 * Clicks, then idles the main looper so the work the click posts has run.
	 */
	private void click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private View popup() {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getContentView();
	}

	@Test
	public void syncStoresBothNightsAndShowsTheNewest() throws Exception {
		List<Summary> feb = SummaryDao.getInstance(main).getMonthData(ADDRESS, 2026, 1);
		List<Summary> mar = SummaryDao.getInstance(main).getMonthData(ADDRESS, 2026, 2);
		// feb holds day 28 and mar holds day 2, and the day report shows the newer night.
		assertEquals(28, feb.get(0).getDay());
		assertEquals(2, mar.get(0).getDay());
		assertEquals("2026-03-02", text(R.id.tv_date));
		// 8 still hours with 5 snores: every indicator at its best level, so superb
		assertEquals(main.getString(R.string.report_superb), text(R.id.tv_sleep_level));
		Field ring = RoundProgressBar.class.getDeclaredField("roundColor");
		ring.setAccessible(true);
		assertEquals(SleepUtil.getColorByLevel(main, 0), ring.get(main.findViewById(R.id.roundBar)));
		// 480 minutes from 05:00 end at 13:00.
		assertEquals("05:00~13:00", text(R.id.tv_sleep_time));
		assertEquals(main.getString(R.string.asleep_time), text(R.id.tv_best_indicator));
		assertEquals(main.getString(R.string.da_han), text(R.id.tv_worst_indicator));
		assertEquals(main.getString(R.string.minute_, 0), text(R.id.tv_asleep_time_l1));
		assertEquals(main.getString(R.string.snore_, 5), text(R.id.tv_da_han_l1));
		assertEquals("", text(R.id.tv_da_han_l2));
		// One chart point and one sleep-state column per minute, 480 each.
		assertEquals(480, ((LineChartView) main.findViewById(R.id.chart_heart)).getLineChartData().getLines().get(0).getValues().size());
		assertEquals(480, ((ColumnChartView) main.findViewById(R.id.chart_sleep_state)).getColumnChartData().getColumns().size());

		// A second sync finds nothing new and says so in a toast.
		click(R.id.iv_sync);
		waitUntil(() -> main.getString(R.string.tips_download_no_data).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aMarkedDayShowsItsReport() throws Exception {
		click(R.id.tv_date);
		View pop = popup();
		PopCalendarView calendar = pop.findViewById(R.id.calendar);
		// The popup opens on the shown report's month, so one step back reaches the first night's
		// month.
		pop.findViewById(R.id.iv_pre).performClick();
		assertEquals("2026-02", ((TextView) pop.findViewById(R.id.tv_date)).getText().toString());
		Cell day27 = null, day28 = null;
		for (View v : calendar.getTouchables()) {
			String day = ((TextView) v).getText().toString();
			day27 = day.equals("27") ? (Cell) v : day27;
			day28 = day.equals("28") ? (Cell) v : day28;
		}
		// Only a day with a stored night carries its start time; tapping an empty day gives
		// no_report, and tapping day 28 loads its report.
		assertEquals(first, day28.getStartTime());
		day27.performClick();
		assertEquals(main.getString(R.string.no_report), ShadowToast.getTextOfLatestToast());
		day28.performClick();
		assertEquals("2026-02-28", text(R.id.tv_date));
		// 30 minutes of turning over: never asleep
		assertEquals(main.getString(R.string.minute_, 30), text(R.id.tv_asleep_time_l2));
	}

	@Test
	public void aMonthWithDataShowsItsCharts() throws Exception {
		click(R.id.tv_report_type);
		// tv_type1 switches to the month report, which is ready once its dialog closes.
		popup().findViewById(R.id.tv_type1).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_report_month).getVisibility());
		assertEquals("2026-03", text(R.id.tv_date));
		ColumnChartView quality = main.findViewById(R.id.chart_sleep_quality);
		// Columns start with day 1 at index 0, so index 1 is day 2, the second night.
		assertEquals(100 + 3, quality.getColumnChartData().getColumns().get(1).getValues().get(0).getValue(), 0);
		ColumnChartView snore = main.findViewById(R.id.chart_snore);
		assertEquals(SleepUtil.getColorByLevel(main, 0), snore.getColumnChartData().getColumns().get(1).getValues().get(0).getColor());

		click(R.id.tv_date);
		View pop = popup();
		// In month mode the date popup is a grid of months at positions from 0. This year marks 1
		// and 2, the two nights' months, but not 3; the year before does not mark 1.
		GridView grid = pop.findViewById(R.id.gridView);
		pop.findViewById(R.id.iv_pre).performClick();
		assertEquals("2025", ((TextView) pop.findViewById(R.id.tv_date)).getText().toString());
		assertEquals(false, marked(grid, 1));
		pop.findViewById(R.id.iv_next).performClick();
		assertTrue(marked(grid, 1) && marked(grid, 2) && !marked(grid, 3));
		// Clicking position 1 opens that month, where column 27, day 28, holds the first night's
		// 30 turn-over minutes in the colour of level 1.
		grid.performItemClick(null, 1, 1);
		waitUntil(() -> "2026-02".equals(text(R.id.tv_date)) && main.findViewById(R.id.layout_report).getVisibility() == View.VISIBLE);
		ColumnChartView turns = main.findViewById(R.id.chart_body_move);
		assertEquals(30, turns.getColumnChartData().getColumns().get(27).getValues().get(0).getValue(), 0);
		assertEquals(SleepUtil.getColorByLevel(main, 1), turns.getColumnChartData().getColumns().get(27).getValues().get(0).getColor());
	}

	@Test
	public void anEarlyAnswerAPauseOrAnEmptyNightDoesNotStallTheSync() throws Exception {
		pillow.addNight(time(2026, 2, 3, 5, 0, 1), new byte[0]);
		pillow.addNight(time(2026, 2, 4, 5, 0, 1), night(60, 0));
		// a night without minutes first; the pillow answers the first detail query while the screen
		// is paused and before the worker gets to its wait (held at the lock here)
		synchronized (ReflectionHelpers.getField(main.getFragmentManager().findFragmentById(R.id.content), "lock")) {
			click(R.id.iv_sync);
			waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
					&& t.getValue()[0].getClassName().startsWith(SleepReportFragment.class.getName())));
			controller.pause();
			// The screen is paused and time passes while the worker is still held.
			Thread.sleep(300);
		}
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		controller.resume();
		// The empty night does not stop the sync: the newest night, on day 4, is shown.
		assertEquals("2026-03-04", text(R.id.tv_date));
	}

	@Test
	public void theMonthReportWithoutABoundDeviceShowsNoReport() throws Exception {
		GlobalInfo.setUserDevice(null);
		// Leaving the tab and coming back shows the report again after the device is cleared.
		click(R.id.rb_heart_rate);
		click(R.id.rb_sleep_report);
		click(R.id.tv_report_type);
		popup().findViewById(R.id.tv_type1).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// With no bound device, the month report shows layout_no_report, and its date popup still
		// steps back by a year.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_report).getVisibility());
		click(R.id.tv_date);
		popup().findViewById(R.id.iv_pre).performClick();
		assertEquals("2025", ((TextView) popup().findViewById(R.id.tv_date)).getText().toString());
	}

	private boolean marked(GridView grid, int month) {
		// Builds the grid cell for a month through the adapter; a cell is marked when its
		// background's constant state equals that of bg_date_report_item.
		ImageView bg = grid.getAdapter().getView(month, null, grid).findViewById(R.id.iv_item_calendar);
		return bg.getDrawable().getConstantState().equals(main.getDrawable(R.drawable.bg_date_report_item).getConstantState());
	}
}
