/*
 * Checks that the logout button on the Mine tab opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP
 * and finishes MainActivity. A user is put into GlobalInfo before main is built and taken out at
 * the end.
 */
package com.zendavia.smartpillow.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.GlobalInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void logoutOpensLoginAndClosesMain() {
		UserInfo user = new UserInfo();
		user.setAccount("13100000001");
		GlobalInfo.setUser(user);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rb_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(main).getNextStartedActivity() != null) {
			// drop what MainActivity started for Bluetooth
		}
		// Started intents queue up, so they are drained first; the next one read is then the
		// logout's.
		main.findViewById(R.id.btn_logout).performClick();

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// CLEAR_TOP together with main finishing leaves no signed-in screen below login.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(main.isFinishing());
		GlobalInfo.setUser(null);
	}
}
