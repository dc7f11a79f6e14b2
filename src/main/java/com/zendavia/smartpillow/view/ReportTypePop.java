/*
 * A popup with one clickable label naming the other report type, dropped down below an anchor
 * view. showPopupWindow records which type the label stands for. A click dismisses the popup and
 * passes that type to the listener set with setTypeSelectedListener.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.fragment.SleepReportFragment;

/**
 * 报告类型弹窗：列出可切换的报告类型（日报/月报），选中后回调
 */
public class ReportTypePop extends PopupWindow implements View.OnClickListener {

	public interface OnTypeSelectedListener {
		void onTypeSelected(byte type);
	}

	private final TextView tvType;
	private OnTypeSelectedListener listener;
	private byte type;

	public ReportTypePop(Context context) {
		// The popup is focusable and sized to its content.
		super(LayoutInflater.from(context).inflate(R.layout.pop_report_type, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A transparent background drawable together with outside touch lets a tap outside the
		// popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		tvType = (TextView) getContentView().findViewById(R.id.tv_type1);
		tvType.setOnClickListener(this);
	}

	public void setTypeSelectedListener(OnTypeSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * @param types 可选的类型，除当前类型外只有一种
	 */
	public void showPopupWindow(View anchor, Byte[] types) {
		type = types[0];
		// Any type other than REPORT_MONTH is labelled as the day report.
		tvType.setText(type == SleepReportFragment.REPORT_MONTH ? R.string.month_report : R.string.day_report);
		showAsDropDown(anchor);
	}

	@Override
	public void onClick(View v) {
		// The popup is dismissed before the callback, so the listener sees it already closed.
		dismiss();
		listener.onTypeSelected(type);
	}
}
