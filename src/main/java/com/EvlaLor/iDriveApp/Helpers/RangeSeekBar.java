/*
 * Draws a bar with two round thumbs and lets the user drag them to pick a range. Thumb positions
 * are kept as fractions from 0 to 1. They are mapped to pixels with one thumb radius kept free at
 * each end of the bar. A touch down picks the nearer thumb, and moves and the release drag it
 * without letting it cross the other thumb. The listener gets both values converted back to the
 * numeric type of the absolute minimum. It is told on every release, and also on every move when
 * notifyWhileDragging is set.
 */
package com.EvlaLor.iDriveApp.Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that selects a range between an absolute minimum and maximum. Thumb
 * positions are kept as fractions 0..1 of the bar and turned back into T when reported.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Which thumb the current touch is moving; NONE between gestures.
	 */
	private static final int NONE = 0, MIN = 1, MAX = 2;
	private final T absoluteMinValue;
	/**
	 * Both bounds are kept as doubles for the math. Only the minimum's runtime type decides the
	 * type of the reported values.
	 */
	private final double absMin, absMax;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * track keeps normalizedMin at or below normalizedMax.
	 */
	private double normalizedMin = 0, normalizedMax = 1;
	private int pressedThumb = NONE;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		absMin = absoluteMinValue.doubleValue();
		absMax = absoluteMaxValue.doubleValue();
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width constraint the bar asks for 200 dp. Its height asks for 48 dp, resolved
		// against the parent's constraint.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (200 * density) : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize((int) (48 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f, left = toScreen(normalizedMin), right = toScreen(normalizedMax);
		paint.setStrokeWidth(4 * density);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(toScreen(0), y, toScreen(1), y, paint);
		paint.setColor(Color.rgb(51, 181, 229));
		canvas.drawLine(left, y, right, y, paint);
		paint.setColor(pressedThumb == MIN ? Color.DKGRAY : Color.GRAY);
		canvas.drawCircle(left, y, radius(), paint);
		paint.setColor(pressedThumb == MAX ? Color.DKGRAY : Color.GRAY);
		canvas.drawCircle(right, y, radius(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Distances from the touch to each thumb centre, in pixels.
			float dMin = Math.abs(x - toScreen(normalizedMin)), dMax = Math.abs(x - toScreen(normalizedMax));
			// When the thumbs sit on each other, the side of the touch decides which one moves.
			pressedThumb = dMin < dMax || (dMin == dMax && x < toScreen(normalizedMin)) ? MIN : MAX;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NONE) {
				track(x);
				if (notifyWhileDragging)
					notifyListener();
			}
			return true;
		case MotionEvent.ACTION_UP:
			// The listener is told on every release, even when the drag was only a tap.
			if (pressedThumb != NONE)
				track(x);
			pressedThumb = NONE;
			invalidate();
			notifyListener();
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel ends the drag without telling the listener. Positions already tracked stay
			// as they are.
			pressedThumb = NONE;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void track(float x) {
		// The usable track excludes one radius at each end, so the thumbs are never clipped.
		double width = getWidth() - 2 * radius();
		// For example, with density 2 the radius is 24 px, and a 424 px view has a 376 px track. A
		// touch at x = 212 gives (212 - 24) / 376 = 0.5.
		double n = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - radius()) / width));
		// A dragged thumb stops where the other thumb sits instead of passing it.
		if (pressedThumb == MIN)
			normalizedMin = Math.min(n, normalizedMax);
		else
			normalizedMax = Math.max(n, normalizedMin);
		invalidate();
	}

	private void notifyListener() {
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
	}

	private float radius() {
		return 12 * density;
	}

	private float toScreen(double normalized) {
		// Inverse of the mapping in track: 0 is the centre of the left end and 1 the centre of the
		// right end.
		return (float) (radius() + normalized * (getWidth() - 2 * radius()));
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		// For example, bounds 0 and 100 with a fraction of 0.257 give 25.7, which an Integer bar
		// reports as 26.
		double v = absMin + normalized * (absMax - absMin);
		Number n;
		// Integer and Long round to the nearest value and Float narrows. Any other type is boxed
		// as a Double.
		if (absoluteMinValue instanceof Integer)
			n = (int) Math.round(v);
		else if (absoluteMinValue instanceof Long)
			n = Math.round(v);
		else if (absoluteMinValue instanceof Float)
			n = (float) v;
		else
			n = v;
		return (T) n;
	}
}
