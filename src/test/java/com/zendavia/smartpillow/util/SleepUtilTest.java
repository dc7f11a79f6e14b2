/*
 * Checks SleepUtil on a made-up 60-minute night, tracing the counts, rate averages, sleep stages,
 * score and quota levels it derives. It then checks that each level function steps up just past
 * each of its three bounds.
 */
package com.zendavia.smartpillow.util;

import static com.zendavia.smartpillow.util.SleepUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.bean.Detail;

import org.junit.Test;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

public class SleepUtilTest {

	/** 60 minutes: turn over at 0 and 5, still 6-45 (snore, 2 breath pauses, a heart pause), off the pillow 46-48, still 49-59 */
	@Test
	public void analysisCountsTimesAndStatesOfAMadeNight() {
		int n = 60;
		short[] hr = new short[n], br = new short[n];
		byte[] st = new byte[n], val = new byte[n];
		Arrays.fill(hr, (short) 60);
		Arrays.fill(hr, 6, 26, (short) 70);
		Arrays.fill(br, (short) 15);
		st[0] = st[5] = STATUS_TURN_OVER;
		st[10] = STATUS_SNORE;
		st[30] = st[31] = STATUS_BREATH_PAUSE;
		val[30] = 12;
		val[31] = 20;
		st[40] = STATUS_HEART_PAUSE;
		Arrays.fill(st, 46, 49, STATUS_OFF_PILLOW);
		Arrays.fill(hr, 46, 49, (short) 0);
		Arrays.fill(br, 46, 49, (short) 0);
		hr[50] = 45;
		hr[51] = 110;
		br[52] = 10;
		br[53] = 25;
		Detail d = new Detail();
		d.setStartTime(1000);
		d.setHeartRate(hr);
		d.setBreathRate(br);
		d.setStatus(st);
		d.setStatusValue(val);

		Analysis a = sleepAnalysis(d);
		// The end time is the start plus 60 one-minute records of 60 s each: 1000 + 3600.
		assertEquals(4600, a.getEndTime());
		// The averages skip the three zero off-pillow minutes: heart 3655 / 57 = 64 and breath 860
		// / 57 = 15. Breath pause time is 12 + 20 from the status values, and the three off-pillow
		// minutes count as one leave.
		assertArrayEquals(new int[] { 60, 64, 15, 2, 1, 2, 32, 1, 1 }, new int[] { a.getDuration(), a.getAvgHr(), a.getAvgBr(),
				a.getTurnOverCount(), a.getSnoreCount(), a.getBreathPauseCount(), a.getBreathPauseTime(),
				a.getHeartPauseCount(), a.getLeavePillowCount() });
		// Minutes 50 to 53 each give one minute of slow or fast heart or breath rate: 45, 110, 10
		// and 25.
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, new int[] { a.getHeartSlowTime(), a.getHeartFastTime(), a.getBreathSlowTime(), a.getBreathFastTime() });
		// wake until the first 10 still minutes, deep from the 20th still minute where the heart rate is at most the average
		assertArrayEquals(new int[] { 6, 9, 31, 20 }, new int[] { a.getAsleepTime(), a.getAwakeTime(), a.getLightTime(), a.getDeepTime() });
		// Awake time 9 is the 6 minutes before sleep plus the 3 off the pillow, and light time 31
		// is 20 + 11 minutes.
		byte[] states = new byte[n];
		Arrays.fill(states, 0, 6, STATE_WAKE);
		Arrays.fill(states, 6, 26, STATE_LIGHT);
		Arrays.fill(states, 26, 46, STATE_DEEP);
		Arrays.fill(states, 46, 49, STATE_WAKE);
		Arrays.fill(states, 49, 60, STATE_LIGHT);
		assertArrayEquals(states, a.getSleepState());
		// only leaving the pillow is at level 1: 100 - 1 * 25 / 6
		assertEquals(96, a.getScore());
		assertEquals(0, a.getBestQuota());
		assertEquals(2, a.getWorstQuota());
	}

	@Test
	public void levelsChangeJustPastTheirBounds() {
		check(SleepUtil::getAsleepLevel, 15, 30, 60);
		check(SleepUtil::getTurnOverLevel, 20, 35, 50);
		check(SleepUtil::getLeaveBedLevel, 0, 1, 3);
		check(SleepUtil::getBreathPauseLevel, 5, 15, 30);
		check(SleepUtil::getSnoreLevel, 10, 30, 60);
		// The breath pause time level reads an Analysis, so the lambda wraps the value in one.
		check(t -> {
			Analysis a = new Analysis();
			a.setBreathPauseTime(t);
			return getBreathPauseTimeLevel(a);
		}, 60, 180, 600);
		// scores 85, 65 and 45 are the lowest of levels 0, 1 and 2
		check(s -> getSleepLevel(100 - s), 15, 35, 55);
	}

	/**
	 * For each of the three bounds, the bound itself must still give level l and one more must
	 * give l + 1. For example, asleep time 15 is level 0 and 16 is level 1.
	 */
	private static void check(IntUnaryOperator level, int... last) {
		for (int l = 0; l < 3; l++) {
			assertEquals(l, level.applyAsInt(last[l]));
			assertEquals(l + 1, level.applyAsInt(last[l] + 1));
		}
	}
}
