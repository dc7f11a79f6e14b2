/*
 * Plots a rolling line graph from points that may be added on any thread, keeping only those
 * within one view width of the newest point's x. add trims the list and posts a redraw. onDraw
 * shifts x so the newest point sits on the right edge, and scales y so the largest visible value
 * reaches 80 % of the height. Both paths lock on the points list.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.zendavia.smartpillow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时曲线：保留最近一屏宽度的点，最新的点在右边缘，纵向按可见点的最大值缩放
 */
public class RealTimeView extends View {

	/**
	 * Trimming compares the newest x only with the first element, so points are taken to arrive in
	 * increasing x.
	 */
	private final List<PointF> points = new ArrayList<PointF>();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private String title;

	public RealTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GraphStyle);
		// The title may be absent, in which case onDraw skips it.
		title = a.getString(R.styleable.GraphStyle_graphTitle);
		int color = a.getColor(R.styleable.GraphStyle_axisTextColor, Color.WHITE);
		textPaint.setTextSize(a.getDimension(R.styleable.GraphStyle_axisTextSize, 12 * density));
		a.recycle();
		textPaint.setColor(color);
		linePaint.setColor(color);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
	}

	/**
	 * 添加一个点，可在子线程调用
	 */
	public void add(PointF point) {
		synchronized (points) {
			points.add(point);
			// At least one point is always kept, and the oldest is dropped while it lies more than
			// one width behind the new point. For example, with width 500 and a new x of 1200,
			// leading points with x below 700 are removed. Before layout the width is 0, so only
			// points sharing the newest x survive.
			while (points.size() > 1 && point.x - points.get(0).x > getWidth()) {
				points.remove(0);
			}
		}
		// postInvalidate is used rather than invalidate because add may run off the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (title != null) {
			// A baseline at -ascent puts the top of the text at the view's top edge.
			canvas.drawText(title, 0, -textPaint.ascent(), textPaint);
		}
		synchronized (points) {
			if (points.size() < 2) {
				return;
			}
			// Starting at 1 keeps the scale finite for an all-zero or negative series.
			float maxY = 1;
			for (PointF p : points) {
				maxY = Math.max(maxY, p.y);
			}
			// This is the shift that puts the newest point at x = width. For example, with width
			// 500 and newest x 1200 the offset is 700, so a point at 900 is drawn at 200.
			float offset = points.get(points.size() - 1).x - getWidth();
			// Leaves a quarter of the maximum as headroom, so the peak lands at 80 % of the height
			// measured from the bottom.
			float scale = getHeight() / (maxY * 1.25f);
			path.reset();
			for (int i = 0; i < points.size(); i++) {
				PointF p = points.get(i);
				float x = p.x - offset;
				float y = getHeight() - p.y * scale;
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
		}
		// With fewer than two points the early return above leaves only the title drawn.
		canvas.drawPath(path, linePaint);
	}
}
