/*
 * Turns one Detail's per-minute arrays into an Analysis. sleepAnalysis counts events and rate
 * statistics and splits the minutes into wake, light and deep. It then grades six quotas with the
 * level helpers and combines them into a score plus a best and a worst quota. The remaining
 * methods map scores and levels to words, colours and bar heights through fixed resource arrays
 * indexed by level, and derive the bundled firmware version from its file name.
 */
package com.zendavia.smartpillow.util;

import android.content.Context;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.bean.Detail;

/**
 * 睡眠分析与报告等级（0最好..3最差）。
 * 每分钟一条记录的状态码 status（statusValue）：0 在枕安静；1 翻身；2 打鼾；3 呼吸暂停（暂停秒数）；4 心跳暂停；5 离枕。
 * 连续ONSET_MINUTES分钟以上无翻身、无离枕的一段为睡眠，其余为清醒；段内第DEEP_MINUTES分钟起且心率不高于平均心率为深睡。
 */
public class SleepUtil {

	public static final byte STATUS_TURN_OVER = 1;
	public static final byte STATUS_SNORE = 2;
	public static final byte STATUS_BREATH_PAUSE = 3;
	public static final byte STATUS_HEART_PAUSE = 4;
	public static final byte STATUS_OFF_PILLOW = 5;

	public static final byte STATE_WAKE = 1;
	public static final byte STATE_LIGHT = 2;
	public static final byte STATE_DEEP = 3;

	private static final int ONSET_MINUTES = 10;
	private static final int DEEP_MINUTES = 20;
	private static final int HEART_SLOW = 50, HEART_FAST = 100, BREATH_SLOW = 12, BREATH_FAST = 20;

	/** 指标名称，下标即bestQuota/worstQuota：入睡时间、翻身、离枕、呼吸暂停次数、呼吸暂停时长、打鼾 */
	public static final int[] QUOTA_NAMES = { R.string.asleep_time, R.string.body_move, R.string.leave_bed,
			R.string.breath_pause_count, R.string.breath_pause, R.string.da_han };

	private static final String FIRMWARE_FILE = "dsp_app_104.img";

	public static Analysis sleepAnalysis(Detail detail) {
		short[] hrs = detail.getHeartRate();
		short[] brs = detail.getBreathRate();
		byte[] status = detail.getStatus();
		byte[] values = detail.getStatusValue();
		// Every array is indexed by minute up to status.length, so heartRate, breathRate and
		// statusValue must be at least this long.
		int len = status.length;
		int hrSum = 0, hrN = 0, brSum = 0, brN = 0;
		int turnOver = 0, snore = 0, breathPause = 0, pauseTime = 0, heartPause = 0, leave = 0;
		int hSlow = 0, hFast = 0, bSlow = 0, bFast = 0;
		for (int i = 0; i < len; i++) {
			byte s = status[i];
			if (s == STATUS_OFF_PILLOW) {
				// Counts each run of off-pillow minutes once, so statuses 5, 5, 0, 5 give 2.
				if (i == 0 || status[i - 1] != STATUS_OFF_PILLOW) {
					leave++;
				}
				// Off-pillow minutes are left out of event counts and rate statistics.
				continue;
			}
			if (s == STATUS_TURN_OVER) {
				turnOver++;
			} else if (s == STATUS_SNORE) {
				snore++;
			} else if (s == STATUS_BREATH_PAUSE) {
				breathPause++;
				pauseTime += values[i] & 0xFF;
			} else if (s == STATUS_HEART_PAUSE) {
				heartPause++;
			}
			// Readings of 0 or below are excluded from the averages and from the slow and fast
			// counts.
			if (hrs[i] > 0) {
				hrSum += hrs[i];
				hrN++;
				hSlow += hrs[i] < HEART_SLOW ? 1 : 0;
				hFast += hrs[i] > HEART_FAST ? 1 : 0;
			}
			if (brs[i] > 0) {
				brSum += brs[i];
				brN++;
				bSlow += brs[i] < BREATH_SLOW ? 1 : 0;
				bFast += brs[i] > BREATH_FAST ? 1 : 0;
			}
		}
		// A rounded float mean: readings 65 and 66 give 65.5, which rounds to 66; the result is 0
		// when no reading was valid.
		int avgHr = hrN == 0 ? 0 : Math.round((float) hrSum / hrN);

		byte[] states = new byte[len];
		int[] stateTimes = new int[4];
		int asleep = len;
		// Each pass takes a segment from i up to the next turn-over or off-pillow minute. A
		// segment shorter than ONSET_MINUTES is all wake; otherwise its minutes are light, or deep
		// from the twentieth minute on when the heart rate is at or below average. For example, 30
		// quiet minutes then a turn-over give minutes 0-19 light, 20-29 deep or light, and minute
		// 30 wake.
		for (int i = 0; i < len; i++) {
			int run = i;
			while (run < len && status[run] != STATUS_TURN_OVER && status[run] != STATUS_OFF_PILLOW) {
				run++;
			}
			for (int k = i; k < run; k++) {
				states[k] = run - i < ONSET_MINUTES ? STATE_WAKE
						: (k - i >= DEEP_MINUTES && hrs[k] <= avgHr ? STATE_DEEP : STATE_LIGHT);
			}
			if (run < len) {
				states[run] = STATE_WAKE;
			}
			// Setting i to the break minute lets the loop increment skip it, since it is already
			// wake; a break right at i makes an empty segment.
			i = run;
		}
		// Scanning backward leaves asleep at the first non-wake minute, which is the number of
		// minutes until sleep, or len if sleep never came; stateTimes[0] stays unused because
		// states hold only 1 to 3.
		for (int i = len - 1; i >= 0; i--) {
			stateTimes[states[i]]++;
			if (states[i] != STATE_WAKE) {
				asleep = i;
			}
		}

		Analysis a = new Analysis();
		a.setDeviceAddr(detail.getDeviceAddr());
		a.setStartTime(detail.getStartTime());
		// End time adds 60 seconds for each minute record.
		a.setEndTime(detail.getStartTime() + len * 60);
		a.setDuration(len);
		a.setAvgHr(avgHr);
		a.setAvgBr(brN == 0 ? 0 : Math.round((float) brSum / brN));
		a.setTurnOverCount(turnOver);
		a.setSnoreCount(snore);
		a.setBreathPauseCount(breathPause);
		a.setBreathPauseTime(pauseTime);
		a.setHeartPauseCount(heartPause);
		a.setLeavePillowCount(leave);
		a.setHeartSlowTime(hSlow);
		a.setHeartFastTime(hFast);
		a.setBreathSlowTime(bSlow);
		a.setBreathFastTime(bFast);
		a.setSleepState(states);
		a.setAwakeTime(stateTimes[STATE_WAKE]);
		a.setLightTime(stateTimes[STATE_LIGHT]);
		a.setDeepTime(stateTimes[STATE_DEEP]);
		a.setAsleepTime(asleep);

		byte[] levels = { getAsleepLevel(a), getTurnOverLevel(a), getLeaveBedLevel(a), getBreathPauseLevel(a),
				getBreathPauseTimeLevel(a), getSnoreLevel(a) };
		// sum feeds the score through integer division: levels summing to 9 give 9 * 25 / 6 = 37,
		// a score of 63.
		int sum = 0, best = 0, worst = 0;
		for (int i = 0; i < levels.length; i++) {
			sum += levels[i];
			// Strict < keeps the first lowest level and >= keeps the last highest, so levels 0, 1,
			// 0, 3, 3, 2 give best 0 and worst 4.
			best = levels[i] < levels[best] ? i : best;
			worst = levels[i] >= levels[worst] ? i : worst;
		}
		// 各项均为0级得100分，均为3级得25分
		a.setScore((byte) (100 - sum * 25 / levels.length));
		a.setBestQuota((byte) best);
		a.setWorstQuota((byte) worst);
		return a;
	}

	private static byte level(int value, int l0, int l1, int l2) {
		// Thresholds are inclusive: with 15, 30, 60, a value of 15 is level 0 and 16 is level 1.
		return (byte) (value <= l0 ? 0 : value <= l1 ? 1 : value <= l2 ? 2 : 3);
	}

	/** 入睡时间（分钟） */
	public static byte getAsleepLevel(int asleepTime) {
		return level(asleepTime, 15, 30, 60);
	}

	public static byte getAsleepLevel(Analysis analysis) {
		return getAsleepLevel(analysis.getAsleepTime());
	}

	public static byte getTurnOverLevel(int count) {
		return level(count, 20, 35, 50);
	}

	public static byte getTurnOverLevel(Analysis analysis) {
		return getTurnOverLevel(analysis.getTurnOverCount());
	}

	public static byte getLeaveBedLevel(int count) {
		// Zero leaves is level 0, one is level 1, and two or three are level 2.
		return level(count, 0, 1, 3);
	}

	public static byte getLeaveBedLevel(Analysis analysis) {
		return getLeaveBedLevel(analysis.getLeavePillowCount());
	}

	public static byte getBreathPauseLevel(int count) {
		return level(count, 5, 15, 30);
	}

	public static byte getBreathPauseLevel(Analysis analysis) {
		return getBreathPauseLevel(analysis.getBreathPauseCount());
	}

	/** 呼吸暂停总时长（秒） */
	public static byte getBreathPauseTimeLevel(Analysis analysis) {
		return level(analysis.getBreathPauseTime(), 60, 180, 600);
	}

	public static byte getSnoreLevel(int count) {
		return level(count, 10, 30, 60);
	}

	public static byte getSnoreLevel(Analysis analysis) {
		return getSnoreLevel(analysis.getSnoreCount());
	}

	/** 睡眠分数1..100：85以上极好，65以上良好，45以上一般，其余差 */
	public static byte getSleepLevel(int score) {
		// For example, 63 is level 2, and 85 is the lowest score at level 0.
		return (byte) (score >= 85 ? 0 : score >= 65 ? 1 : score >= 45 ? 2 : 3);
	}

	public static String getSleepLevel(Context context, int score) {
		int[] words = { R.string.report_superb, R.string.report_good, R.string.report_general, R.string.report_bad };
		return context.getString(words[getSleepLevel(score)]);
	}

	public static int getReportColor(Context context, int score) {
		return getColorByLevel(context, getSleepLevel(score));
	}

	public static int getColorByLevel(Context context, int level) {
		int[] colors = { R.color.report_superb, R.color.report_good, R.color.report_general, R.color.report_bad };
		// level must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
		return context.getResources().getColor(colors[level]);
	}

	/** {颜色, 柱高100/75/50/25} */
	public static int[] getReportValueByLevel(Context context, int level) {
		return new int[] { getColorByLevel(context, level), 100 - 25 * level };
	}

	public static int getSleepStateColor(Context context, int state) {
		int[] colors = { R.color.sleep_state_wake, R.color.sleep_state_light, R.color.sleep_state_deep };
		// Sleep states 1 to 3 map to indexes 0 to 2, so state 0 would throw.
		return context.getResources().getColor(colors[state - 1]);
	}

	/** 随应用打包的固件镜像的版本号，dsp_app_104.img为V1.0.4 */
	public static String getFirmwareVersion() {
		// Each digit becomes one dotted component.
		return "V" + FIRMWARE_FILE.replaceAll("\\D", "").replaceAll("(?<=\\d)(?=\\d)", ".");
	}
}
