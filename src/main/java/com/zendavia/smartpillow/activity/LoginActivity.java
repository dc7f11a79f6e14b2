/*
 * Shows a login form with account, password and a captcha image, and fetches the captcha in the
 * background on start and each time the image is tapped. A login click checks that all three
 * inputs are non-empty, copies them into fields and runs LoginTask on a background thread.
 * LoginTask posts the credentials and treats a JSON-object reply as success: it saves the token
 * and account, then fetches the user profile and bound device into GlobalInfo and AppConfig. On
 * success a three-second sync dialog runs before MainActivity opens and this screen exits; on
 * failure the server's reply text or a generic message is toasted.
 */
package com.zendavia.smartpillow.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.AccountInfo;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.ImageUtils;
import com.zendavia.smartpillow.util.JsonParser;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.util.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	ImageView ivLogo;
	EditText etAccount;
	EditText etPwd;
	EditText etVerifyCode;
	ImageView ivVerifyCode;
	View layoutPhoneOrEmail;

	CheckBox checkShowPassword;
	View layoutPassword;
	TextView tvForgetPwd;

	Button loginButton;
	Button regButton;

	/**
	 * Created when the activity is instantiated on the main thread, so runnables posted to it,
	 * such as the delayed navigation after login, run on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * These three fields carry validated input from onClick to LoginTask's background thread and
	 * stay null until the first login attempt that passes validation.
	 */
	private String username = null;
	private String password = null;
	private String captcha = null;

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_login_new;
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void findView() {
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		etAccount = (EditText) findViewById(R.id.edt_phone_or_email_num);
		etPwd = (EditText) findViewById(R.id.et_password);
		etVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
		ivVerifyCode = (ImageView) findViewById(R.id.iv_verify_code);
		layoutPhoneOrEmail = findViewById(R.id.layout_phone_or_email);

		checkShowPassword = (CheckBox) findViewById(R.id.check_show_password);

		layoutPassword = findViewById(R.id.layout_password);
		tvForgetPwd = (TextView) findViewById(R.id.tv_forget_password);

		loginButton = (Button) findViewById(R.id.login_button);
		regButton = (Button) findViewById(R.id.reg_button);
	}

	@Override
	protected void initListener() {
		ivVerifyCode.setOnClickListener(this);

		regButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		tvForgetPwd.setOnClickListener(this);

		// Switching the transformation method changes how the text is shown, so setSelection puts
		// the cursor back at the end of the password in both branches.
		checkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					etPwd.setSelection(etPwd.getText().toString().length());
				} else {
					etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					etPwd.setSelection(etPwd.getText().toString().length());
				}
			}
		});
	}

	@Override
	protected void initUI() {
		// The captcha is requested as soon as the screen is built, so the image is usually ready
		// before the first login attempt.
		new VerifyCodeTask(this).execute();

		AccountInfo[] accounts = AppConfig.getAccount();
		// The most recently saved account fills the field. With three saved accounts, accounts[2]
		// is used; with none, the field is left empty.
		etAccount.setText(accounts.length > 0 ? accounts[accounts.length - 1].getAccount() : "");
		// Focus goes to the password because the account field is normally prefilled.
		etPwd.requestFocus();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.iv_verify_code:
			new VerifyCodeTask(this).execute();
			break;
		case R.id.reg_button:
			startActivity(RegActivity.class);
			break;
		case R.id.login_button:
			// Inputs are trimmed, so whitespace-only input counts as empty. Checks run in order
			// (account, password, code), and only the first missing one is toasted.
			String account = etAccount.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			String code = etVerifyCode.getText().toString().trim();

			if (TextUtils.isEmpty(account)) {
				ViewUtils.showCenterToast(LoginActivity.this, R.string.input_account_null);
			} else if (TextUtils.isEmpty(pwd)) {
				ViewUtils.showCenterToast(LoginActivity.this, R.string.please_set_password_null);
			} else if (TextUtils.isEmpty(code)) {
				ViewUtils.showCenterToast(LoginActivity.this, R.string.please_verify_code);
			} else {
				this.username = account;
				this.password = pwd;
				this.captcha = code;

				LogUtil.log(TAG + " login account:" + account + ",code:" + code);
				new LoginTask(LoginActivity.this).execute();

			}
			break;
		case R.id.tv_forget_password:
			startActivity(FindPasswordActivity.class);
			break;
		}
	}

	class LoginTask extends BaseTask<Void, Void, Boolean> {

		private String errMsg;

		public LoginTask(Context context) {
			super(context, true, R.string.title_login);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();

				args.put("code", "200002");
				args.put("nameOrEmailOrPhone", username);
				args.put("password", password);
				args.put("captcha", captcha);

				String loginRes = HttpUtil.sendPost("https://api.pillowcloud.example/login", args);

				// 登录成功
				if (StringUtil.isJsonObject(loginRes)) {
					JSONObject json = new JSONObject(loginRes);
					String token = json.optString("token");
					int userId = json.optInt("accountId");
					json.optString("accountName");
					json.optInt("expired");

					// 全局保存TOKEN
					GlobalInfo.setTOKEN(token);

					// 保存登录账号
					AppConfig.saveAccount(username, password, userId, token);

					// 获取用户信息
					String info = HttpUtil.sendGet("https://api.pillowcloud.example/api/user/me", null);
					// An empty profile reply leaves the previously stored user in GlobalInfo and
					// AppConfig unchanged.
					if (!TextUtils.isEmpty(info)) {
						UserInfo user = JsonParser.parseObject(info, UserInfo.class);
						AppConfig.saveUserInfo(user);
						GlobalInfo.setUser(user);

					}

					// 获取用户绑定的设备
					String deviceInfo = HttpUtil.sendGet("https://api.pillowcloud.example/api/user/me/bind/devices", null);
					JSONArray deviceJsonArr = StringUtil.getJsonArray(deviceInfo);

					// A device reply that does not yield a JSON array leaves the stored device as
					// it was.
					if (deviceJsonArr != null) {
						BleDevice device = JsonParser.parseDeviceInfo(deviceJsonArr);
						GlobalInfo.setUserDevice(device);
						// The device is saved under the account of the user held in GlobalInfo,
						// which the profile step above sets.
						AppConfig.saveUserDevice(GlobalInfo.getUser().getAccount(), device);

					}

					// Login counts as successful once the token is saved, even if the profile or
					// device replies were empty.
					return true;
				} else {
					errMsg = loginRes;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// An exception thrown before errMsg is set, including one after the token was already
			// saved, ends here with the generic login_fail message.
			if (TextUtils.isEmpty(errMsg)) {
				errMsg = getString(R.string.login_fail);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				// The dialog cannot be cancelled, so the user waits the full 3000 ms. After that,
				// MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP and this activity exits.
				final ProgressDialog progressDialog = new ProgressDialog(mActivity);
				progressDialog.setIcon(android.R.drawable.ic_dialog_info);
				progressDialog.setTitle(mActivity.getResources().getString(R.string.syn_data));
				progressDialog.setMessage(mActivity.getString(R.string.waiting));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						exit();
					}
				}, 3000);
			} else {
				// errMsg may be the raw reply body from the login request.
				ViewUtils.showCenterToast(LoginActivity.this, errMsg);
			}
		}
	}

	/**
	 * Downloads the captcha image bytes and decodes them into a bitmap, which onPostExecute puts
	 * into ivVerifyCode.
	 */
	class VerifyCodeTask extends BaseTask<Void, Void, Boolean> {

		private String errMsg;
		private Bitmap bitmap;

		public VerifyCodeTask(Context context, boolean showLoading, int titleRes) {
			super(context, showLoading, titleRes);
		}

		public VerifyCodeTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				byte[] data = HttpUtil.doCommen("GET", "https://api.pillowcloud.example/login/captcha", null);
				bitmap = ImageUtils.getBitmapByByteArray(data);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// errMsg is assigned only here, so every failure shows the same get_verify_code_fail
			// message.
			if (TextUtils.isEmpty(errMsg)) {
				errMsg = getString(R.string.get_verify_code_fail);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				// Each refresh replaces the previous captcha image.
				ivVerifyCode.setImageBitmap(bitmap);
			} else {
				ViewUtils.showCenterToast(LoginActivity.this, errMsg);
			}
		}
	}

}
