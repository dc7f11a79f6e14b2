/*
 * Robolectric tests of the account screens: login, registration, password recovery, account
 * selection, user info and password change. They run against a local cloud server that CloudRule
 * starts for each test and tears down afterwards. Most tests prepare state through the server
 * directly, with rule.register and device upload and bind calls. They then drive the activities by
 * typing into fields and clicking buttons, waiting on toasts or started activities while the main
 * looper advances. Server-side failures are checked through the server's message appearing as a
 * toast. Local validation is checked through which empty or bad field a screen reports first.
 */
package com.zendavia.smartpillow.activity;

import static com.zendavia.smartpillow.CloudRule.nextStarted;
import static com.zendavia.smartpillow.CloudRule.type;
import static com.zendavia.smartpillow.CloudRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.CloudRule;
import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.util.HttpUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {

	private static final String PHONE = "13100000001";

	/**
	 * Gives every test method a fresh server, the server property and cleared login globals.
	 */
	@Rule
	public CloudRule rule = new CloudRule();

	/**
	 * Polls until the latest toast has exactly this text, failing once the rule's wait runs out.
	 */
	private static void waitToast(String text) throws Exception {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void assertStarted(Class<?> cls, Activity from) throws Exception {
		// nextStarted waits for the start, so an activity started from a background result still
		// counts.
		assertEquals(cls.getName(), nextStarted(from).getComponent().getClassName());
	}

	/** Fills the VerifyCodeView of the screen and asks the stand-in for a code with its button. */
	private void fillWithCode(Activity a, String phone, String password) throws Exception {
		// Clicking get-code runs VerifyCodeView's GetCodeTask. The success toast confirms that the
		// server issued a code, which is then read from the server and typed in.
		type(a, R.id.edt_phone_num, phone);
		type(a, R.id.et_password, password);
		a.findViewById(R.id.btn_getcode).performClick();
		waitToast(a.getString(R.string.tips_send_msg));
		type(a, R.id.edt_verify_code, rule.cloud.lastCode(phone));
	}

	/** Registers PHONE, logs in with the account given and binds the pillow A1:B2:C3:D4:E5:F6 on the cloud. */
	private void registerWithBoundDevice(String account) throws Exception {
		// Registration goes through HttpUtil directly, not through RegActivity.
		rule.register(PHONE, "secret1");
		// Waits for the login to finish, which starts another activity, before the device is
		// uploaded and bound.
		nextStarted(rule.login(account, "secret1"));
		HashMap<String, String> args = new HashMap<>();
		// The MAC is sent without colons; the tests expect it back with colons as
		// A1:B2:C3:D4:E5:F6.
		args.put("mac", "A1B2C3D4E5F6");
		args.put("model", "SleepBelt");
		HttpUtil.sendPost("https://api.pillowcloud.example/api/device/upload", args);
		HttpUtil.sendPost("https://api.pillowcloud.example/api/device/A1B2C3D4E5F6/bindMe", new HashMap<>());
		// Clears the in-memory user, so the test's own login has to set it again.
		GlobalInfo.setUser(null);
	}

	@Test
	public void loginSavesAccountUserAndBoundDeviceThenOpensMain() throws Exception {
		registerWithBoundDevice(PHONE);
		// The device was bound after the helper's login, so only this second login can report it.
		assertStarted(MainActivity.class, rule.login(PHONE, "secret1"));
		// A single stored account after two logins with the same phone, so a repeat login adds no
		// duplicate.
		assertEquals(1, AppConfig.getAccountCount());
		assertEquals(PHONE, GlobalInfo.getUser().getAccount());
		assertEquals(PHONE, AppConfig.getUser(GlobalInfo.getUser().getId()).getPhone());
		// The device is checked both in memory and in AppConfig under the phone account.
		assertEquals("A1:B2:C3:D4:E5:F6", GlobalInfo.getUserDevice().getAddress());
		assertEquals("A1:B2:C3:D4:E5:F6", AppConfig.getUserDevice(PHONE).getAddress());
	}

	@Test
	public void aDeviceBoundToAnEmailLoginIsKeptAfterARestart() throws Exception {
		String email = PHONE + "@mail.example";
		// An email login, so the account key is the email rather than the phone.
		registerWithBoundDevice(email);
		nextStarted(rule.login(email, "secret1"));
		// Clearing the user acts as a restart, so SplashActivity must restore the user and device
		// from storage alone.
		GlobalInfo.setUser(null);
		assertStarted(MainActivity.class, Robolectric.setupActivity(SplashActivity.class));
		assertEquals("A1:B2:C3:D4:E5:F6", GlobalInfo.getUserDevice().getAddress());
	}

	@Test
	public void loginChecksAccountThenPasswordThenCaptcha() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each case leaves exactly one field empty, in the order account, password, captcha, so
		// the expected toast names the first check that fails.
		String[][] cases = {{"", "pw", "1"}, {PHONE, "", "1"}, {PHONE, "pw", ""}};
		int[] toasts = {R.string.input_account_null, R.string.please_set_password_null, R.string.please_verify_code};
		for (int i = 0; i < cases.length; i++) {
			type(a, R.id.edt_phone_or_email_num, cases[i][0]);
			type(a, R.id.et_password, cases[i][1]);
			type(a, R.id.edt_verify_code, cases[i][2]);
			a.findViewById(R.id.login_button).performClick();
			// Read at once without waiting, because these checks run on the click itself.
			assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void wrongPasswordOrCaptchaShowsTheServersMessage() throws Exception {
		rule.register(PHONE, "secret1");
		// Wrong password with a correct captcha, so the server's password message is expected.
		LoginActivity a = rule.login(PHONE, "secret2");
		waitToast("wrong account or password");
		type(a, R.id.et_password, "secret1");
		// Correct password with the captcha "x", which the server rejects with its own message.
		type(a, R.id.edt_verify_code, "x");
		a.findViewById(R.id.login_button).performClick();
		waitToast("wrong captcha");
		// Neither failed login stored an account.
		assertEquals(0, AppConfig.getAccountCount());
	}

	@Test
	public void registerWithTheCodeThenTheAccountLogsIn() throws Exception {
		RegActivity a = Robolectric.buildActivity(RegActivity.class).setup().get();
		// A full registration through RegActivity and VerifyCodeView, using the code the server
		// issued.
		fillWithCode(a, PHONE, "secret1");
		a.findViewById(R.id.next_btn).performClick();
		assertStarted(LoginActivity.class, a);
		assertEquals(a.getString(R.string.regist_success), ShadowToast.getTextOfLatestToast());
		// The new account can then log in and reach MainActivity.
		assertStarted(MainActivity.class, rule.login(PHONE, "secret1"));
	}

	@Test
	public void registerATakenPhoneShowsTheServersMessage() throws Exception {
		// The phone is already taken before RegActivity tries, so the server's message becomes the
		// toast.
		rule.register(PHONE, "secret1");
		RegActivity a = Robolectric.buildActivity(RegActivity.class).setup().get();
		fillWithCode(a, PHONE, "secret2");
		a.findViewById(R.id.next_btn).performClick();
		waitToast("phone already registered");
	}

	@Test
	public void findPasswordSetsTheNewPassword() throws Exception {
		rule.register(PHONE, "secret1");
		FindPasswordActivity a = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		// The password typed here, secret2, becomes the new one, as the login at the end proves.
		fillWithCode(a, PHONE, "secret2");
		a.findViewById(R.id.next_btn).performClick();
		assertStarted(LoginActivity.class, a);
		assertEquals(a.getString(R.string.modify_password_success), ShadowToast.getTextOfLatestToast());
		assertStarted(MainActivity.class, rule.login(PHONE, "secret2"));
	}

	@Test
	public void findPasswordWithAWrongCodeFails() throws Exception {
		rule.register(PHONE, "secret1");
		FindPasswordActivity a = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(a, R.id.edt_phone_num, PHONE);
		type(a, R.id.et_password, "secret2");
		// The code is typed without pressing get-code, and the server rejects it.
		type(a, R.id.edt_verify_code, "123456");
		a.findViewById(R.id.next_btn).performClick();
		waitToast(a.getString(R.string.modify_password_fail));
	}

	@Test
	public void selectAccountLogsInAsTheCheckedAccount() {
		// Two accounts are stored locally with ids 1 and 2 and tokens token1 and token2, without
		// the server.
		for (int id = 1; id <= 2; id++) {
			UserInfo user = new UserInfo();
			user.setId(id);
			user.setAccount("1310000000" + id);
			AppConfig.saveUserInfo(user);
			AppConfig.saveAccount(user.getAccount(), "pw", id, "token" + id);
		}
		SelectAccountActivity a = Robolectric.buildActivity(SelectAccountActivity.class).setup().get();
		ListView list = a.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Clicks position 1, the second account, so its token and id must become current.
		list.performItemClick(null, 1, 0);
		// A row built by getView reflects the adapter's checked state after the click.
		assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.cb)).isChecked());
		a.findViewById(R.id.login_button).performClick();

		// Read without waiting, because logging in from a stored account starts MainActivity
		// directly.
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("token2", GlobalInfo.getTOKEN());
		assertEquals(2, GlobalInfo.getUser().getId());
	}

	@Test
	public void userInfoShowsTheLoggedInUser() throws Exception {
		rule.register(PHONE, "secret1");
		nextStarted(rule.login(PHONE, "secret1"));
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// The values CloudRule.register derives from the phone: the name, phone, email and city,
		// in field order.
		String[] shown = {"name" + PHONE, PHONE, PHONE + "@mail.example", "Shenzhen"};
		int[] ids = {R.id.tv_username, R.id.tv_phone, R.id.tv_email, R.id.tv_city};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], ((TextView) a.findViewById(ids[i])).getText().toString());
		}
	}

	/**
	 * Fills the phone, old password and new password fields and clicks next. It returns the
	 * activity so callers can check what it starts or shows.
	 */
	private ChangePasswordActivity changePassword(String phone, String oldPassword, String newPassword) {
		ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(a, R.id.edt_phone_num, phone);
		type(a, R.id.et_old_password, oldPassword);
		type(a, R.id.et_new_password, newPassword);
		a.findViewById(R.id.next_btn).performClick();
		return a;
	}

	@Test
	public void changePasswordRemovesTheStoredAccountAndOpensLogin() throws Exception {
		rule.register(PHONE, "secret1");
		nextStarted(rule.login(PHONE, "secret1"));
		// Changing the password clears the stored account and returns to login, and the new
		// password then works.
		assertStarted(LoginActivity.class, changePassword(PHONE, "secret1", "secret2"));
		assertEquals(0, AppConfig.getAccountCount());
		assertStarted(MainActivity.class, rule.login(PHONE, "secret2"));
	}

	@Test
	public void changePasswordWithAWrongOldPasswordFails() throws Exception {
		rule.register(PHONE, "secret1");
		nextStarted(rule.login(PHONE, "secret1"));
		// With the wrong old password secret3, the change fails and the stored account must
		// survive.
		changePassword(PHONE, "secret3", "secret2");
		waitToast(RuntimeEnvironment.getApplication().getString(R.string.modify_password_fail));
		assertEquals(1, AppConfig.getAccountCount());
	}

	@Test
	public void changePasswordChecksPhoneOldNewAndSameInThatOrder() {
		// The cases are: a too-short phone, an empty old password, an empty new password, and "abc
		// " against "abc". The last expects old_new_pswd_same, so the old password's trailing
		// space must not count.
		String[][] cases = {{"123", "", ""}, {PHONE, "", ""}, {PHONE, "a", ""}, {PHONE, "abc ", "abc"}};
		int[] toasts = {R.string.input_phone_error, R.string.please_set_password_null,
				R.string.please_set_password_null, R.string.old_new_pswd_same};
		for (int i = 0; i < cases.length; i++) {
			Activity a = changePassword(cases[i][0], cases[i][1], cases[i][2]);
			assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aTaskCancelledWhileItRunsClosesItsDialog() throws Exception {
		CountDownLatch running = new CountDownLatch(1);
		// A task whose background work only signals that it started; the test expects the true
		// flag to show a dialog with the waiting message.
		BaseTask<Void, Void, Void> task = new BaseTask<Void, Void, Void>(
				Robolectric.setupActivity(ChangePasswordActivity.class), true, R.string.waiting) {
			@Override
			protected Void doInBackground(Void... params) {
				running.countDown();
				return null;
			}
		};
		task.execute();
		// Blocks until doInBackground has begun, so the dialog is checked while the task is under
		// way.
		running.await();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		task.cancel(true);
		// The dialog must close once the cancellation reaches the main looper, which waitUntil
		// keeps advancing.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
