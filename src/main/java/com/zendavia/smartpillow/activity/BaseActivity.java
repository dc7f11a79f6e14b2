/*
 * Base screen that runs a fixed setup sequence in onCreate and gives each subclass a shared title
 * bar (left icon, title, right icon and right text) found by fixed ids. Subclasses supply the
 * layout and fill the setup hooks. A title-bar view is null when a layout lacks it, and each
 * helper here checks for that. Title-bar clicks arrive in onClick, where the left icon, like the
 * back key, ends in exit().
 */
package com.zendavia.smartpillow.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavia.smartpillow.R;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
    protected final String TAG = this.getClass().getSimpleName();
    protected BaseActivity mActivity;
    protected SharedPreferences mSetting;
    protected ImageView ivLeft, ivRight;
    protected TextView tvTitle, tvRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Private preferences file named appConfig, which every subclass reaches through this
        // field.
        mSetting = getSharedPreferences("appConfig", MODE_PRIVATE);
        // Window features must be requested before setContentView, so subclasses change them by
        // overriding setWindowFeature.
        setWindowFeature();
        setContentView(getActivityLayout());
        // initData runs before any view is looked up, so it must not touch views; initUI runs
        // last, once the title bar and subclass views exist.
        initData();
        initCommonView();
        findView();
        initListener();
        initUI();
    }

    protected void setWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void initCommonView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        tvRight = (TextView) findViewById(R.id.tv_right);

        if (ivLeft != null) ivLeft.setOnClickListener(this);
        if (ivRight != null) ivRight.setOnClickListener(this);
        if (tvRight != null) tvRight.setOnClickListener(this);

        // Subclasses override initBackground to keep the window's default background, as the
        // device list does.
        initBackground();
    }

    /**
     * 初始化背景图片
     */
    protected void initBackground() {
        getWindow().getDecorView().setBackgroundResource(R.drawable.main_bg);
    }

    /**
     * 设置标题内容
     *
     * @param titleRes
     */
    public void setTitleText(int titleRes) {
        setTitleText(getString(titleRes));
    }

    /**
     * 设置标题内容
     *
     * @param title
     */
    public void setTitleText(String title) {
        if (tvTitle != null)
            tvTitle.setText(title);
    }

    /**
     * 设置右侧图标是否隐藏
     *
     * @param isVisible
     */
    public void setRightIconVisible(boolean isVisible, int iconRes) {
        if (ivRight != null) {
            ivRight.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            // The icon is set only when showing; hiding uses GONE, so the view takes no space.
            if (isVisible)
                ivRight.setImageResource(iconRes);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the left icon is handled here; subclasses call super.onClick and then test their
        // own views, so right icon and right text clicks need subclass code.
        if (v == ivLeft) {
            exit();
        }
    }

    public void startActivity(Class<?> cls) {
        startActivity4I(new Intent(this, cls));
    }

    public void startActivity4I(Intent intent) {
        startActivity(intent);
    }

    /**
     * 跳转并带结果返回
     *
     * @param cls
     * @param code
     */
    public void startActivity4Result(Class<?> cls, int code) {
        startActivity4Result(new Intent(this, cls), code);
    }

    /**
     * 跳转并带结果返回
     *
     * @param intent
     * @param requestCode
     */
    public void startActivity4Result(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * 关闭当前Activity
     */
    public void exit() {
        finish();
    }

    /**
     * 按返回键时关闭当前Activity
     *
     * @param keyCode keyCode
     * @param event   event
     * @return 是否已处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isProcessed;
        // Back goes through exit(), so a subclass overriding exit changes both the back key and
        // the left icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isProcessed = true;
            exit();
        } else {
            isProcessed = super.onKeyDown(keyCode, event);
        }

        return isProcessed;
    }

    /**
     * 加载布局
     */
    protected abstract int getActivityLayout();

    /**
     * 初始化一些通用数据
     */
    protected abstract void initData();

    /**
     * 初始化视图
     */
    protected abstract void findView();

    /**
     * 初始化点击监听器
     */
    protected abstract void initListener();

    /**
     * 初始化UI
     */
    protected abstract void initUI();
}
