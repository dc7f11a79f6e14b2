/*
 * Shows the user agreement screen: it inflates its layout and sets the title, and every other hook
 * is left empty.
 */
package com.zendavia.smartpillow.activity;

import com.zendavia.smartpillow.R;

public class UserAgreementActivity extends BaseActivity {

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_user_agreement;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void findView() {
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initUI() {
		setTitleText(R.string.user_agreement);
	}
}
