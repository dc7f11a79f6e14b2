/*
 * Displays the logged-in user's name, phone, email and city. The four text views are looked up in
 * findView and filled in initUI from the user that GlobalInfo holds.
 */
package com.zendavia.smartpillow.activity;

import android.widget.TextView;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.GlobalInfo;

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
		
		// There is no null check, so a user must already be stored in GlobalInfo when this screen
		// opens, as both login paths do before opening MainActivity.
		UserInfo user = GlobalInfo.getUser();
		tvName.setText(user.getName());
		tvPhone.setText(user.getPhone());
		tvEmail.setText(user.getEmail());
		tvCity.setText(user.getCity());
	}
}
