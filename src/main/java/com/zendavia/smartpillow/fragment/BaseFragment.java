/*
 * Base class for fragments that builds each view in a fixed order inside onCreateView: it caches
 * the host activity, runs initData, inflates getFragmentLayout, then calls findView, initListener
 * and initUI, so subclasses can use mActivity in initData and found views from initListener on.
 */
package com.zendavia.smartpillow.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendavia.smartpillow.activity.BaseActivity;

/**
 * Fragment 基类
 */

public abstract class BaseFragment extends Fragment implements
		View.OnClickListener {

	protected BaseActivity mActivity;

	protected final String TAG = this.getClass().getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The cast throws ClassCastException if the host activity is not a BaseActivity.
		mActivity = (BaseActivity) getActivity();
		initData();
		View view = inflater.inflate(getFragmentLayout(), null);
		initCommonView(view);
		findView(view);
		initListener();
		initUI();
		return view;
	}

	private void initCommonView(View root) {
	}

	/**
	 * 填充布局文件
	 */
	protected abstract int getFragmentLayout();

	/**
	 * 实例化变量
	 */
	protected abstract void initData();

	/**
	 * 控件初始化
	 */
	protected abstract void findView(View view);

	/**
	 * 事件监听
	 */
	protected abstract void initListener();

	/**
	 * UI初始化
	 */
	protected abstract void initUI();

	@Override
	public void onClick(View v) {
	}
}
