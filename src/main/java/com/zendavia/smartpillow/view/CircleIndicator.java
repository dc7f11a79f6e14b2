/*
 * Draws one dot per page of the attached ViewPager, using the selected color for the current item
 * and the plain color for the rest, and redraws whenever a page is selected. Until setViewPager is
 * called, or while the pager has no adapter, onDraw draws nothing. The measured height is the dot
 * diameter plus vertical padding. The width follows the parent's spec.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.zendavia.smartpillow.R;

/**
 * ViewPager的圆点指示器：每页一个圆点，当前页为选中颜色
 */
public class CircleIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	/**
	 * All dots share this paint; onDraw changes only its color before drawing each dot.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private float margin;
	private int color;
	private int selectedColor;

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
		// Attribute defaults are in dp, scaled by density: a 4 dp radius and an 8 dp gap between
		// neighbouring dots.
		radius = a.getDimension(R.styleable.CircleIndicator_ci_radius, 4 * density);
		margin = a.getDimension(R.styleable.CircleIndicator_ci_margin, 8 * density);
		// The default unselected color is white with half alpha (0x80).
		color = a.getColor(R.styleable.CircleIndicator_ci_background, 0x80FFFFFF);
		selectedColor = a.getColor(R.styleable.CircleIndicator_ci_selected_background, Color.WHITE);
		a.recycle();
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		// Registering this view makes page selection call onPageSelected, which triggers the
		// redraw.
		viewPager.addOnPageChangeListener(this);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wanted height is the dot diameter plus padding; for example, radius 8 px gives 16 px
		// plus padding. resolveSize lets an exact or a smaller at-most spec win.
		int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		float step = radius * 2 + margin;
		// 圆点整体居中
		float x = (getWidth() - step * count + margin) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == viewPager.getCurrentItem() ? selectedColor : color);
			canvas.drawCircle(x + i * step, y, radius, paint);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only a selection triggers a redraw; scroll progress is ignored, so the highlight jumps
		// rather than slides.
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
