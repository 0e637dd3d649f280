/*
 * Opens help from MainActivity's menu button and uses the started intent to build HelpActivity. It
 * then dispatches synthetic swipes to the viewflow and checks the page and the indicator after
 * each one. A page is checked by its text and by the resource id its image drawable was made from.
 * The indicator is checked by the fill style of each circle the Robolectric canvas recorded, in
 * drawing order.
 */
package com.fenrira.wifidirect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	
	private HelpActivity mHelp;
	
	private void fling(float fromX, float toX) {
		View flow = mHelp.findViewById(R.id.viewflow);
		long t = SystemClock.uptimeMillis();
		// A swipe is down, a midpoint move, then up, 10 ms apart at y 100. Its vertical speed is
		// zero, so it always counts as horizontal; 300 to 100 is leftward and goes forward.
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}
	
	private void assertPage(int string, int image) {
		View flow = mHelp.findViewById(R.id.viewflow);
		assertEquals(mHelp.getString(string), ((TextView) flow.findViewById(R.id.txt_help)).getText().toString());
		assertEquals(image, shadowOf(((ImageView) flow.findViewById(R.id.img_help)).getDrawable()).getCreatedFromResId());
	}
	
	/** The indicator's circles as drawn: filled "*" or a ring "o". */
	private String circles() {
		Canvas canvas = new Canvas();
		// Drawing on a bare canvas runs onDraw, which records each circle with the paint it used.
		mHelp.findViewById(R.id.viewflowindic).draw(canvas);
		String shown = "";
		for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
			shown += shadowOf(canvas).getDrawnCircle(i).paint.getStyle() == Paint.Style.FILL ? "*" : "o";
		}
		return shown;
	}
	
	@Test
	public void menuOpensThreePagesThatFlingWithinBoundsAndBackCloses() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_menu).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		mHelp = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		
		assertPage(R.string.press_seacrh, R.drawable.help_search);
		// A result of "*oo" means three pages with the first one current.
		assertEquals("*oo", circles());
		// A rightward swipe on the first page asks for page -1, which is refused, so the page
		// stays.
		fling(200, 300);
		assertPage(R.string.press_seacrh, R.drawable.help_search);
		fling(300, 100);
		assertPage(R.string.choose_channel, R.drawable.select_search);
		assertEquals("o*o", circles());
		// These are two more forward swipes. The second one starts from the last page and is
		// refused, so the third page stays.
		fling(300, 100);
		fling(300, 100);
		assertPage(R.string.start_share, R.drawable.share);
		assertEquals("oo*", circles());
		fling(100, 300);
		assertPage(R.string.choose_channel, R.drawable.select_search);
		
		mHelp.backNow(null);
		assertTrue(mHelp.isFinishing());
	}
}
