/*
 * Draws a row of circles, one per page, centred across the view. ViewFlow calls setPage with the
 * current index and the page count, and that call repaints the view. The two paints differ only in
 * fill style, so both are white.
 */
package com.fenrira.wifidirect.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle a page of a ViewFlow: the page shown filled, the others as rings.
 */
public class CircleFlowIndicator extends View {
	
	private int mCount;
	private int mCurrent;
	private final float mRadius;
	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 4 dp in pixels, for example 8 px at density 2.
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mActivePaint.setStyle(Paint.Style.FILL);
		mActivePaint.setColor(0xFFFFFFFF);
		mInactivePaint.setStyle(Paint.Style.STROKE);
		// Rings are stroked at a quarter of the radius, 2 px at density 2.
		mInactivePaint.setStrokeWidth(mRadius / 4);
		mInactivePaint.setColor(0xFFFFFFFF);
	}
	
	void setPage(int current, int count) {
		mCurrent = current;
		mCount = count;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centres sit four radii apart. With 3 pages, radius 8 and width 200, the gap is 32 and
		// the first centre is (200 - 64) / 2 = 68, then 100 and 132, so the row is centred. A
		// count of 0 draws nothing.
		float gap = 4 * mRadius;
		float left = (getWidth() - gap * (mCount - 1)) / 2;
		for (int i = 0; i < mCount; i++) {
			// A current index outside 0 to count-1 leaves every circle drawn as a ring.
			canvas.drawCircle(left + i * gap, getHeight() / 2f, mRadius, i == mCurrent ? mActivePaint : mInactivePaint);
		}
	}
}
