/*
 * Shows a sleep report for the bound pillow device and downloads new nights from it over BLE,
 * either as one night (day mode) or as per-day column charts for a month. A sync sends a summary
 * query. The BLE callback parses and stores the summary records, then posts to the handler, which
 * starts a worker thread. That thread requests each night's detail in turn and waits on lock until
 * the callback has taken the answer. Each detail becomes an Analysis through SleepUtil; once every
 * summary is answered, details and analyses are saved and the newest night is shown. Month data is
 * read on a background thread and reaches the UI through the handler, and the date text opens a
 * day or month picker whose choice reloads the report.
 */
package com.zendavia.smartpillow.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.bean.Summary;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.CONNECTION_STATE;
import com.zendavia.smartpillow.bluetooth.CallbackData;
import com.zendavia.smartpillow.bluetooth.IBaseCallback;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.db.AnalysisDao;
import com.zendavia.smartpillow.db.DetailDao;
import com.zendavia.smartpillow.db.SummaryDao;
import com.zendavia.smartpillow.util.ActivityUtil;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.SleepUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.util.TimeUtil;
import com.zendavia.smartpillow.util.ViewHolder;
import com.zendavia.smartpillow.view.ReportTypePop;
import com.zendavia.smartpillow.view.RoundProgressBar;
import com.zendavia.smartpillow.view.calendar.Cell;
import com.zendavia.smartpillow.view.calendar.PopCalendarView;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

public class SleepReportFragment extends BaseFragment {

    /**
     * Report type codes. They are stored in reportType, listed in reportTypes and passed to
     * ReportTypePop; the type popup offers every code except the current one.
     */
    public static final byte REPORT_DAY = 0;
    public static final byte REPORT_MONTH = 2;

    /**
     * Handler message codes. Three come from the BLE callback during a sync, the progress code
     * carries a percentage in arg1, and the month code comes from findData.
     */
    private static final byte MSG_DOWNLOAD_SUMMARY_SUCCESS = 1;
    private static final byte MSG_DOWNLOAD_SUMMARY_FAIL = 2;
    private static final byte MSG_DOWNLOAD_DETAIL_SUCCESS = 3;
    private static final byte MSG_DOWNLOAD_DETAIL_FAIL = 4;
    private static final byte MSG_DOWNLOAD_PROGRESS = 5;
    private static final byte MSG_UPDATE_MONTH_DATA = 6;

    /**
     * The report types the popup can offer. getSelectableValue changes this shared list in place,
     * taking the current type out and adding it back at the end, so its order can change between
     * calls.
     */
    private static final ArrayList<Byte> reportTypes;

    static {
        reportTypes = new ArrayList<>();
        reportTypes.add(REPORT_DAY);
        reportTypes.add(REPORT_MONTH);
    }

    /**
     * Label text size used by every axis of every chart in both report modes.
     */
    private int chartLabelTextSize = 8;

    private SharedPreferences mSetting;
    /**
     * loadDialog covers the month data load and is dismissed by the handler; progressDialog shows
     * sync progress from 0 to 100 and is closed by hideDialog.
     */
    private ProgressDialog loadDialog;
    private ProgressDialog progressDialog;

    /**
     * Database singletons from initData. They hold summaries, per-minute details and analyses,
     * keyed by device address and start time.
     */
    private DetailDao detailDao;
    private SummaryDao summaryDao;
    private AnalysisDao analysisDao;

    private View reportView;
    private View tipsView;
    private View dayReportLayout;
    private View monthReportLayout;
    private TextView tvReportType;
    private ImageView ivPre;
    private ImageView ivNext;
    private TextView tvDate;
    private ImageView ivSync;

    private RoundProgressBar roundBar;
    private TextView tvLevel;
    private TextView tvSleepTime;
    private TextView tvSleepDuration;

    /**
     * Both text views take a name from SleepUtil.QUOTA_NAMES, indexed by the analysis's best and
     * worst quota.
     */
    private TextView tvBestIndicator;  // indicator with best score
    private TextView tvWorstIndicator; // indicator with lowest scores

    /**
     * Each tip and icon array has levelCount slots, one per level. Only the slot for the night's
     * level is filled or shown; the rest are cleared.
     */
    private TextView[] asleepTips; // one per level
    private ImageView[] asleepLevelIcon;

    private TextView[] bodyMoveTips;
    private ImageView[] bodyMoveIcon;

    private TextView[] leaveBedTips;
    private ImageView[] leaveBedIcon;

    private TextView[] breathPauseTips;
    private ImageView[] breathPauseIcon;

    private TextView[] breathPauseTimeTips;
    private ImageView[] breathPauseTimeIcon;

    private TextView[] daHanTips;
    private ImageView[] daHanIcon;


    /**
     * Text lines under the day charts: total sleep duration, and deep sleep duration with its
     * share of the night.
     */
    private TextView tvDetailSleepDuration;

    private TextView tvDetailDeepDuration;

    /**
     * Each chart view is paired with the data object last given to it. The data objects are
     * rebuilt on every redraw.
     */
    private LineChartView heartChart;
    private LineChartData heartData;
    private LineChartView breathChart;
    private LineChartData breathData;
    private ColumnChartView sleepStateChart;
    private ColumnChartData sleepStateData;

    /**
     * Month report charts, one column per day of the selected month.
     */
    private ColumnChartView sleepQualityChart;
    private ColumnChartData sleepQualityData;
    private ColumnChartView asleepTimeChart;
    private ColumnChartData asleepTimeData;
    private ColumnChartView bodyMoveChart;
    private ColumnChartData bodyMoveData;
    private ColumnChartView leaveBedChart;
    private ColumnChartData leaveBedData;
    private ColumnChartView breathPauseChart;
    private ColumnChartData breathPauseData;
    private ColumnChartView snoreChart;
    private ColumnChartData snoreData;
    private ColumnChartView deepLightSleepChart;
    private ColumnChartData deepLightSleepData;

    /**
     * The picker popup built by createDayPop or createMonthPop. Each click on the date text
     * replaces it.
     */
    private PopupWindow datePop;
    private CalendarAdapter mAdapter;//日历gridview中的适配器
    /**
     * mYear stays 0 until month mode first needs it; initReportType reads 0 as unset. mMonth is
     * zero-based like Calendar.MONTH, and the month grid uses it as a cell position.
     */
    private int mYear;//年
    private int mMonth;//月
    /**
     * Views of the current picker popup. createDayPop and createMonthPop reassign them, and the
     * arrow listeners use whichever popup was built last.
     */
    private PopCalendarView calendarview;
    private ReportTypePop reportTypePop;
    private TextView tvDatePopTitle;
    private ImageView ivPreDate;
    private ImageView ivNextDate;

    /**
     * Number of levels per indicator. It sizes the tip and icon arrays and sets how many
     * "_l1".."_l4" style ids findView looks up.
     */
    private final byte levelCount = 4;

    /**
     * timeFormat labels chart minutes and the sleep time range. decimalFormat prints the
     * deep-sleep percentage with one decimal, so 21.967 becomes "22.0".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * dayAnalysis is the night shown in day mode, or null when none is known. monthData holds the
     * month indices that have reports in mYear. monthAnalysis holds the shown month's analyses.
     * The last two are written by the findData thread and read on the UI thread after
     * MSG_UPDATE_MONTH_DATA.
     */
    private Analysis dayAnalysis;
    private List<Integer> monthData = null;
    private List<Analysis> monthAnalysis = null;

    private BleHelper bleHelper;
    /**
     * Static, so the chosen report type is shared by every instance of this fragment and outlives
     * any one of them.
     */
    private static byte reportType = REPORT_DAY;
    private BleDevice device;

    /**
     * Built with the no-argument Handler, so messages run on the looper of the thread that creates
     * the fragment. The BLE callback and the worker threads use it to reach the UI.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment has been detached. Without this check,
            // dialogs and views would be touched with no host.
            if (!isAdded()) {
                return;
            }
            if (msg.what == MSG_UPDATE_MONTH_DATA) {
                // loadDialog was shown by initMonthReport before findData started, so this closes
                // it once the data is in monthData and monthAnalysis.
                loadDialog.dismiss();
                initMonthReportView();
            } else if (msg.what == MSG_DOWNLOAD_PROGRESS) {
                // arg1 is the percentage computed in the detail callback.
                progressDialog.setProgress(msg.arg1);
            } else if (msg.what == MSG_DOWNLOAD_SUMMARY_SUCCESS) {
                // len is fixed when the message is handled. The worker then asks for exactly that
                // many details, in summList order, one at a time.
                final int len = summList.size();
                if (len > 0) {
                    // 逐条查询详情，每条返回后再查询下一条
                    new Thread() {
                        public void run() {
                            // A failed answer sets detailCount to -1, which ends the loop.
                            for (int i = 0; i < len && detailCount == i; i++) {
                                // The request is sent before the lock is taken. The callback may
                                // answer before the wait starts, which is why the wait is guarded
                                // by the inner while.
                                bleHelper.queryDetail(summList.get(i).getStartTime());

                                synchronized (lock) {
                                    try {
                                        // The answer may already be in before the wait starts.
                                        while (detailCount == i) {
                                            lock.wait();//等待详情数据返回
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }.start();
                } else {
                    // No new summaries since the saved start time. The progress dialog opened by
                    // the sync is closed here, because no detail message will follow.
                    Toast.makeText(mActivity, R.string.tips_download_no_data, Toast.LENGTH_SHORT).show();
                    hideDialog();
                }
            } else if (msg.what == MSG_DOWNLOAD_SUMMARY_FAIL) {
                // A failed summary query ends the sync without any detail request.
                hideDialog();
                Toast.makeText(mActivity, R.string.tips_download_data_fail, Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_DOWNLOAD_DETAIL_FAIL) {
                // Sent by the callback after it sets detailCount to -1. That value also ends the
                // worker's loop.
                hideDialog();
                Toast.makeText(mActivity, R.string.tips_download_data_fail, Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_DOWNLOAD_DETAIL_SUCCESS) {
                hideDialog();
                // After a full sync the day report shows the newest analysis, the last one downloaded,
                // or keeps the shown one when no downloaded night had any minutes.
                dayAnalysis = anList.isEmpty() ? dayAnalysis : anList.get(anList.size() - 1);
                initDayReportView(dayAnalysis);
            }
        }
    };

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");

    /**
     * Orders bytes ascending. getSelectableValue uses it to sort the report types offered in the
     * popup.
     */
    private Comparator<Byte> comparator = new Comparator<Byte>() {
        public int compare(Byte d1, Byte d2) {
            return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
        }
    };

    /**
     * report type selected
     */
    private ReportTypePop.OnTypeSelectedListener typeSelectedListener = new ReportTypePop.OnTypeSelectedListener() {
        @Override
        public void onTypeSelected(byte type) {
            // The new type goes into the static reportType, then initReportType switches the
            // layout and loads the report for it.
            reportType = type;
            initReportType();
        }
    };

    /**
     * Filled during one sync and cleared when the next starts. summList order decides the detail
     * request order, and each detail takes its start time from summList at the same position.
     * anList gets one entry only for details with data.
     */
    private List<Summary> summList = new ArrayList<Summary>();
    private List<Detail> detailList = new ArrayList<Detail>();
    private List<Analysis> anList = new ArrayList<Analysis>();
    /**
     * Monitor shared by the worker thread that requests details and the BLE callback that answers
     * them.
     */
    private Object lock = new Object();
    /**
     * The detail answers taken so far in this sync, or -1 after a failed one. Guarded by lock.
     */
    private int detailCount;

    /**
     * Handles BLE answers. A type 1003 answer carries summary records; a type 1004 answer carries
     * the per-minute detail of one night. Any other type is ignored.
     */
    private IBaseCallback callback = new IBaseCallback() {

        @Override
        public void onDataCallback(CallbackData cd) {
            // Answers that arrive after the activity is gone are dropped, so nothing is stored or
            // posted for them.
            if (!ActivityUtil.isActivityAlive(mActivity)) {
                return;
            }
            // A summary answer adds its records to summList, saves them and posts success; a
            // failed answer posts failure only.
            if (cd.getType() == 1003) {
                LogUtil.log(TAG + " dowload summary cd:" + cd);
                if (cd.isSuccess()) {
                    ByteBuffer data = (ByteBuffer) cd.getResult();
                    // Each summary record takes 8 bytes, so a 24-byte buffer holds 3 records. A
                    // null buffer gives -1 and the loop adds nothing, but success is still posted
                    // and the handler then sees an empty list.
                    int len = data == null ? -1 : data.capacity() / 8;
                    LogUtil.log(TAG + " dowload summary len:" + len);
                    for (int i = 0; i < len; i++) {
                        // Record layout: a 4-byte start time in seconds, a 2-byte record count,
                        // then 2 bytes that are skipped. The buffer is read at its current
                        // position.
                        int stime = data.getInt();
                        int count = data.getShort();
                        data.get();
                        data.get();
                        Calendar calendar = Calendar.getInstance();
                        // The year, month and day are read from the start time moved back by 18001
                        // seconds. The stored startTime keeps the value as received, so the two
                        // can fall on different calendar days.
                        calendar.setTimeInMillis((stime - 18001) * 1000L);
                        short year = (short) calendar.get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based, so the stored month follows that
                        // numbering.
                        byte month = (byte) calendar.get(Calendar.MONTH);
                        byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                        LogUtil.log(TAG + " dowload i:" + i + ",stime:" + stime + ",date:" + StringUtil.DATE_FORMAT.format(new Date(stime * 1000L)) + ",count:" + count + ",y:" + year + ",m:" + month + ",d:" + day);
                        Summary sum = new Summary();
                        sum.setDeviceAddr(device.getAddress());
                        sum.setStartTime(stime);
                        sum.setRecordCount(count);
                        sum.setYear(year);
                        sum.setMonth(month);
                        sum.setDay(day);
                        summList.add(sum);
                    }
                    // The whole batch is saved before the handler starts detail requests.
                    summaryDao.addSummary(summList);
                    handler.sendEmptyMessage(MSG_DOWNLOAD_SUMMARY_SUCCESS);
                } else {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_SUMMARY_FAIL);
                }
            } else if (cd.getType() == 1004) {
                LogUtil.log(TAG + " dowload detail idx----------" + detailList.size() + ",cd:" + cd);
                if (cd.isSuccess()) {
                    ByteBuffer data = (ByteBuffer) cd.getResult();
                    // A detail record is 4 bytes per minute: heart rate, breath rate, status and
                    // status value. 480 bytes gives 120 samples. A null buffer gives -1 and an
                    // empty one gives 0; neither adds a Detail, but both still wake the querying
                    // thread below, and count as answered.
                    int len = data == null ? -1 : data.capacity() / 4;
                    LogUtil.log(TAG + " dowload detail len:" + len);
                    if (len > 0) {
                        short[] hrs = new short[len];
                        short[] brs = new short[len];
                        byte[] status = new byte[len];
                        byte[] statusVal = new byte[len];
                        for (int i = 0; i < len; i++) {
                            // The masks read heart and breath rates as unsigned values from 0 to
                            // 255. Status bytes are kept as they are.
                            hrs[i] = (short) (data.get() & 0xFF);
                            brs[i] = (short) (data.get() & 0xFF);
                            status[i] = data.get();
                            statusVal[i] = data.get();
                        }
                        Detail detail = new Detail();
                        detail.setDeviceAddr(device.getAddress());
                        // The detail is paired with its summary by position, the number of answers
                        // before this one. This holds only while responses arrive one by one in
                        // request order.
                        detail.setStartTime(summList.get(detailCount).getStartTime());
                        detail.setHeartRate(hrs);
                        detail.setBreathRate(brs);
                        detail.setStatus(status);
                        detail.setStatusValue(statusVal);
                        detailList.add(detail);

                        // SleepUtil turns the minute samples into a scored Analysis. Address and
                        // start time are copied from the detail so the analysis can be found by
                        // the same key as its detail.
                        Analysis analysis = SleepUtil.sleepAnalysis(detail);
                        analysis.setDeviceAddr(detail.getDeviceAddr());
                        analysis.setStartTime(detail.getStartTime());
                        anList.add(analysis);
                    }
                    // Notify happens after the detail is stored, so the worker's next request sees
                    // an up-to-date detailCount.
                    synchronized (lock) {
                        detailCount++;
                        lock.notify();//唤醒等待中的查询线程
                    }
                    // The percentage is rounded down: 2 of 3 answers gives floor(66.67) = 66, and
                    // the last answer gives 100.
                    int progress = (int) Math.floor(((float) detailCount / summList.size()) * 100);
                    handler.obtainMessage(MSG_DOWNLOAD_PROGRESS, progress, 0).sendToTarget();
                    // Only the final answer saves the batch. If a failure ends the sync first,
                    // nothing from the detail phase is stored, and neither is the new start time.
                    if (detailCount == summList.size()) {
                        // set the start time of the last summary as the start time of historical data
                        int stime = summList.get(summList.size() - 1).getStartTime();
                        // The next sync starts one second after this value, so summaries saved in
                        // this run are not asked for again.
                        AppConfig.saveReportStartTime(GlobalInfo.getUser().getAccount(), device.getAddress(), stime);
                        detailDao.addDetail(detailList);
                        analysisDao.addAnalysis(anList);
                        handler.sendEmptyMessage(MSG_DOWNLOAD_DETAIL_SUCCESS);
                    }
                } else {
                    // A failed answer wakes the worker with detailCount = -1, which fails its loop
                    // test; no more requests are sent.
                    synchronized (lock) {
                        detailCount = -1;
                        lock.notify();
                    }
                    handler.sendEmptyMessage(MSG_DOWNLOAD_DETAIL_FAIL);
                }
            }
        }

        @Override
        public void onBleStateChanged(CONNECTION_STATE state) {
        }
    };

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_sleepreport;
    }

    /**
     * Sets up the helpers and singletons that initUI, the sync click and the popups use:
     * preferences, the type popup, the BLE helper and the three DAOs.
     */
    @Override
    protected void initData() {
        mSetting = mActivity.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
        reportTypePop = new ReportTypePop(mActivity);
        bleHelper = BleHelper.getInstance(mActivity);
        summaryDao = SummaryDao.getInstance(mActivity);
        detailDao = DetailDao.getInstance(mActivity);
        analysisDao = AnalysisDao.getInstance(mActivity);
    }

    /**
     * Binds every view the day and month reports use. The level tips and icons are found by
     * generated resource names rather than fixed ids.
     */
    @Override
    protected void findView(View view) {
        reportView = view.findViewById(R.id.layout_report);
        tipsView = view.findViewById(R.id.layout_no_report);
        tvReportType = (TextView) view.findViewById(R.id.tv_report_type);
        ivPre = (ImageView) view.findViewById(R.id.iv_pre);
        ivNext = (ImageView) view.findViewById(R.id.iv_next);
        tvDate = (TextView) view.findViewById(R.id.tv_date);
        roundBar = (RoundProgressBar) view.findViewById(R.id.roundBar);
        tvLevel = (TextView) view.findViewById(R.id.tv_sleep_level);
        tvSleepTime = (TextView) view.findViewById(R.id.tv_sleep_time);
        tvSleepDuration = (TextView) view.findViewById(R.id.tv_sleep_duration);
        tvBestIndicator = (TextView) view.findViewById(R.id.tv_best_indicator);
        tvWorstIndicator = (TextView) view.findViewById(R.id.tv_worst_indicator);

        dayReportLayout = view.findViewById(R.id.layout_report_day);
        monthReportLayout = view.findViewById(R.id.layout_report_month);

        heartChart = (LineChartView) view.findViewById(R.id.chart_heart);
        breathChart = (LineChartView) view.findViewById(R.id.chart_breath);
        sleepStateChart = (ColumnChartView) view.findViewById(R.id.chart_sleep_state);

        sleepQualityChart = (ColumnChartView) view.findViewById(R.id.chart_sleep_quality);
        asleepTimeChart = (ColumnChartView) view.findViewById(R.id.chart_asleep_time);
        bodyMoveChart = (ColumnChartView) view.findViewById(R.id.chart_body_move);
        leaveBedChart = (ColumnChartView) view.findViewById(R.id.chart_leave_bed);
        breathPauseChart = (ColumnChartView) view.findViewById(R.id.chart_breath_pause);
        snoreChart = (ColumnChartView) view.findViewById(R.id.chart_snore);
        deepLightSleepChart = (ColumnChartView) view.findViewById(R.id.chart_deep_light_sleep);

        // Each array gets levelCount slots, matching the ids looked up below.
        asleepTips = new TextView[levelCount];
        asleepLevelIcon = new ImageView[levelCount];
        bodyMoveTips = new TextView[levelCount];
        bodyMoveIcon = new ImageView[levelCount];
        leaveBedTips = new TextView[levelCount];
        leaveBedIcon = new ImageView[levelCount];
        breathPauseTips = new TextView[levelCount];
        breathPauseIcon = new ImageView[levelCount];
        breathPauseTimeTips = new TextView[levelCount];
        breathPauseTimeIcon = new ImageView[levelCount];
        daHanTips = new TextView[levelCount];
        daHanIcon = new ImageView[levelCount];
        for (int i = 0; i < levelCount; i++) {
            // Resource names are built by suffix, so the layout must declare ids such as
            // tv_asleep_time_l1 through tv_asleep_time_l4. For a missing name getIdentifier
            // returns 0, and the lookup then gives no view.
            int id = getResources().getIdentifier("tv_asleep_time_l" + (i + 1), "id", mActivity.getPackageName());
            asleepTips[i] = (TextView) view.findViewById(id);
            id = getResources().getIdentifier("iv_asleep_time_l" + (i + 1), "id", mActivity.getPackageName());
            asleepLevelIcon[i] = (ImageView) view.findViewById(id);

            id = getResources().getIdentifier("tv_body_move_l" + (i + 1), "id", mActivity.getPackageName());
            bodyMoveTips[i] = (TextView) view.findViewById(id);
            id = getResources().getIdentifier("iv_body_move_l" + (i + 1), "id", mActivity.getPackageName());
            bodyMoveIcon[i] = (ImageView) view.findViewById(id);

            id = getResources().getIdentifier("tv_leave_bed_l" + (i + 1), "id", mActivity.getPackageName());
            leaveBedTips[i] = (TextView) view.findViewById(id);
            id = getResources().getIdentifier("iv_leave_bed_l" + (i + 1), "id", mActivity.getPackageName());
            leaveBedIcon[i] = (ImageView) view.findViewById(id);

            id = getResources().getIdentifier("tv_breath_pause_l" + (i + 1), "id", mActivity.getPackageName());
            breathPauseTips[i] = (TextView) view.findViewById(id);
            id = getResources().getIdentifier("iv_breath_pause_l" + (i + 1), "id", mActivity.getPackageName());
            breathPauseIcon[i] = (ImageView) view.findViewById(id);

            id = getResources().getIdentifier("tv_breath_pause_t" + (i + 1), "id", mActivity.getPackageName());
            breathPauseTimeTips[i] = (TextView) view.findViewById(id);
            id = getResources().getIdentifier("iv_breath_pause_t" + (i + 1), "id", mActivity.getPackageName());
            breathPauseTimeIcon[i] = (ImageView) view.findViewById(id);

            id = getResources().getIdentifier("tv_da_han_l" + (i + 1), "id", mActivity.getPackageName());
            daHanTips[i] = (TextView) view.findViewById(id);
            id = getResources().getIdentifier("iv_da_han_l" + (i + 1), "id", mActivity.getPackageName());
            daHanIcon[i] = (ImageView) view.findViewById(id);
        }

        tvDetailSleepDuration = (TextView) view.findViewById(R.id.tv_detail_sleep_duration);
        tvDetailDeepDuration = (TextView) view.findViewById(R.id.tv_detail_deep_sleep_duration);

        ivSync = (ImageView) view.findViewById(R.id.iv_sync);
    }

    /**
     * Routes the type label, date label, arrow and sync clicks to onClick in this class.
     */
    @Override
    protected void initListener() {
        reportTypePop.setTypeSelectedListener(typeSelectedListener);
        tvReportType.setOnClickListener(this);
        tvDate.setOnClickListener(this);
        ivPre.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        ivSync.setOnClickListener(this);
    }

    /**
     * Picks the latest stored night for the bound device as the day report. It builds both
     * dialogs, then draws the report for the current type.
     */
    @Override
    protected void initUI() {
        device = GlobalInfo.getUserDevice();
        // Without a bound device, dayAnalysis stays null and the day report shows the empty tips
        // view.
        if (device != null) {
            dayAnalysis = analysisDao.getLastAnalysis(device.getAddress());
        }

        // The sync dialog cannot be dismissed by Back or an outside touch. Only hideDialog closes
        // it, on completion, failure or when no data is found.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置水平进度条
        progressDialog.setMax(100);//设置进度条的最大值
        progressDialog.setIcon(android.R.drawable.ic_dialog_info);// 设置 提示的title的图标，默认是没有的
        progressDialog.setTitle(R.string.title_download_history_data);//设置提示的title
        progressDialog.setMessage(getString(R.string.msg_download_history_data));
        progressDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
        progressDialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条

        // Indeterminate dialog used while findData reads the month report. It also cannot be
        // cancelled by the user.
        loadDialog = new ProgressDialog(mActivity);
        loadDialog.setIcon(android.R.drawable.ic_dialog_info);// 设置 提示的title的图标，默认是没有的
        loadDialog.setTitle(R.string.month_report);//设置提示的title
        loadDialog.setMessage(getString(R.string.tips_loading_data));
        loadDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
        loadDialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条


        initReportType();
        initDayReportView(dayAnalysis);
    }


    /**
     * Switches to the day layout and redraws it from dayAnalysis. The isAdded check skips view
     * work when the fragment is detached.
     */
    private void initDayReport() {
        if (!isAdded()) {
            return;
        }
        dayReportLayout.setVisibility(View.VISIBLE);
        monthReportLayout.setVisibility(View.GONE);
        initDayReportView(dayAnalysis);
    }

    /**
     * Switches to the month layout and starts an asynchronous load for mYear and mMonth. The
     * charts are drawn later by the handler.
     */
    private void initMonthReport() {
        if (!isAdded()) {
            return;
        }
        dayReportLayout.setVisibility(View.GONE);
        monthReportLayout.setVisibility(View.VISIBLE);

        loadDialog.show();
        findData(mYear, mMonth);
    }

    /**
     * Fills every day report view from one analysis, or shows the empty tips view and today's date
     * when the analysis is null.
     */
    private void initDayReportView(Analysis analysis) {
        if (analysis != null) {
            tipsView.setVisibility(View.GONE);
            reportView.setVisibility(View.VISIBLE);

            // Analysis times are seconds, so they are multiplied by 1000 before use as Date
            // milliseconds.
            tvDate.setText(StringUtil.SIMPLE_DATE_FORMAT.format(new Date(analysis.getDayTime() * 1000L)));

            LogUtil.log(TAG + " initDayReportView score:" + analysis.getScore());
            roundBar.setCricleColor(SleepUtil.getReportColor(mActivity, analysis.getScore()));
            tvLevel.setText(SleepUtil.getSleepLevel(mActivity, analysis.getScore()));

            // Duration is in minutes. 437 minutes gives hour 7 and minute 17, and both numbers are
            // enlarged within the formatted text.
            int hour = analysis.getDuration() / 60;
            int minute = analysis.getDuration() % 60;
            String str = getString(R.string.sleep_duration_, hour, minute);
            SpannableString span = new SpannableString(str);
            // The first span enlarges the hour digits starting at index 0, so the formatted string
            // must begin with the hour. The minute digits are found by the first occurrence of
            // their text after the hour digits.
            span.setSpan(new RelativeSizeSpan(1.8f), 0, String.valueOf(hour).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            int idx = str.indexOf(String.valueOf(minute), String.valueOf(hour).length());
            span.setSpan(new RelativeSizeSpan(1.8f), idx, idx + String.valueOf(minute).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvSleepDuration.setText(span);
            // The shown range runs from the start time to the start time plus the duration. A
            // 23:10 start with 437 minutes shows "23:10~06:27".
            int stime = analysis.getStartTime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(stime * 1000L);
            String st = timeFormat.format(cal.getTime());
            cal.add(Calendar.MINUTE, analysis.getDuration());
            String se = timeFormat.format(cal.getTime());
            tvSleepTime.setText(st + "~" + se);

            // The best and worst quota values are used as indexes into QUOTA_NAMES, so they must
            // be valid positions in that array.
            tvBestIndicator.setText(SleepUtil.QUOTA_NAMES[analysis.getBestQuota()]);
            tvWorstIndicator.setText(SleepUtil.QUOTA_NAMES[analysis.getWorstQuota()]);

            // Each call clears its level row and then marks the one level the analysis falls in.
            initAsleepTime(analysis);
            initBodyMove(analysis);
            initLeaveBed(analysis);
            initBreathPause(analysis);
            initBreathPauseTime(analysis);
            initSnore(analysis);

            // str still holds the formatted total duration from above, so this line repeats it
            // with a label.
            String sd = getString(R.string.sleep_duration) + ": " + str;
            tvDetailSleepDuration.setText(sd);

            // The deep-sleep text reuses hour, minute and str. 96 deep minutes out of 437 gives
            // "1" hour, "36" minutes and 96 / 437 * 100 = 21.97, printed as "22.0".
            hour = analysis.getDeepTime() / 60;
            minute = analysis.getDeepTime() % 60;
            str = getString(R.string.sleep_duration_, hour, minute);
            String per = decimalFormat.format((float) analysis.getDeepTime() / (float) analysis.getDuration() * 100F);
            String dd = getString(R.string.deep_sleep_duration) + ": " + str + ", " + getString(R.string.per_, per) + "%";
            tvDetailDeepDuration.setText(dd);

            // The minute samples for the heart and breath charts come from the stored detail with
            // the same address and start time. The chart methods read its arrays directly.
            Detail detail = detailDao.getDetail(analysis.getDeviceAddr(), analysis.getStartTime());
            initHeartChart(detail);
            initBreathChart(detail);
            // The sleep state chart uses the analysis, not the detail. It reads one state per
            // minute from getSleepState.
            initSleepStateChart(analysis);
        } else {
            tipsView.setVisibility(View.VISIBLE);
            reportView.setVisibility(View.GONE);

            tvDate.setText(StringUtil.SIMPLE_DATE_FORMAT.format(new Date()));
        }
    }

    /**
     * Draws all month charts when the loaded month has analyses, otherwise shows the tips view.
     * The date label is set in both cases.
     */
    private void initMonthReportView() {
        int size = monthAnalysis == null ? 0 : monthAnalysis.size();
        if (size > 0) {
            tipsView.setVisibility(View.GONE);
            reportView.setVisibility(View.VISIBLE);

            // The month is shown one-based with two digits, so mMonth 0 prints as "01".
            tvDate.setText(String.format("%4d-%02d", mYear, mMonth + 1));

            initSleepQualityChart();
            initAsleepTimeChart();
            initBodyMoveChart();
            initLeaveBedChart();
            initBreathPauseChart();
            initSnoreChart();
            initDeepLightSleepChart();
        } else {
            tipsView.setVisibility(View.VISIBLE);
            reportView.setVisibility(View.GONE);

            tvDate.setText(String.format("%4d-%02d", mYear, mMonth + 1));
        }
    }

    /**
     * Plots one heart rate point per minute. Each x label is the clock time of that minute,
     * counted from the detail's start time.
     */
    private void initHeartChart(Detail detail) {
        short[] hrs = detail.getHeartRate();
        int len = hrs.length;
        List<Line> lines = new ArrayList<Line>();
        List<PointValue> values = new ArrayList<PointValue>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        for (int i = 0; i < len; i++) {
            PointValue value = new PointValue(i, hrs[i]);
            values.add(value);

            AxisValue xLabel = new AxisValue(i);
            // Sample i is the minute i after the start, so its label is startTime + i * 60
            // seconds.
            xLabel.setLabel(timeFormat.format(new Date((detail.getStartTime() + i * 60) * 1000L)));
            xLabels.add(xLabel);
        }
        // Five characters fit an "HH:mm" label.
        axisX.setMaxLabelChars(5);
        axisX.setValues(xLabels);

        Line line = new Line(values);
        line.setStrokeWidth(1);
        line.setColor(Color.WHITE);
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(false);
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(false);
        line.setHasLines(true);
        line.setHasPoints(false);
        lines.add(line);

        heartData = new LineChartData(lines);
        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        heartData.setAxisXBottom(axisX);
        heartData.setAxisYLeft(axisY);
        // Negative infinity as the base value keeps the area under the line unfilled, so only the
        // stroke shows.
        heartData.setBaseValue(Float.NEGATIVE_INFINITY);

        heartChart.setLineChartData(heartData);

        // Automatic viewport calculation is turned off so the fixed range below stays. Touch,
        // selection, zoom and scroll are off as well.
        heartChart.setViewportCalculationEnabled(false);
        heartChart.setValueTouchEnabled(false);
        heartChart.setValueSelectionEnabled(false);
        heartChart.setZoomEnabled(false);
        heartChart.setScrollEnabled(false);
        // The y range is fixed at 0 to 160 whatever the data. The x range spans the first to the
        // last sample, so 480 samples give 0 to 479.
        Viewport v = new Viewport(heartChart.getMaximumViewport());
        v.bottom = 0;
        v.top = 160;
        v.left = 0;
        v.right = len - 1;
        heartChart.setMaximumViewport(v);
        heartChart.setCurrentViewport(v);
    }

    /**
     * Builds the breath chart the same way as the heart chart, but from breath rates and with a
     * fixed y range of 0 to 30.
     */
    private void initBreathChart(Detail detail) {
        short[] brs = detail.getBreathRate();
        int len = brs.length;
        List<Line> lines = new ArrayList<Line>();
        List<PointValue> values = new ArrayList<PointValue>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        for (int i = 0; i < len; i++) {
            PointValue value = new PointValue(i, brs[i]);
            values.add(value);

            AxisValue xLabel = new AxisValue(i);
            xLabel.setLabel(timeFormat.format(new Date((detail.getStartTime() + i * 60) * 1000L)));
            xLabels.add(xLabel);
        }
        axisX.setMaxLabelChars(5);
        axisX.setValues(xLabels);

        Line line = new Line(values);
        line.setStrokeWidth(1);
        line.setColor(Color.WHITE);
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(false);
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(false);
        line.setHasLines(true);
        line.setHasPoints(false);
        lines.add(line);

        breathData = new LineChartData(lines);
        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        breathData.setAxisXBottom(axisX);
        breathData.setAxisYLeft(axisY);
        breathData.setBaseValue(Float.NEGATIVE_INFINITY);

        breathChart.setLineChartData(breathData);
        breathChart.setViewportCalculationEnabled(false);
        breathChart.setValueTouchEnabled(false);
        breathChart.setValueSelectionEnabled(false);
        breathChart.setZoomEnabled(false);
        breathChart.setScrollEnabled(false);
        Viewport v = new Viewport(breathChart.getMaximumViewport());
        v.bottom = 0;
        v.top = 30;
        v.left = 0;
        v.right = len - 1;
        breathChart.setMaximumViewport(v);
        breathChart.setCurrentViewport(v);
    }

    /**
     * Draws one full-width column per minute, coloured by that minute's sleep state. Every column
     * has the same height, so colour alone shows the state.
     */
    private void initSleepStateChart(Analysis analysis) {
        byte[] states = analysis.getSleepState();
        int len = states.length;
        List<Column> columns = new ArrayList<Column>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        for (int i = 0; i < len; i++) {
            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            // The height of 4 is above the viewport top of 3.15, so each column fills the whole
            // visible height.
            SubcolumnValue val = new SubcolumnValue(4, SleepUtil.getSleepStateColor(mActivity, states[i]));
            values.add(val);

            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);

            AxisValue xLabel = new AxisValue(i);
            xLabel.setLabel(timeFormat.format(new Date((analysis.getStartTime() + i * 60) * 1000L)));
            xLabels.add(xLabel);
        }
        axisX.setMaxLabelChars(5);
        axisX.setValues(xLabels);

        // Fixed y labels: an empty one at 0, then wake, light and deep at 1, 2 and 3. They name
        // the bands, not the column heights.
        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> yLabels = new ArrayList<AxisValue>();
        AxisValue yLabel = new AxisValue(0);
        yLabel.setLabel("");
        yLabels.add(yLabel);
        yLabel = new AxisValue(1);
        yLabel.setLabel(getString(R.string.sleep_state_wake));
        yLabels.add(yLabel);
        yLabel = new AxisValue(2);
        yLabel.setLabel(getString(R.string.sleep_state_light));
        yLabels.add(yLabel);
        yLabel = new AxisValue(3);
        yLabel.setLabel(getString(R.string.sleep_state_deep));
        yLabels.add(yLabel);
        axisY.setMaxLabelChars(4);
        axisY.setValues(yLabels);

        sleepStateData = new ColumnChartData(columns);
        sleepStateData.setAxisXBottom(axisX);
        sleepStateData.setAxisYLeft(axisY);
        // A fill ratio of 1 leaves no gap between columns, so neighbouring minutes read as one
        // band.
        sleepStateData.setFillRatio(1F);
        sleepStateChart.setColumnChartData(sleepStateData);

        sleepStateChart.setViewportCalculationEnabled(false);
        sleepStateChart.setValueTouchEnabled(false);
        sleepStateChart.setValueSelectionEnabled(false);
        sleepStateChart.setZoomEnabled(false);
        sleepStateChart.setScrollEnabled(false);
        // Raising the bottom and top by 0.15 keeps the three labels away from the chart edges
        // while every column still covers the visible range.
        float yOffset = 0.15F;
        float xOffset = 0F;
        Viewport v = new Viewport(sleepStateChart.getMaximumViewport());
        v.bottom = yOffset;
        v.top = 3F + yOffset;
        v.left = -xOffset;
        v.right = len - 1 - xOffset;
        sleepStateChart.setMaximumViewport(v);
        sleepStateChart.setCurrentViewport(v);
    }


    /**
     * One column per day of mYear/mMonth. Days with a positive score get a coloured bar whose
     * height comes from the sleep level; other days get an empty column.
     */
    private void initSleepQualityChart() {
        sleepQualityChart.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        // The day is set to 1 before the year and month. Otherwise a current day of 31 could roll
        // a shorter target month into the next one when the fields are resolved.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int yOffset = 3;
        List<Column> columns = new ArrayList<Column>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        // j walks monthAnalysis alongside the days and moves on only when the analysis falls on
        // day i+1. This needs the analyses in ascending day order. With analyses for days 3 and 5,
        // days 1, 2 and 4 stay empty; a second analysis for the same day is never matched, and the
        // walk stops there.
        int j = 0;
        for (int i = 0; i < days; i++) {
            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            byte score = 0;
            if (monthAnalysis != null && j < monthAnalysis.size()) {
                Analysis analysis = monthAnalysis.get(j);
                // cal is reused for each lookup. clear then setTimeInMillis gives the analysis's
                // own day in the default time zone.
                cal.clear();
                cal.setTimeInMillis(analysis.getDayTime() * 1000L);
                if (cal.get(Calendar.DAY_OF_MONTH) == (i + 1)) {
                    score = analysis.getScore();
                    j++;
                }
            }

            SubcolumnValue val;
            // A score of 0 counts as no report, the same as a missing day.
            if (score > 0) {
                byte level = SleepUtil.getSleepLevel(score);
                int[] vals = SleepUtil.getReportValueByLevel(mActivity, level);
                // getReportValueByLevel gives the colour in [0] and the height in [1]. yOffset is
                // added because the viewport bottom is 3, so 3 units of each bar sit below the
                // visible area.
                val = new SubcolumnValue(vals[1] + yOffset, vals[0]);
            } else {
                val = new SubcolumnValue(0, 0);
            }
            values.add(val);

            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);

            AxisValue xLabel = new AxisValue(i);
            xLabel.setLabel(String.format("%d", (i + 1)));
            xLabels.add(xLabel);
        }
        axisX.setMaxLabelChars(0);
        axisX.setValues(xLabels);

        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> yLabels = new ArrayList<AxisValue>();
        AxisValue yLabel = new AxisValue(0);
        yLabel.setLabel("");
        yLabels.add(yLabel);
        // Rating labels at 25, 50, 75 and 100 mark where the level heights are placed.
        yLabel = new AxisValue(25);
        yLabel.setLabel(getString(R.string.report_bad));
        yLabels.add(yLabel);
        yLabel = new AxisValue(50);
        yLabel.setLabel(getString(R.string.report_general));
        yLabels.add(yLabel);
        yLabel = new AxisValue(75);
        yLabel.setLabel(getString(R.string.report_good));
        yLabels.add(yLabel);
        yLabel = new AxisValue(100);
        yLabel.setLabel(getString(R.string.report_superb));
        yLabels.add(yLabel);
        axisY.setMaxLabelChars(4);
        axisY.setValues(yLabels);

        sleepQualityData = new ColumnChartData(columns);
        sleepQualityData.setAxisXBottom(axisX);
        sleepQualityData.setAxisYLeft(axisY);
        sleepQualityChart.setColumnChartData(sleepQualityData);

        sleepQualityChart.setViewportCalculationEnabled(false);
        sleepQualityChart.setValueTouchEnabled(false);
        sleepQualityChart.setValueSelectionEnabled(false);
        sleepQualityChart.setZoomEnabled(false);
        sleepQualityChart.setScrollEnabled(true);
        // Viewport arguments are left, top, right, bottom. The bottom of 3 hides the yOffset part
        // of every bar, and the top of 103 leaves room above 100.
        Viewport maxVP = new Viewport(-0.5F, 103, days - 0.5F, yOffset);
        sleepQualityChart.setMaximumViewport(maxVP);
        // The current window spans 31 column slots from -0.5 to 30.5. Scrolling is on so the user
        // can pan within the maximum viewport.
        Viewport curVP = new Viewport(-0.5F, 103, 30.5F, yOffset);
        sleepQualityChart.setCurrentViewport(curVP);
    }

    /**
     * Bars of minutes to fall asleep for each day, coloured by SleepUtil's asleep level. The
     * tallest bar sets the top of the y range.
     */
    private void initAsleepTimeChart() {
        asleepTimeChart.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int maxAsleepTime = 0;
        List<Column> columns = new ArrayList<Column>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        int j = 0;
        for (int i = 0; i < days; i++) {
            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            int asleepTime = 0;
            // Same ascending day walk as in initSleepQualityChart. Only matched analyses can raise
            // maxAsleepTime.
            if (monthAnalysis != null && j < monthAnalysis.size()) {
                Analysis analysis = monthAnalysis.get(j);
                cal.clear();
                cal.setTimeInMillis(analysis.getDayTime() * 1000L);
                if (cal.get(Calendar.DAY_OF_MONTH) == (i + 1)) {
                    asleepTime = analysis.getAsleepTime();
                    if (asleepTime > maxAsleepTime) {
                        maxAsleepTime = asleepTime;
                    }
                    j++;
                }
            }

            SubcolumnValue val;
            // Zero minutes draws an empty column, whether there was no analysis or a real 0.
            if (asleepTime > 0) {
                byte level = SleepUtil.getAsleepLevel(asleepTime);
                val = new SubcolumnValue(asleepTime, SleepUtil.getColorByLevel(mActivity, level));
            } else {
                val = new SubcolumnValue(0, 0);
            }
            values.add(val);

            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);

            AxisValue xLabel = new AxisValue(i);
            xLabel.setLabel(String.format("%d", (i + 1)));
            xLabels.add(xLabel);
        }
        axisX.setMaxLabelChars(0);
        axisX.setValues(xLabels);

        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        axisY.setMaxLabelChars(2);
        // Unlike the quality chart, the y labels here are generated by the chart from the values.
        axisY.setAutoGenerated(true);

        asleepTimeData = new ColumnChartData(columns);
        asleepTimeData.setAxisXBottom(axisX);
        asleepTimeData.setAxisYLeft(axisY);
        asleepTimeChart.setColumnChartData(asleepTimeData);

        asleepTimeChart.setViewportCalculationEnabled(false);
        asleepTimeChart.setValueTouchEnabled(false);
        asleepTimeChart.setValueSelectionEnabled(false);
        asleepTimeChart.setZoomEnabled(false);
        asleepTimeChart.setScrollEnabled(true);
        // The top equals the largest value, so the tallest bar reaches the top edge.
        Viewport maxVP = new Viewport(-0.5F, maxAsleepTime, days - 0.5F, 0F);
        asleepTimeChart.setMaximumViewport(maxVP);
        Viewport curVP = new Viewport(-0.5F, maxAsleepTime, 30.5F, 0F);
        asleepTimeChart.setCurrentViewport(curVP);
    }

    /**
     * Bars of turn-over counts per day, coloured by SleepUtil's turn-over level. The y range ends
     * at the month's largest count.
     */
    private void initBodyMoveChart() {
        bodyMoveChart.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int maxBodyMoveCount = 0;
        List<Column> columns = new ArrayList<Column>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        int j = 0;
        for (int i = 0; i < days; i++) {
            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            int bodyMoveCount = 0;
            // Same ascending day walk as the other month charts. Each matched analysis moves j
            // forward by one.
            if (monthAnalysis != null && j < monthAnalysis.size()) {
                Analysis analysis = monthAnalysis.get(j);
                cal.clear();
                cal.setTimeInMillis(analysis.getDayTime() * 1000L);
                if (cal.get(Calendar.DAY_OF_MONTH) == (i + 1)) {
                    bodyMoveCount = analysis.getTurnOverCount();
                    if (bodyMoveCount > maxBodyMoveCount) {
                        maxBodyMoveCount = bodyMoveCount;
                    }
                    j++;
                }
            }

            SubcolumnValue val;
            if (bodyMoveCount > 0) {
                byte level = SleepUtil.getTurnOverLevel(bodyMoveCount);
                val = new SubcolumnValue(bodyMoveCount, SleepUtil.getColorByLevel(mActivity, level));
            } else {
                val = new SubcolumnValue(0, 0);
            }
            values.add(val);

            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);

            AxisValue xLabel = new AxisValue(i);
            xLabel.setLabel(String.format("%d", (i + 1)));
            xLabels.add(xLabel);
        }
        axisX.setMaxLabelChars(0);
        axisX.setValues(xLabels);

        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        // Three label characters leave room for counts of three digits.
        axisY.setMaxLabelChars(3);
        axisY.setAutoGenerated(true);

        bodyMoveData = new ColumnChartData(columns);
        bodyMoveData.setAxisXBottom(axisX);
        bodyMoveData.setAxisYLeft(axisY);
        bodyMoveChart.setColumnChartData(bodyMoveData);

        bodyMoveChart.setViewportCalculationEnabled(false);
        bodyMoveChart.setValueTouchEnabled(false);
        bodyMoveChart.setValueSelectionEnabled(false);
        bodyMoveChart.setZoomEnabled(false);
        bodyMoveChart.setScrollEnabled(true);
        Viewport maxVP = new Viewport(-0.5F, maxBodyMoveCount, days - 0.5F, 0F);
        bodyMoveChart.setMaximumViewport(maxVP);
        Viewport curVP = new Viewport(-0.5F, maxBodyMoveCount, 30.5F, 0F);
        bodyMoveChart.setCurrentViewport(curVP);
    }

    /**
     * Bars of leave-pillow counts per day, coloured by SleepUtil's leave-bed level. The y range
     * ends at the month's largest count.
     */
    private void initLeaveBedChart() {
        leaveBedChart.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int maxLeaveBedCount = 0;
        List<Column> columns = new ArrayList<Column>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        int j = 0;
        for (int i = 0; i < days; i++) {
            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            int leaveBedCount = 0;
            // Same ascending day walk. Days without a matching analysis keep a count of 0 and an
            // empty column.
            if (monthAnalysis != null && j < monthAnalysis.size()) {
                Analysis analysis = monthAnalysis.get(j);
                cal.clear();
                cal.setTimeInMillis(analysis.getDayTime() * 1000L);
                if (cal.get(Calendar.DAY_OF_MONTH) == (i + 1)) {
                    leaveBedCount = analysis.getLeavePillowCount();
                    if (leaveBedCount > maxLeaveBedCount) {
                        maxLeaveBedCount = leaveBedCount;
                    }
                    j++;
                }
            }

            SubcolumnValue val;
            if (leaveBedCount > 0) {
                byte level = SleepUtil.getLeaveBedLevel(leaveBedCount);
                val = new SubcolumnValue(leaveBedCount, SleepUtil.getColorByLevel(mActivity, level));
            } else {
                val = new SubcolumnValue(0, 0);
            }
            values.add(val);

            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);

            AxisValue xLabel = new AxisValue(i);
            xLabel.setLabel(String.format("%d", (i + 1)));
            xLabels.add(xLabel);
        }
        axisX.setMaxLabelChars(0);
        axisX.setValues(xLabels);

        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        axisY.setMaxLabelChars(2);
        axisY.setAutoGenerated(true);

        leaveBedData = new ColumnChartData(columns);
        leaveBedData.setAxisXBottom(axisX);
        leaveBedData.setAxisYLeft(axisY);
        leaveBedChart.setColumnChartData(leaveBedData);

        leaveBedChart.setViewportCalculationEnabled(false);
        leaveBedChart.setValueTouchEnabled(false);
        leaveBedChart.setValueSelectionEnabled(false);
        leaveBedChart.setZoomEnabled(false);
        leaveBedChart.setScrollEnabled(true);
        Viewport maxVP = new Viewport(-0.5F, maxLeaveBedCount, days - 0.5F, 0F);
        leaveBedChart.setMaximumViewport(maxVP);
        Viewport curVP = new Viewport(-0.5F, maxLeaveBedCount, 30.5F, 0F);
        leaveBedChart.setCurrentViewport(curVP);
    }

    /**
     * Bars of breath pause counts per day, coloured by SleepUtil's breath-pause level. The y range
     * ends at the month's largest count.
     */
    private void initBreathPauseChart() {
        breathPauseChart.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int maxBreathPauseCount = 0;
        List<Column> columns = new ArrayList<Column>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        int j = 0;
        for (int i = 0; i < days; i++) {
            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            int breathPauseCount = 0;
            // Same ascending day walk as the other month charts.
            if (monthAnalysis != null && j < monthAnalysis.size()) {
                Analysis analysis = monthAnalysis.get(j);
                cal.clear();
                cal.setTimeInMillis(analysis.getDayTime() * 1000L);
                if (cal.get(Calendar.DAY_OF_MONTH) == (i + 1)) {
                    breathPauseCount = analysis.getBreathPauseCount();
                    if (breathPauseCount > maxBreathPauseCount) {
                        maxBreathPauseCount = breathPauseCount;
                    }
                    j++;
                }
            }

            SubcolumnValue val;
            if (breathPauseCount > 0) {
                byte level = SleepUtil.getBreathPauseLevel(breathPauseCount);
                val = new SubcolumnValue(breathPauseCount, SleepUtil.getColorByLevel(mActivity, level));
            } else {
                val = new SubcolumnValue(0, 0);
            }
            values.add(val);

            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);

            AxisValue xLabel = new AxisValue(i);
            xLabel.setLabel(String.format("%d", (i + 1)));
            xLabels.add(xLabel);
        }
        axisX.setMaxLabelChars(0);
        axisX.setValues(xLabels);

        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        axisY.setMaxLabelChars(2);
        axisY.setAutoGenerated(true);

        breathPauseData = new ColumnChartData(columns);
        breathPauseData.setAxisXBottom(axisX);
        breathPauseData.setAxisYLeft(axisY);
        breathPauseChart.setColumnChartData(breathPauseData);

        breathPauseChart.setViewportCalculationEnabled(false);
        breathPauseChart.setValueTouchEnabled(false);
        breathPauseChart.setValueSelectionEnabled(false);
        breathPauseChart.setZoomEnabled(false);
        breathPauseChart.setScrollEnabled(true);
        Viewport maxVP = new Viewport(-0.5F, maxBreathPauseCount, days - 0.5F, 0F);
        breathPauseChart.setMaximumViewport(maxVP);
        Viewport curVP = new Viewport(-0.5F, maxBreathPauseCount, 30.5F, 0F);
        breathPauseChart.setCurrentViewport(curVP);
    }

    /**
     * Bars of snore counts per day, coloured by SleepUtil's snore level. The y range ends at the
     * month's largest count.
     */
    private void initSnoreChart() {
        snoreChart.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int maxSnoreCount = 0;
        List<Column> columns = new ArrayList<Column>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        int j = 0;
        for (int i = 0; i < days; i++) {
            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            int snoreCount = 0;
            // Same ascending day walk. The largest matched count becomes the viewport top.
            if (monthAnalysis != null && j < monthAnalysis.size()) {
                Analysis analysis = monthAnalysis.get(j);
                cal.clear();
                cal.setTimeInMillis(analysis.getDayTime() * 1000L);
                if (cal.get(Calendar.DAY_OF_MONTH) == (i + 1)) {
                    snoreCount = analysis.getSnoreCount();
                    if (snoreCount > maxSnoreCount) {
                        maxSnoreCount = snoreCount;
                    }
                    j++;
                }
            }

            SubcolumnValue val;
            if (snoreCount > 0) {
                byte level = SleepUtil.getSnoreLevel(snoreCount);
                val = new SubcolumnValue(snoreCount, SleepUtil.getColorByLevel(mActivity, level));
            } else {
                val = new SubcolumnValue(0, 0);
            }
            values.add(val);

            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);

            AxisValue xLabel = new AxisValue(i);
            xLabel.setLabel(String.format("%d", (i + 1)));
            xLabels.add(xLabel);
        }
        axisX.setMaxLabelChars(0);
        axisX.setValues(xLabels);

        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        axisY.setMaxLabelChars(3);
        axisY.setAutoGenerated(true);

        snoreData = new ColumnChartData(columns);
        snoreData.setAxisXBottom(axisX);
        snoreData.setAxisYLeft(axisY);
        snoreChart.setColumnChartData(snoreData);

        snoreChart.setViewportCalculationEnabled(false);
        snoreChart.setValueTouchEnabled(false);
        snoreChart.setValueSelectionEnabled(false);
        snoreChart.setZoomEnabled(false);
        snoreChart.setScrollEnabled(true);

        Viewport maxVP = new Viewport(-0.5F, maxSnoreCount, days - 0.5F, 0F);
        snoreChart.setMaximumViewport(maxVP);
        Viewport curVP = new Viewport(-0.5F, maxSnoreCount, 30.5F, 0F);
        snoreChart.setCurrentViewport(curVP);
    }

    /**
     * One stacked column per day: deep sleep at the bottom and the rest of the night's duration
     * above it. The y range ends at the longest duration, and the y labels are in hours.
     */
    private void initDeepLightSleepChart() {
        deepLightSleepChart.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int maxDuration = 0;
        List<Column> columns = new ArrayList<Column>();
        Axis axisX = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        List<AxisValue> xLabels = new ArrayList<AxisValue>();
        int j = 0;
        for (int i = 0; i < days; i++) {
            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            int deepTime = 0;
            int leftTime = 0;
            if (monthAnalysis != null && j < monthAnalysis.size()) {
                Analysis analysis = monthAnalysis.get(j);
                cal.clear();
                cal.setTimeInMillis(analysis.getDayTime() * 1000L);
                if (cal.get(Calendar.DAY_OF_MONTH) == (i + 1)) {
                    deepTime = analysis.getDeepTime();
                    // leftTime is the non-deep part of the night, so the stacked height equals the
                    // full duration.
                    leftTime = analysis.getDuration() - deepTime;
                    if (analysis.getDuration() > maxDuration) {
                        maxDuration = analysis.getDuration();
                    }
                    j++;
                }
            }
            SubcolumnValue valDeep = new SubcolumnValue(deepTime, Color.GREEN);
            // The non-deep part uses a mostly transparent green, so it reads as a faint extension
            // of the deep bar.
            SubcolumnValue valLeft = new SubcolumnValue(leftTime, Color.parseColor("#1f00ff00"));

            values.add(valDeep);
            values.add(valLeft);

            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);

            AxisValue xLabel = new AxisValue(i);
            xLabel.setLabel(String.format("%d", (i + 1)));
            xLabels.add(xLabel);
        }
        axisX.setMaxLabelChars(0);
        axisX.setValues(xLabels);

        Axis axisY = new Axis().setHasLines(false).setTextSize(chartLabelTextSize);
        axisY.setMaxLabelChars(4);
        axisY.setAutoGenerated(false);

        // Six labels split the range evenly. A longest night of 480 minutes gives hs = 8 and uh =
        // 1.6, so the labels sit at 0, 96, 192, 288, 384 and 480 minutes and read 0h, 2h, 3h, 5h,
        // 6h and 8h after rounding.
        int yLableCount = 6;
        float hs = maxDuration / 60F; // convert to hour
        List<AxisValue> yLabels = new ArrayList<AxisValue>();
        // With no sleep in the month the values are all 0. The labels are then placed at 0 to 5
        // and named 0h to 10h in steps of 2.
        if (hs == 0F) {
            for (int i = 0; i < yLableCount; i++) {
                AxisValue yLabel = new AxisValue(i);
                yLabel.setLabel((i * 2) + "h");
                yLabels.add(yLabel);
            }
        } else {
            float uh = hs / (yLableCount - 1);
            for (int i = 0; i < yLableCount; i++) {
                // Label positions are in minutes to match the column values; only the text is in
                // hours.
                AxisValue yLabel = new AxisValue(i * uh * 60F);
                yLabel.setLabel(Math.round(i * uh) + "h");
                yLabels.add(yLabel);
            }
        }
        axisY.setValues(yLabels);

        deepLightSleepData = new ColumnChartData(columns);
        // Stacking puts the two subcolumns on top of each other instead of side by side.
        deepLightSleepData.setStacked(true);
        deepLightSleepData.setAxisXBottom(axisX);
        deepLightSleepData.setAxisYLeft(axisY);
        deepLightSleepChart.setColumnChartData(deepLightSleepData);

        deepLightSleepChart.setViewportCalculationEnabled(false);
        deepLightSleepChart.setValueTouchEnabled(false);
        deepLightSleepChart.setValueSelectionEnabled(false);
        deepLightSleepChart.setZoomEnabled(false);
        deepLightSleepChart.setScrollEnabled(true);
        Viewport maxVP = new Viewport(-0.5F, maxDuration, days - 0.5F, 0F);
        deepLightSleepChart.setMaximumViewport(maxVP);
        Viewport curVP = new Viewport(-0.5F, maxDuration, 30.5F, 0F);
        deepLightSleepChart.setCurrentViewport(curVP);
    }


    /**
     * Clears the text of every view in a level row before one level is filled.
     */
    private void clearText(TextView[] tvs) {
        for (TextView view : tvs) {
            view.setText(null);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each icon's space, so the row layout does not shift when a
     * different level is marked.
     */
    private void clearIcon(ImageView[] ivs) {
        for (ImageView view : ivs) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the asleep time only in its level's slot. The level from SleepUtil is used as an array
     * index, so it must lie between 0 and levelCount - 1; the same holds in the five methods
     * below.
     */
    private void initAsleepTime(Analysis analysis) {
        clearText(asleepTips);
        clearIcon(asleepLevelIcon);
        byte level = SleepUtil.getAsleepLevel(analysis);
        asleepTips[level].setText(getString(R.string.minute_, analysis.getAsleepTime()));
        asleepLevelIcon[level].setVisibility(View.VISIBLE);
    }

    private void initBodyMove(Analysis analysis) {
        clearText(bodyMoveTips);
        clearIcon(bodyMoveIcon);
        byte level = SleepUtil.getTurnOverLevel(analysis);
        bodyMoveTips[level].setText(getString(R.string.turn_over_, analysis.getTurnOverCount()));
        bodyMoveIcon[level].setVisibility(View.VISIBLE);
    }

    private void initLeaveBed(Analysis analysis) {
        clearText(leaveBedTips);
        clearIcon(leaveBedIcon);
        byte level = SleepUtil.getLeaveBedLevel(analysis);
        leaveBedTips[level].setText(getString(R.string.leave_bed_, analysis.getLeavePillowCount()));
        leaveBedIcon[level].setVisibility(View.VISIBLE);
    }

    private void initBreathPause(Analysis analysis) {
        clearText(breathPauseTips);
        clearIcon(breathPauseIcon);
        byte level = SleepUtil.getBreathPauseLevel(analysis);
        breathPauseTips[level].setText(getString(R.string.breath_pause_, analysis.getBreathPauseCount()));
        breathPauseIcon[level].setVisibility(View.VISIBLE);
    }

    private void initBreathPauseTime(Analysis analysis) {
        clearText(breathPauseTimeTips);
        clearIcon(breathPauseTimeIcon);
        byte level = SleepUtil.getBreathPauseTimeLevel(analysis);
        breathPauseTimeTips[level].setText(getString(R.string.breath_pause_time_, analysis.getBreathPauseTime()));
        breathPauseTimeIcon[level].setVisibility(View.VISIBLE);
    }

    private void initSnore(Analysis analysis) {
        clearText(daHanTips);
        clearIcon(daHanIcon);
        byte level = SleepUtil.getSnoreLevel(analysis);
        daHanTips[level].setText(getString(R.string.snore_, analysis.getSnoreCount()));
        daHanIcon[level].setVisibility(View.VISIBLE);
    }


    /**
     * Updates the type label and date, then draws the day report or starts the month load,
     * depending on the static reportType.
     */
    private void initReportType() {
        if (reportType == REPORT_DAY) {
            tvReportType.setText(R.string.day_report);
            // Without a night to show, the date is today. The value is in seconds, like analysis
            // times.
            int stime = (int) (System.currentTimeMillis() / 1000L);
            if (dayAnalysis != null) {
                stime = dayAnalysis.getDayTime();
            }
            tvDate.setText(StringUtil.SIMPLE_DATE_FORMAT.format(new Date(stime * 1000L)));
            initDayReport();
        } else if (reportType == REPORT_MONTH) {
            tvReportType.setText(R.string.month_report);
            // The first switch to month mode opens the month of the shown night, or the current
            // month. Later switches keep the year and month already chosen.
            if (mYear == 0) {
                Calendar cal = Calendar.getInstance();
                if (dayAnalysis != null) {
                    cal.setTimeInMillis(dayAnalysis.getStartTime() * 1000L);
                }
                mYear = cal.get(Calendar.YEAR);
                mMonth = cal.get(Calendar.MONTH);
            }
            LogUtil.log(TAG + " month type y:" + mYear + ",m:" + mMonth);
            tvDate.setText(String.format("%4d-%02d", mYear, mMonth + 1));
            initMonthReport();
        }
    }

    /**
     * Handles the report type label, the date label and the sync button. The arrow listeners are
     * set in initListener but have no branch here.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == tvReportType) {
            // The popup lists the report types other than the current one.
            Byte[] types = getSelectableValue(reportTypes, reportType);
            reportTypePop.showPopupWindow(v, types);
        } else if (v == tvDate) {
            // The picker depends on the report type: a day grid in day mode, and a year-and-month
            // grid otherwise.
            if (reportType == REPORT_DAY) {
                createDayPop();
            } else {
                createMonthPop();
            }
            // The popup opens at the top gravity, moved down to just below the clicked view, using
            // its screen position.
            int[] loc = new int[2];
            // 获取点击View的屏幕坐标
            v.getLocationOnScreen(loc);
            datePop.setTouchable(true);
            datePop.setOutsideTouchable(true);
            // 设置背景
            datePop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            // 设置好参数之后再show
            datePop.showAtLocation(v, Gravity.TOP, 0, loc[1] + v.getHeight());
        } else if (v == ivSync) {
            // A sync needs a bound device and a live BLE connection; otherwise only a toast is
            // shown.
            if (device == null || !bleHelper.isConnected()) {
                Toast.makeText(mActivity, R.string.tips_download_data_device_disconnect, Toast.LENGTH_SHORT).show();
            } else {
                // The saved start time is the start of the newest downloaded night, stored when
                // the previous sync finished.
                int starttime = AppConfig.getReportStartTime(GlobalInfo.getUser().getAccount(), device.getAddress());
                starttime++; // avoid duplicatte data
                progressDialog.show();
                progressDialog.setProgress(0);
                // State from a previous sync is cleared before the query. The callback appends to
                // these lists and pairs details by detailCount, so old entries would shift every
                // pairing.
                summList.clear();
                detailList.clear();
                anList.clear();
                detailCount = 0;
                bleHelper.querySummary(starttime);
            }
        }
    }

    /**
     * 日历弹窗
     */
    private void createDayPop() {
        // Builds a month calendar for the day report. Its arrows page months, and touching a day
        // with a report loads that night. The popup is rebuilt on each click.
        View v = LayoutInflater.from(mActivity).inflate(R.layout.calendar_day, null);
        calendarview = (PopCalendarView) v.findViewById(R.id.calendar);
        ivPreDate = (ImageView) v.findViewById(R.id.iv_pre);
        ivNextDate = (ImageView) v.findViewById(R.id.iv_next);
        tvDatePopTitle = (TextView) v.findViewById(R.id.tv_date);
        ivPreDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarview.previousMonth();
                initDatePopMonthTitle();
            }
        });
        ivNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarview.nextMonth();
                initDatePopMonthTitle();
            }
        });
        // An empty address is passed when no device is bound.
        calendarview.setDeviceAddr(device == null ? "" : device.getAddress());
        int time = (int) (System.currentTimeMillis() / 1000L);
        if (dayAnalysis != null) {
            time = dayAnalysis.getStartTime();
        }
        // The calendar opens on the month of the shown night, or today, and marks that date as
        // active. Times are converted from seconds to milliseconds.
        calendarview.setActiveDate(TimeUtil.second2Millis(time));
        calendarview.setTimeInMillis(TimeUtil.second2Millis(time));
        initDatePopMonthTitle();
        datePop = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // A touched cell carries the start time of its night. A start time of 0 or less means no
        // report for that day.
        calendarview.setOnCellTouchListener(new PopCalendarView.OnCellTouchListener() {
            @Override
            public void onTouch(Cell cell) {
                if (cell.getStartTime() <= 0) {
                    Toast.makeText(mActivity, getResources().getString(R.string.no_report), Toast.LENGTH_SHORT).show();
                } else {
                    int stime = cell.getStartTime();
                    // The night is read from the database by device address and start time. The
                    // result replaces dayAnalysis, so it stays shown after switching modes.
                    dayAnalysis = analysisDao.getAnalysis(device.getAddress(), stime);
                    LogUtil.log(TAG + " touch cell analysis:" + dayAnalysis);
                    initDayReportView(dayAnalysis);
                    datePop.dismiss();
                }
            }
        });
    }

    /**
     * The day picker title shows the calendar's current year and month in the yyyy-MM format.
     */
    private void initDatePopMonthTitle() {
        Calendar calendar = calendarview.getDate();
        LogUtil.log(TAG + " initDatePopMonthTitle:" + dateFormat.format(calendar.getTime()));
        tvDatePopTitle.setText(dateFormat.format(calendar.getTime()));
    }

    private void initDatePopYearTitle(int year) {
        tvDatePopTitle.setText(String.valueOf(year));
    }


    /**
     * "月" header的日历Controler
     */
    private void createMonthPop() {
        // Builds a 12-cell month grid for the month report. Its arrows step mYear and mark months
        // with reports; a tap on a cell loads that month.
        View v = LayoutInflater.from(mActivity).inflate(R.layout.calendar_month, null);
        ivPreDate = (ImageView) v.findViewById(R.id.iv_pre);
        ivNextDate = (ImageView) v.findViewById(R.id.iv_next);
        tvDatePopTitle = (TextView) v.findViewById(R.id.tv_date);
        ivPreDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The year changes at once, before any month is picked, so a later month tap uses
                // the year shown in the title. There is no lower bound.
                mYear--;
                LogUtil.log(TAG + " pre year:" + mYear);
                initDatePopYearTitle(mYear);
                // Re-marks the months that have reports in the new year. An empty address is used
                // when no device is bound.
                List<Integer> list = summaryDao.getMonthData(device == null ? "" : device.getAddress(), mYear);
                mAdapter.setMonthData(list);
                mAdapter.notifyDataSetChanged();
            }
        });
        ivNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping forward stops at the current calendar year.
                int y = Calendar.getInstance().get(Calendar.YEAR);
                if (mYear < y) {
                    mYear++;
                    LogUtil.log(TAG + " next year:" + mYear);
                    initDatePopYearTitle(mYear);
                    List<Integer> list = summaryDao.getMonthData(device == null ? "" : device.getAddress(), mYear);
                    mAdapter.setMonthData(list);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        initDatePopYearTitle(mYear);
        datePop = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        GridView grid = (GridView) v.findViewById(R.id.gridView);
        // Twelve cells, one per month. The position is the zero-based month.
        mAdapter = new CalendarAdapter(12);
        // The grid starts with the months found by the last findData, which ran for mYear.
        mAdapter.setMonthData(monthData);

        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position becomes the zero-based month, and initMonthReport reloads
                // for mYear and that month.
                mMonth = position;
                datePop.dismiss();
                initMonthReport();
            }
        });
        ViewTreeObserver vto = v.getViewTreeObserver();
        // The listener removes itself on the first pre-draw and returns true, so that frame is
        // drawn as usual.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            public boolean onPreDraw() {
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    /**
     * 在子线程中查询所选年月的报告数据
     */
    private void findData(final int year, final int month) {
        // The query runs off the main thread only when a device is bound. The result reaches the
        // UI through MSG_UPDATE_MONTH_DATA, which is sent at once without a device.
        if (device != null) {
            // Runs the database queries off the UI thread. The results are left in fields that the
            // handler reads after MSG_UPDATE_MONTH_DATA.
            new Thread() {
                public void run() {
                    // Month indices with reports for the whole year. They feed the month picker
                    // grid.
                    monthData = summaryDao.getMonthData(device.getAddress(), year);

                    // query all startTime in current month
                    monthAnalysis = null;
                    // The month's summaries give the start times whose analyses feed the charts.
                    // With no summaries, monthAnalysis stays null and the tips view is shown.
                    List<Summary> summs = summaryDao.getMonthData(device.getAddress(), year, month);
                    int count = summs == null ? 0 : summs.size();
                    if (count > 0) {
                        int[] stimes = new int[count];
                        for (int i = 0; i < count; i++) {
                            stimes[i] = summs.get(i).getStartTime();
                        }
                        monthAnalysis = analysisDao.getMonthData(device.getAddress(), stimes);
                    }
                    handler.sendEmptyMessage(MSG_UPDATE_MONTH_DATA);
                }
            }.start();
        } else {
            handler.sendEmptyMessage(MSG_UPDATE_MONTH_DATA);
        }
    }

    /**
     * Grid adapter for the month picker. The position is the zero-based month; the current mMonth
     * is drawn in red and months found in monthData get a marker background.
     */
    private class CalendarAdapter extends BaseAdapter {
        private int count = 0;
        private List<Integer> monthData;

        public CalendarAdapter(int count) {
            this.count = count;
        }

        public void setMonthData(List<Integer> monthData) {
            this.monthData = monthData;
        }

        /**
         * Reuses the cell view when one is passed in. Every visible property is set on each call,
         * so a recycled cell keeps nothing from its last month.
         */
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(mActivity).inflate(
                        R.layout.item_calendar_week, null);
            }
            TextView tv = (TextView) ViewHolder.get(v, R.id.tv_item_weekC);
            tv.setTextColor(getResources().getColor(R.color.cal_text));
            // Cells show one-based month numbers, so position 0 shows 1.
            tv.setText(String.valueOf(position + 1));
            if (position == mMonth) {
                tv.setTextColor(Color.RED);
            } else {
                tv.setTextColor(getResources().getColor(R.color.white_60));
            }

            ImageView bg = (ImageView) ViewHolder.get(v, R.id.iv_item_calendar);
            // The position is boxed to an Integer, so the lookup compares month values.
            if (monthData != null && monthData.contains(position)) {
                bg.setImageResource(R.drawable.bg_date_report_item);
            } else {
                bg.setImageResource(R.drawable.transparent);
            }

            return v;
        }

        /**
         * The item and its id are both the position, which is also the zero-based month.
         */
        public long getItemId(int position) {

            return position;
        }

        public Object getItem(int position) {

            return position;
        }

        public int getCount() {

            return count;
        }
    }

    /**
     * @param list         to be selected
     * @param defaultValue
     * @return the other values of list, sorted
     */
    private Byte[] getSelectableValue(List<Byte> list, Byte defaultValue) {
        // The array is sized list.size() - 1, so defaultValue must be in the list. Passing it as a
        // Byte selects remove(Object), not remove(int index). The list is changed in place and
        // defaultValue is put back at the end. With reportTypes [0, 2] and default 2 the result is [0]
        // and the list stays [0, 2]; with default 0 the result is [2] and the list becomes [2, 0].
        Byte[] ts = new Byte[list.size() - 1];
        list.remove(defaultValue);
        Collections.sort(list, comparator);
        list.toArray(ts);
        list.add(defaultValue);
        return ts;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The BLE callback stays registered while paused, so a download goes on until it ends.
        bleHelper.registListener(callback);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * 隐藏进度框
     */
    private void hideDialog() {
        // Closes only the sync dialog, and only if it is showing. This makes it harmless to call
        // from every end of a sync.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed here rather than in onPause, matching the registration in onResume, so a sync
        // running in the background still reaches this fragment.
        bleHelper.unRegistListener(callback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
