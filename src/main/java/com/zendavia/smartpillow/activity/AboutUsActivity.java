/*
 * Static about screen that shows its layout and puts the about string in the shared title bar; the
 * other setup hooks do nothing.
 */
package com.zendavia.smartpillow.activity;

import com.zendavia.smartpillow.R;

public class AboutUsActivity extends BaseActivity {
    @Override
    protected int getActivityLayout() {
        return R.layout.activity_about_us;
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
        setTitleText(R.string.about);
    }
}
