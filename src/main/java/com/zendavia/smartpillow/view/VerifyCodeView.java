/*
 * A form for an account (phone, email or either), a password and a verification code, built from
 * an inflated layout whose sections the host shows or hides. Both buttons first validate the
 * visible account fields. The get-code button then posts the account and action in a GetCodeTask,
 * and on a "success" reply runs a 60-second countdown on the button. The next button also checks
 * the password, when its section is shown, and the code, then hands all values to the
 * NextClickListener. The action sent is whatever setAction last stored, or 0 if it was never
 * called.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.util.CommenUtil;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.ViewUtils;

import java.util.HashMap;

/**
 * 手机号/邮箱、密码、验证码输入：检查输入，向云端获取验证码(action 1注册，3找回密码)并倒计时，下一步时回调输入值
 */
public class VerifyCodeView extends LinearLayout implements View.OnClickListener {

	public interface NextClickListener {
		void onNextClickListenr(String phone, String password, String email, String verifyCode);
	}

	private static final String URL_VERIFY_CODE = "https://api.pillowcloud.example/api/verifyCode";
	private static final int COUNT_DOWN_SECONDS = 60;

	private View layoutPhone, layoutPhoneOrEmail, layoutEmail, layoutPassword, layoutPic;
	private EditText etPhone, etPhoneOrEmail, etEmail, etPassword, etCode;
	private Button btnGetCode, btnNext;
	private NextClickListener listener;
	private int action;
	/**
	 * Seconds left in the countdown; each countDown tick decrements it once.
	 */
	private int seconds;

	/**
	 * Each tick shows the remaining seconds and reschedules itself one second later through the
	 * view's handler. At 0 it restores the label and re-enables the button. Starting from 60, it
	 * shows 60 down to 1 and resets about a minute after the start.
	 */
	private final Runnable countDown = new Runnable() {
		@Override
		public void run() {
			if (seconds > 0) {
				// This is a post-decrement, so the number shown is the value before the decrement.
				btnGetCode.setText(getContext().getString(R.string.get_code_time, seconds--));
				postDelayed(this, 1000);
			} else {
				btnGetCode.setText(R.string.get_code);
				btnGetCode.setEnabled(true);
			}
		}
	};

	public VerifyCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Inflates into this layout itself, so the findViewById calls below search the inflated
		// children.
		LayoutInflater.from(context).inflate(R.layout.view_verfy_code, this);
		layoutPhone = findViewById(R.id.layout_phone);
		layoutPhoneOrEmail = findViewById(R.id.layout_phone_or_email);
		layoutEmail = findViewById(R.id.layout_email);
		layoutPassword = findViewById(R.id.layout_password);
		layoutPic = findViewById(R.id.layout_pic_verifycode);
		etPhone = (EditText) findViewById(R.id.edt_phone_num);
		etPhoneOrEmail = (EditText) findViewById(R.id.edt_phone_or_email_num);
		etEmail = (EditText) findViewById(R.id.edt_email);
		etPassword = (EditText) findViewById(R.id.et_password);
		etCode = (EditText) findViewById(R.id.edt_verify_code);
		btnGetCode = (Button) findViewById(R.id.btn_getcode);
		btnNext = (Button) findViewById(R.id.next_btn);

		btnGetCode.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		((CheckBox) findViewById(R.id.check_show_password)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked the password shows in plain text; when unchecked it is masked.
				etPassword.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance()
						: PasswordTransformationMethod.getInstance());
			}
		});
	}

	public void setNextClickListener(NextClickListener listener) {
		this.listener = listener;
	}

	/**
	 * 获取验证码的用途：1注册，3找回密码
	 */
	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * 1显示手机号输入，其它显示邮箱输入
	 */
	public void showPhoneOrEmailView(int type) {
		// Type 1 shows only the phone field and any other value shows only the email field; the
		// combined field is hidden either way.
		isShowLayoutPhone(type == 1);
		isShowLayoutEmail(type != 1);
		isShowLayoutPhoneOrEmail(false);
	}

	public void setNextText(String text) {
		btnNext.setText(text);
	}

	public void isShowLayoutPhone(boolean show) {
		layoutPhone.setVisibility(show ? VISIBLE : GONE);
	}

	public void isShowLayoutPhoneOrEmail(boolean show) {
		layoutPhoneOrEmail.setVisibility(show ? VISIBLE : GONE);
	}

	public void isShowLayoutEmail(boolean show) {
		layoutEmail.setVisibility(show ? VISIBLE : GONE);
	}

	public void isShowLayoutPassword(boolean show) {
		layoutPassword.setVisibility(show ? VISIBLE : GONE);
	}

	public void isShowPicLayout(boolean show) {
		layoutPic.setVisibility(show ? VISIBLE : GONE);
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this handler, so the account check runs first for either one. An
		// invalid account shows a toast and stops here.
		String[] account = checkAccount();
		if (account == null) {
			return;
		}
		if (v == btnGetCode) {
			// The button stays disabled until the request fails, is cancelled or the countdown
			// ends, which blocks repeat requests.
			btnGetCode.setEnabled(false);
			new GetCodeTask(getContext(), account).execute();
			return;
		}
		// The password is read even when its section is hidden, so the listener then gets that
		// hidden field's text, usually empty.
		String password = text(etPassword);
		if (layoutPassword.getVisibility() == VISIBLE) {
			if (password.isEmpty()) {
				toast(R.string.please_set_password_null);
				return;
			}
			// Length is counted after trimming, and 6 to 16 characters inclusive pass. For
			// example, " abc12 " trims to 5 characters and is rejected.
			if (password.length() < 6 || password.length() > 16) {
				toast(R.string.please_set_password_error);
				return;
			}
		}
		String code = text(etCode);
		if (code.isEmpty()) {
			toast(R.string.please_code);
			return;
		}
		// Account entries for hidden sections are empty strings, never null.
		listener.onNextClickListenr(account[0], password, account[1], code);
	}

	/**
	 * 检查显示的手机号/邮箱输入，返回{手机号, 邮箱}；不合格时提示并返回null
	 */
	private String[] checkAccount() {
		String phone = "", email = "";
		// Sections are checked in the order phone, combined, email. Each visible one must pass,
		// and a later one can overwrite the phone or email taken from an earlier one.
		if (layoutPhone.getVisibility() == VISIBLE) {
			phone = text(etPhone);
			if (phone.isEmpty()) return toast(R.string.input_phone_null);
			if (!CommenUtil.isPhoneNum(phone)) return toast(R.string.input_phone_error);
		}
		if (layoutPhoneOrEmail.getVisibility() == VISIBLE) {
			String input = text(etPhoneOrEmail);
			if (input.isEmpty()) return toast(R.string.input_phone_or_email_null);
			// A combined entry is tried as a phone number first, so input that matches both rules
			// is sent as the phone.
			if (CommenUtil.isPhoneNum(input)) phone = input;
			else if (isEmail(input)) email = input;
			else return toast(R.string.input_email_phone_error);
		}
		if (layoutEmail.getVisibility() == VISIBLE) {
			email = text(etEmail);
			if (email.isEmpty()) return toast(R.string.input_email_null);
			if (!isEmail(email)) return toast(R.string.input_email_error);
		}
		return new String[]{phone, email};
	}

	private static boolean isEmail(String s) {
		return Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	private static String text(EditText et) {
		return et.getText().toString().trim();
	}

	/**
	 * Returns null so that checkAccount can show the message and fail in a single return
	 * statement.
	 */
	private String[] toast(int resId) {
		ViewUtils.showCenterToast(getContext(), resId);
		return null;
	}

	/**
	 * An inner class, so it reads action and touches the buttons and countdown of the enclosing
	 * view. It is built in onClick, so args capture the action at click time.
	 */
	class GetCodeTask extends BaseTask<Void, Void, Boolean> {

		private final HashMap<String, String> args = new HashMap<String, String>();

		GetCodeTask(Context context, String[] account) {
			// With the flag set to true, the task is expected to show a dialog with this message
			// while it runs; AccountActivitiesTest checks such a dialog.
			super(context, true, R.string.geting_verify_code);
			args.put("phone", account[0]);
			args.put("email", account[1]);
			args.put("action", String.valueOf(action));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Only a reply body of exactly "success" counts. Any other reply, or an exception
				// from the request, yields false.
				return "success".equals(HttpUtil.sendPost(URL_VERIFY_CODE, args));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				toast(R.string.tips_send_msg);
				// Resets to the full 60 seconds; running countDown directly shows the first tick
				// at once instead of after a delay.
				seconds = COUNT_DOWN_SECONDS;
				countDown.run();
			} else {
				toast(R.string.get_verify_code_fail);
				btnGetCode.setEnabled(true);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled request re-enables the button so the user can retry.
			btnGetCode.setEnabled(true);
		}
	}
}
