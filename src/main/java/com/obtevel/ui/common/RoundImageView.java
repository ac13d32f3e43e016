/*
 * Draws the normal ImageView content through a circular clip path that is rebuilt on each draw
 * from the view's current size.
 */
package com.obtevel.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to the largest circle centred in the view.
 */
public class RoundImageView extends ImageView {
	private final Path m_clip = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// With no size or no drawable there is nothing to clip, so the plain ImageView draw runs.
		if (w == 0 || h == 0 || getDrawable() == null) {
			super.onDraw(canvas);
			return;
		}
		m_clip.reset();
		// The radius is half the shorter side; for example a 200x120 view gets a circle of radius
		// 60 centred at (100, 60).
		m_clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// Saving and restoring to the same count keeps the clip from affecting anything drawn on
		// this canvas afterwards.
		int save = canvas.save();
		canvas.clipPath(m_clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
