package com.zendavia.smartpillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.util.HttpUtil;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import cloud.CloudServer;

/** Runs the cloud stand-in for one test, points HttpUtil at it, and drives the app's background work. */
public class CloudRule extends ExternalResource {

	public CloudServer cloud;

	@Override
	protected void before() throws Exception {
		cloud = new CloudServer(0).start();
		System.setProperty("smartpillow.server", "http://127.0.0.1:" + cloud.port());
	}

	@Override
	protected void after() {
		cloud.stop();
		System.clearProperty("smartpillow.server");
		GlobalInfo.setTOKEN(null);
		GlobalInfo.setUser(null);
	}

	/** Runs the main looper, 100 ms of its clock a round, until the condition holds (about 10 s at most). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits for the activity to start another one and gives its intent. */
	public static Intent nextStarted(Activity activity) throws Exception {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Registers a user with HttpUtil as RegActivity does (name, email and city derived from the phone). */
	public void register(String phone, String password) throws Exception {
		HashMap<String, String> args = new HashMap<>();
		args.put("phone", phone);
		args.put("action", "1");
		HttpUtil.sendPost("https://api.pillowcloud.example/api/verifyCode", args);
		JSONObject user = new JSONObject().put("phone", phone).put("password", password)
				.put("verifyCode", cloud.lastCode(phone)).put("name", "name" + phone)
				.put("email", phone + "@mail.example").put("city", "Shenzhen");
		assertEquals("success", HttpUtil.sendPost("https://api.pillowcloud.example/api/user/register", user));
	}

	/** Opens LoginActivity, waits for its captcha and logs in with the captcha the stand-in printed. */
	public LoginActivity login(String account, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
		ImageView captcha = activity.findViewById(R.id.iv_verify_code);
		Drawable before = captcha.getDrawable();
		waitUntil(() -> captcha.getDrawable() != before);
		type(activity, R.id.edt_phone_or_email_num, account);
		type(activity, R.id.et_password, password);
		type(activity, R.id.edt_verify_code, cloud.lastCaptcha());
		activity.findViewById(R.id.login_button).performClick();
		return activity;
	}
}
