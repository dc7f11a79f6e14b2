/*
 * Checks where SplashActivity leads, depending on the saved accounts. With none it leads to
 * GuideActivity; with one it signs in and leads to MainActivity, putting the user and token into
 * GlobalInfo; with two it leads to SelectAccountActivity. Every case goes through route, which
 * also times the hand-off and checks that the splash finishes.
 */
package com.zendavia.smartpillow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the launcher, lets its 2 s pass and gives the screen it opened. */
	private Intent route(Class<?> expected) {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Nothing may start before 1.9 s; the next 0.1 s brings the total to 2 s, by which the
		// next screen must have started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return next;
	}

	@Test
	public void noAccountOpensGuide() {
		route(GuideActivity.class);
	}

	@Test
	public void oneAccountLogsInToMain() {
		UserInfo user = new UserInfo();
		user.setId(7);
		user.setAccount("13800000007");
		AppConfig.saveUserInfo(user);
		// The saved account's id 7 matches the saved user's id, and after the hand-off GlobalInfo
		// holds that user and the account's token.
		AppConfig.saveAccount("13800000007", "secret", 7, "token7");
		route(MainActivity.class);
		assertEquals("13800000007", GlobalInfo.getUser().getAccount());
		assertEquals("token7", GlobalInfo.getTOKEN());
	}

	@Test
	public void twoAccountsOpenSelectAccount() {
		AppConfig.saveAccount("13800000001", "a", 1, "t1");
		AppConfig.saveAccount("13800000002", "b", 2, "t2");
		route(SelectAccountActivity.class);
	}
}
