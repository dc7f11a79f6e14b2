/*
 * Resets a forgotten password. VerifyCodeView collects the phone, new password and verification
 * code, then calls back onNextClickListenr, which stores them and starts ForgetPwdTask. The task
 * posts them. Only an exact success body leads to a success toast, opening LoginActivity and
 * finishing; anything else shows the failure text.
 */
package com.zendavia.smartpillow.activity;

import android.content.Context;
import android.content.Intent;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.ViewUtils;
import com.zendavia.smartpillow.view.VerifyCodeView;

import java.util.HashMap;

public class FindPasswordActivity extends BaseActivity implements VerifyCodeView.NextClickListener {

    private VerifyCodeView verifyCodeView;
    String phone, newPsw, code;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_find_password_layout;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void findView() {
        verifyCodeView = (VerifyCodeView) findViewById(R.id.view_password);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initUI() {
        setTitleText(R.string.find_password);

        verifyCodeView.setNextText(getString(R.string.find_password));

        // Only the phone and password parts of the shared view are shown; the email and picture
        // parts are hidden.
        verifyCodeView.isShowLayoutPhone(true);
        verifyCodeView.isShowLayoutPhoneOrEmail(false);
        verifyCodeView.isShowLayoutEmail(false);

        verifyCodeView.isShowLayoutPassword(true);

        verifyCodeView.setAction(3);
        verifyCodeView.isShowPicLayout(false);

        verifyCodeView.setNextClickListener(this);
    }


    @Override
    public void onNextClickListenr(String phone, String password, String email, String verifyCode) {
        this.phone = phone;
        newPsw = password;
        this.code = verifyCode;
        // The task reads phone, newPsw and code from this activity, so they are assigned before
        // execute.
        new ForgetPwdTask(this).execute();

    }


    class ForgetPwdTask extends BaseTask<Void, Void, Boolean> {

        private String errMsg;

        public ForgetPwdTask(Context context) {
            // Shows a non-cancelable waiting dialog, which super.onPostExecute closes.
            super(context, true, R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> maps = new HashMap<>();
                maps.put("code", "200002");
                maps.put("newpassword", newPsw);
                maps.put("phone", phone);
                maps.put("verificationcode", code);
                // Any other body, a null result or an exception counts as failure.
                String result = HttpUtil.sendPost("https://api.sleepcloud.example/api/user/me/forgetPassword", maps);
                if ("success".equals(result)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Unlike the change-password flow, LoginActivity starts here without CLEAR_TOP, and no
            // saved account is removed.
            if (result) {
                errMsg = getString(R.string.modify_password_success);
                ViewUtils.showCenterToast(FindPasswordActivity.this, errMsg);
                Intent intent = new Intent(FindPasswordActivity.this, LoginActivity.class);
                startActivity(intent);
                exit();
            } else {
                errMsg = getString(R.string.modify_password_fail);
                ViewUtils.showCenterToast(FindPasswordActivity.this, errMsg);
            }
        }
    }
}
