/*
 * Opens the Mine tab of MainActivity for a signed-in user and checks the app version text. It then
 * checks that each of three items starts its screen and that the screen shows the right title. The
 * queue of started intents is emptied before the clicks, so each intent read afterwards belongs to
 * one click.
 */
package com.zendavia.smartpillow.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.activity.AboutUsActivity;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.activity.UseHelpActivity;
import com.zendavia.smartpillow.activity.UserAgreementActivity;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.GlobalInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

	@Test
	public void showsAppVersionAndOpensInfoScreens() {
		UserInfo user = new UserInfo();
		user.setAccount("13100000002");
		GlobalInfo.setUser(user);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.rb_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("V1.0", ((TextView) main.findViewById(R.id.tv_app_ver)).getText().toString());
		while (shadowOf(main).getNextStartedActivity() != null) {
			// drop what MainActivity started for Bluetooth
		}

		// Three parallel arrays: the item clicked, the activity it must start, and the title that
		// activity must show; index i ties them.
		int[] items = {R.id.tv_about_us, R.id.tv_use_help, R.id.tv_user_agreement};
		Class<?>[] screens = {AboutUsActivity.class, UseHelpActivity.class, UserAgreementActivity.class};
		int[] titles = {R.string.about, R.string.use_help_title, R.string.user_agreement};
		for (int i = 0; i < items.length; i++) {
			main.findViewById(items[i]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Each screen is built from the intent main started, so it gets what main put in it.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
			assertEquals(main.getString(titles[i]), ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		}
		// Destroyed at the end, as this class has no @After to do it.
		controller.destroy();
	}
}
