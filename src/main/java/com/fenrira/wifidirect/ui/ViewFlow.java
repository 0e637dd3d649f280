/*
 * Keeps only the current page as its single child. showPage asks the adapter for a fresh view at a
 * position, replaces the child with it and updates the optional CircleFlowIndicator. Touches go
 * through one GestureDetector both when intercepting and when handling, so a fling over the page
 * still turns it. setAdapter and setFlowIndicator may be called in either order, because the
 * indicator is updated only once both are set.
 */
package com.fenrira.wifidirect.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one view of its adapter at a time; a horizontal fling moves to the next page (to the left)
 * or the previous one (to the right), never past the ends.
 */
public class ViewFlow extends FrameLayout {
	
	private Adapter mAdapter;
	private int mCurrent;
	private CircleFlowIndicator mIndicator;
	private final GestureDetector mGestureDetector;
	
	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector see the rest of the gesture and report
				// the fling.
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Mostly vertical flings are left alone, and so are flings with equal speeds.
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// A negative x speed is a leftward swipe, which moves forward. A target past
				// either end is dropped in showPage.
				showPage(velocityX < 0 ? mCurrent + 1 : mCurrent - 1);
				return true;
			}
		});
	}
	
	public void setAdapter(Adapter adapter, int position) {
		mAdapter = adapter;
		showPage(position);
	}
	
	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		updateIndicator();
	}
	
	private void showPage(int position) {
		// Out-of-range positions leave the current page and the indicator untouched; for example,
		// flinging back from page 0 asks for -1.
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		mCurrent = position;
		removeAllViews();
		// A null convertView means every page view is built anew and never recycled.
		addView(mAdapter.getView(position, null, this));
		updateIndicator();
	}
	
	private void updateIndicator() {
		if (mIndicator != null && mAdapter != null) {
			mIndicator.setPage(mCurrent, mAdapter.getCount());
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// onDown returns true, so every gesture is intercepted from its down event, and the page's
		// own views receive no touches.
		return mGestureDetector.onTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mGestureDetector.onTouchEvent(ev);
	}
}
