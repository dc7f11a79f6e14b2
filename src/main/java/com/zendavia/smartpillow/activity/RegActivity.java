/*
 * Registration screen: VerifyCodeView collects phone or email, password and verification code, and
 * its Next callback stores them and starts RegTask. RegTask posts them as a JSON body together
 * with empty profile fields. An exact "success" reply returns to LoginActivity; otherwise the
 * reply's message field, or a generic failure text, is toasted.
 */
package com.zendavia.smartpillow.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.ViewUtils;
import com.zendavia.smartpillow.view.VerifyCodeView;

import org.json.JSONObject;

public class RegActivity extends BaseActivity implements VerifyCodeView.NextClickListener {

	VerifyCodeView verifyCodeView;

	private String phone;
	private String password;
	private String email;
	private String verifyCode;

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_reg_layout;
	}

	@Override
	protected void initBackground() {
		super.initBackground();
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void findView() {
		verifyCodeView = (VerifyCodeView) findViewById(R.id.layout_view);
	}

	@Override
	protected void initListener() {
		verifyCodeView.setNextClickListener(this);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(getString(R.string.register_user));
		verifyCodeView.setAction(1);
		verifyCodeView.showPhoneOrEmailView(1);
	}

	@Override
	public void onNextClickListenr(String phone, String password, String email, String verifyCode) {
		// Kept in fields because RegTask reads them on its background thread.
		this.phone = phone;
		this.password = password;
		this.email = email;
		this.verifyCode = verifyCode;

		new RegTask(RegActivity.this).execute();
	}

	class RegTask extends BaseTask<Void, Void, Boolean> {

		private String errMsg;

		public RegTask(Context context) {
			super(context, true, R.string.waiting);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Unlike login, this request sends a JSONObject body instead of a parameter map.
				JSONObject args = new JSONObject();

				args.put("code", "200002");
				args.put("name", "");
				args.put("phone", phone);
				args.put("email", email);
				args.put("password", password);
				args.put("verifyCode", verifyCode);
				args.put("nickname", "");
				args.put("country", "");
				args.put("province", "");
				args.put("city", "");
				args.put("district", "");
				args.put("address", "");
				args.put("iconPath", "");

				String res = HttpUtil.sendPost("https://api.pillowcloud.example/api/user/register", args);
				LogUtil.log(TAG + " RegTask res:" + res);

				// Only the exact body "success" counts as registered.
				if ("success".equals(res)) {
					return true;
				} else {
					// A reply that is not JSON throws and falls to the generic message, and a JSON
					// reply without "message" gives an empty string, which leads to the same
					// generic message.
					errMsg = new JSONObject(res).optString("message");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(errMsg)) {
				errMsg = getString(R.string.regist_fail);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				Toast.makeText(getApplicationContext(), R.string.regist_success, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(RegActivity.this, LoginActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing LoginActivity in the task,
				// closing the screens above it, before this one exits.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				exit();
			} else {
				ViewUtils.showCenterToast(RegActivity.this, errMsg);
			}
		}
	}

}
