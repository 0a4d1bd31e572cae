/*
 * Checks with Robolectric that the three scrim inset layouts paint only their inset strips, and
 * only once fitSystemWindows has handed them insets, and that a ScrollingTextView still reports
 * focus after another view takes it. A RecordingCanvas stands in for the real canvas and keeps
 * every rectangle drawn. invokeFit reaches each layout's fitSystemWindows(Rect) through
 * reflection.
 */
package com.pridetia.germanyradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/** Records the rectangles a drawable paints. */
	static class RecordingCanvas extends Canvas {
		/**
		 * Rectangles are kept in call order, and the strip assertions below depend on that order.
		 */
		final List<Rect> rects = new ArrayList<>();

		@Override
		public void drawRect(Rect r, Paint paint) {
			// The rectangle is copied so that later changes to the caller's Rect don't alter the
			// record.
			rects.add(new Rect(r));
		}

		@Override
		public void drawRect(RectF r, Paint paint) {
			// The int casts drop any fraction, so 4.9 is recorded as 4.
			rects.add(new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
		}

		@Override
		public void drawRect(float left, float top, float right, float bottom, Paint paint) {
			rects.add(new Rect((int) left, (int) top, (int) right, (int) bottom));
		}
	}

	@Test
	public void scrimLayoutsPaintOnlyTheInsetStripsOnceInsetsArrive() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A half-transparent foreground gives the layouts something to paint.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#80FF0000").build();
		View[] layouts = {
				new ScrimInsetsFrameLayout(activity, attrs),
				new ScrimInsetsLinearLayout(activity, attrs),
				new ScrimInsetsRelativeLayout(activity, attrs) };
		for (View layout : layouts) {
			layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 100, 200);

			RecordingCanvas before = new RecordingCanvas();
			layout.draw(before);
			// Without insets, a layout draws no strips.
			assertTrue(before.rects.isEmpty());

			assertTrue((Boolean) invokeFit(layout, new Rect(5, 10, 7, 20)));
			RecordingCanvas after = new RecordingCanvas();
			layout.draw(after);
			assertEquals(layout.getClass().getSimpleName(), 4, after.rects.size());
			assertEquals(new Rect(0, 0, 100, 10), after.rects.get(0));
			// The bottom strip starts at height minus the bottom inset: 200 - 20 = 180.
			assertEquals(new Rect(0, 180, 100, 200), after.rects.get(1));
			assertEquals(new Rect(0, 10, 5, 180), after.rects.get(2));
			// The right strip starts at width minus the right inset: 100 - 7 = 93.
			assertEquals(new Rect(93, 10, 100, 180), after.rects.get(3));
		}
	}

	private static Object invokeFit(View layout, Rect insets) throws Exception {
		// getDeclaredMethod looks only at the layout's own class, so each layout must declare
		// fitSystemWindows(Rect) itself.
		java.lang.reflect.Method fit = layout.getClass().getDeclaredMethod("fitSystemWindows", Rect.class);
		fit.setAccessible(true);
		return fit.invoke(layout, insets);
	}

	@Test
	public void scrollingTextViewKeepsFocusWhenAnotherViewTakesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		ScrollingTextView title = new ScrollingTextView(activity, Robolectric.buildAttributeSet().build());
		EditText other = new EditText(activity);
		root.addView(title);
		root.addView(other);
		activity.setContentView(root);

		other.requestFocus();

		assertTrue(other.hasFocus());
		// The title must still report focus even though the EditText holds it.
		assertTrue(title.isFocused());
	}
}
