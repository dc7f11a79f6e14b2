/*
 * Changes the password for a phone number. onClick checks the three inputs and stores them in the
 * activity's fields. ChangePwdTask then posts them and either returns to login or shows a failure
 * toast. The task reads phone, strOldPswd and strNewPswd from this activity, so they must be set
 * before execute, as onClick does.
 */
package com.zendavia.smartpillow.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zendavia.smartpillow.BaseTask;
import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.util.CommenUtil;
import com.zendavia.smartpillow.util.HttpUtil;
import com.zendavia.smartpillow.util.StringUtil;
import com.zendavia.smartpillow.util.ViewUtils;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity {

    Button btnChange;
    EditText etPhone, etNewPassword, etOldPassword;
    String phone, strOldPswd, strNewPswd;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_change_password_layout;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void findView() {

        etPhone = (EditText) findViewById(R.id.edt_phone_num);

        etNewPassword = (EditText) findViewById(R.id.et_new_password);

        etOldPassword = (EditText) findViewById(R.id.et_old_password);

        btnChange = (Button) findViewById(R.id.next_btn);


    }

    @Override
    protected void initListener() {

        btnChange.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        setTitleText(R.string.modify_password);
        btnChange.setText(getResources().getString(R.string.change_modify));
    }

    @Override
    public void onClick(View v) {
        // super handles the title-bar back icon.
        super.onClick(v);

        if (v == btnChange) {

            phone = etPhone.getText().toString().trim();
            strOldPswd = etOldPassword.getText().toString().trim();
            strNewPswd = etNewPassword.getText().toString().trim();

            // Checks run in order and stop at the first failure; for example, a valid phone with
            // old "abc" and new "abc" passes the blank checks, reaches the sameness check, shows a
            // toast and sends nothing.
            if (!CommenUtil.isPhoneNum(phone)) {
                ViewUtils.showBottomToast(mActivity, mActivity.getString(R.string.input_phone_error));
                return;
            }

            if (StringUtil.isBlank(strOldPswd)) {
                ViewUtils.showBottomToast(mActivity, mActivity.getString(R.string.please_set_password_null));
                return;
            }

            if (StringUtil.isBlank(strNewPswd)) {
                ViewUtils.showBottomToast(mActivity, mActivity.getString(R.string.please_set_password_null));
                return;
            }

            if (strNewPswd.equals(strOldPswd)) {
                ViewUtils.showBottomToast(mActivity, mActivity.getString(R.string.old_new_pswd_same));
                return;
            }
            new ChangePwdTask(mActivity).execute();
        }
    }

    class ChangePwdTask extends BaseTask<Void, Void, Boolean> {
        private String errMsg;

        public ChangePwdTask(Context context) {
            // R.string.waiting becomes the dialog title; the base class keeps the non-cancelable
            // dialog up until onPostExecute calls super.
            super(context, true, R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                HashMap<String, String> maps = new HashMap<>();
                maps.put("phone", phone);
                maps.put("oldPassword", strOldPswd);
                maps.put("newPassword", strNewPswd);
                // The same fixed code field and value go with the forgot-password request.
                maps.put("code", "200002");
                // Only an exact "success" body counts; the server tells a rejection in the body.
                if ("success".equals(HttpUtil.sendPost("https://api.sleepcloud.example/api/user/me/password", maps))) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // errMsg is assigned only here, so any failure, thrown or a non-success body, ends
            // with the generic modify-failure text.
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = getString(R.string.modify_password_fail);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {

                // On success the saved account for this phone is removed. LoginActivity then opens
                // with CLEAR_TOP, which drops screens above an existing login instance, and this
                // screen finishes.
                AppConfig.deleteAccount(phone);

                Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                exit();

            } else {
                ViewUtils.showCenterToast(ChangePasswordActivity.this, errMsg);
            }
        }
    }
}
