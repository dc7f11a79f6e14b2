/*
 * Draws a single stroked ring centered in the view. Its color comes from attributes (white by
 * default) until setCricleColor replaces it and redraws. The stroke width defaults to 5 dp, and
 * the full circle is always drawn.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zendavia.smartpillow.R;

/**
 * 圆环：颜色为roundColor，可由setCricleColor改变（报告中为睡眠等级颜色）
 */
public class RoundProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int roundColor;
	private float roundWidth;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.WHITE);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5 * getResources().getDisplayMetrics().density);
		a.recycle();
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setCricleColor(int color) {
		roundColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The paint is set on every draw because the color can change between draws.
		paint.setColor(roundColor);
		paint.setStrokeWidth(roundWidth);
		// Half of the stroke lies outside the path, so subtracting the full width keeps the ring
		// inside the shorter side. For example, a 100x80 view with width 10 gives radius 35, with
		// the outer edge at 40.
		float radius = (Math.min(getWidth(), getHeight()) - roundWidth) / 2;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
	}
}
