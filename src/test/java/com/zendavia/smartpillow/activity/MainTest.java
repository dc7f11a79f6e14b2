/*
 * Builds MainActivity with a user already in GlobalInfo and checks two things: that the bottom
 * tabs put the matching fragment into R.id.content, and that back asks before leaving. The
 * controller is built in start and destroyed in stop, so each test gets a fresh activity and main
 * always refers to it.
 */
package com.zendavia.smartpillow.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.fragment.HeartRateFragment;
import com.zendavia.smartpillow.fragment.MineFragment;
import com.zendavia.smartpillow.fragment.SleepReportFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void start() {
		UserInfo user = new UserInfo();
		user.setId(3);
		user.setAccount("13800000003");
		GlobalInfo.setUser(user);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void stop() {
		controller.destroy();
	}

	/**
	 * Clicks a tab, idles the main looper so the fragment transaction it commits has run, then
	 * returns whatever fragment now fills R.id.content.
	 */
	private Object tab(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager().findFragmentById(R.id.content);
	}

	@Test
	public void tabsSwapFragments() {
		assertTrue(tab(R.id.rb_sleep_report) instanceof SleepReportFragment);
		assertTrue(tab(R.id.rb_mine) instanceof MineFragment);
		assertTrue(tab(R.id.rb_heart_rate) instanceof HeartRateFragment);
	}

	@Test
	public void backAsksBeforeLeaving() {
		// Back does not finish at once: it shows an alert, and the activity only finishes after
		// the positive button is clicked and the looper has run.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
