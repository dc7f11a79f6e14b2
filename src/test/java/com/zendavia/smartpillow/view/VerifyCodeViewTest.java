/*
 * Drives the registration screen under Robolectric against the CloudRule cloud. Next must toast
 * the first bad field among phone, password and code, or a bad email once the email view shows.
 * Get-code must ask the cloud only for a valid phone, then disable itself and count down until the
 * button comes back.
 */
package com.zendavia.smartpillow.view;

import static com.zendavia.smartpillow.CloudRule.type;
import static com.zendavia.smartpillow.CloudRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.zendavia.smartpillow.CloudRule;
import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.activity.RegActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodeViewTest {

	@Rule
	public CloudRule rule = new CloudRule();

	@Test
	public void nextChecksPhoneThenPasswordThenCode() {
		RegActivity a = Robolectric.buildActivity(RegActivity.class).setup().get();
		// Each row breaks one field and keeps the earlier ones valid, so the order of checks
		// decides the toast: a 10-digit phone is wrong and a 5-character password is rejected.
		String[][] cases = {{"", "secret1", "1"}, {"1310000000", "secret1", "1"}, {"13100000001", "", "1"},
				{"13100000001", "12345", "1"}, {"13100000001", "secret1", ""}};
		int[] toasts = {R.string.input_phone_null, R.string.input_phone_error, R.string.please_set_password_null,
				R.string.please_set_password_error, R.string.please_code};
		for (int i = 0; i < cases.length; i++) {
			type(a, R.id.edt_phone_num, cases[i][0]);
			type(a, R.id.et_password, cases[i][1]);
			type(a, R.id.edt_verify_code, cases[i][2]);
			a.findViewById(R.id.next_btn).performClick();
			assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}

		VerifyCodeView view = a.findViewById(R.id.layout_view);
		// After showPhoneOrEmailView(2) the test types into the email field and expects the email
		// error instead of a phone one.
		view.showPhoneOrEmailView(2);
		type(a, R.id.edt_email, "mail.example");
		a.findViewById(R.id.next_btn).performClick();
		assertEquals(a.getString(R.string.input_email_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getCodeAsksTheCloudOnlyForAValidPhoneThenCountsDown() throws Exception {
		RegActivity a = Robolectric.buildActivity(RegActivity.class).setup().get();
		Button getCode = a.findViewById(R.id.btn_getcode);
		type(a, R.id.edt_phone_num, "1310000000");
		getCode.performClick();
		assertEquals(a.getString(R.string.input_phone_error), ShadowToast.getTextOfLatestToast());

		type(a, R.id.edt_phone_num, "13100000001");
		getCode.performClick();
		// The test waits for the sent-message toast, then reads the 6-digit code the cloud
		// recorded; the invalid phone must have recorded none.
		waitUntil(() -> a.getString(R.string.tips_send_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(6, rule.cloud.lastCode("13100000001").length());
		assertNull(rule.cloud.lastCode("1310000000"));
		assertFalse(getCode.isEnabled());
		boolean counting = false;
		// A few seconds may already have ticked, so any countdown label from 55 to 60 is accepted.
		for (int s = 55; s <= 60; s++) counting |= a.getString(R.string.get_code_time, s).equals(getCode.getText().toString());
		assertTrue(counting);

		// Advancing the main looper by 61 s of virtual time lets the countdown finish and
		// re-enable the button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(getCode.isEnabled());
		assertEquals(a.getString(R.string.get_code), getCode.getText().toString());
	}
}
