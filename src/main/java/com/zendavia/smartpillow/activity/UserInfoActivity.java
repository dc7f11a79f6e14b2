package com.zendavia.smartpillow.activity;

import android.widget.TextView;

import com.zendavia.smartpillow.R;

public class UserInfoActivity extends BaseActivity {

	private TextView tvName;
	private TextView tvPhone;
	private TextView tvEmail;
	private TextView tvCity;

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_user_info;
	}

	@Override
	protected void initData() {
	}

	/**
	 * Each id must exist in activity_user_info, or the view is null and initUI throws on setText.
	 */
	@Override
	protected void findView() {
		tvName = (TextView) findViewById(R.id.tv_username);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvEmail = (TextView) findViewById(R.id.tv_email);
		tvCity = (TextView) findViewById(R.id.tv_city);
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initUI() {
		setTitleText(R.string.user_info);
		
		// These four values are fixed text; nothing here reads the logged-in user from GlobalInfo.
		tvName.setText("Test");
		tvPhone.setText("12300000000");
		tvEmail.setText("test@mail.example");
		tvCity.setText("中国广东深圳");
	}
}
