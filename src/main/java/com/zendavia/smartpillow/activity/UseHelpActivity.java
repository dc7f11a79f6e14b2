/*
 * Shows the usage help screen: it inflates its layout and sets the title, and every other hook is
 * left empty.
 */
package com.zendavia.smartpillow.activity;

import com.zendavia.smartpillow.R;

public class UseHelpActivity extends BaseActivity {

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_use_help;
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
		setTitleText(R.string.use_help_title);
	}

}
