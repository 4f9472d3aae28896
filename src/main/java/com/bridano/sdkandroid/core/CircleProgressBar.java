/*
 * Custom view that strokes a white arc whose sweep is progress divided by max. Each setter stores
 * its value and calls invalidate, so onDraw repaints with the new value.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that draws progress out of max as an arc, clockwise from the top.
 */
public class CircleProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int max = 100;
	private float progress;

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		// 4 dp, converted to pixels by the screen density.
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setColor(Color.WHITE);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Inset by half the stroke width, because the stroke is centred on the oval's edge and
		// would otherwise be clipped at the view's border.
		float inset = paint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		// Starts at -90 degrees, which is twelve o'clock. The ratio is capped at 1, so progress
		// 150 of max 100 draws a full circle and 25 of 100 sweeps 90 degrees.
		canvas.drawArc(bounds, -90, 360 * Math.min(progress / max, 1f), false, paint);
	}
}
