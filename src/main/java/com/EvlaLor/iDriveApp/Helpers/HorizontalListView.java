/*
 * Lays out every adapter item side by side and scrolls them sideways by touch. When the data
 * changes, onLayout builds one child per adapter item. It then measures each child at its own
 * width and at the full inner height, and places them left to right, shifted by mOffset. The
 * gesture detector changes mOffset during a scroll and asks for a new layout. onLayout clamps the
 * offset so the content cannot scroll past either end. The data observer and setAdapter mark the
 * children for a rebuild.
 */
package com.EvlaLor.iDriveApp.Helpers;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of adapter views laid out left to right and scrolled sideways by touch; a tap on an item
 * goes to the OnItemClickListener. Every item view is kept, which suits a handful of thumbnails.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * True when the children must be rebuilt from the adapter on the next layout pass.
	 */
	private boolean mDataChanged;
	/**
	 * Pixels scrolled from the left edge. onLayout clamps it to the range from 0 to the content
	 * width minus the visible width.
	 */
	private int mOffset;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is needed for the detector to go on and report scrolls
				// and taps for this gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps a scrolling parent from taking over the drag once a sideways scroll has
				// started.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				// distanceX is positive when the finger moves left, so the offset grows and the
				// content moves left.
				mOffset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Child index equals adapter position, because children are added in adapter
				// order.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// A new adapter starts again at the left edge.
		mOffset = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged) {
			mDataChanged = false;
			removeAllViewsInLayout();
			for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
				// No convertView is passed, so each rebuild creates every item view anew.
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null)
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				// addViewInLayout adds the child without asking for another layout while this one
				// is running.
				addViewInLayout(child, -1, params, true);
			}
		}
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		int contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getLayoutParams().width;
			// A positive pixel width is measured exactly. WRAP_CONTENT, MATCH_PARENT or 0 is
			// measured unspecified, so the child takes its natural width.
			child.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			contentWidth += child.getMeasuredWidth();
		}
		// For example, three children 100 px wide in a view 250 px wide inside its padding give
		// maxOffset 50. An offset of 80 is then clamped to 50.
		int maxOffset = Math.max(0, contentWidth - (right - left - getPaddingLeft() - getPaddingRight()));
		mOffset = Math.max(0, Math.min(mOffset, maxOffset));
		// Children start at the left padding, moved left by the scroll offset.
		int x = getPaddingLeft() - mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + height);
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}
}
