/*
 * Covers this FrameLayout's system-window inset strips with the insetForeground drawable, painted
 * after and over the children. fitSystemWindows stores the insets and turns drawing on only when a
 * drawable exists. draw then paints four strips: top, bottom, left and right. The drawable's
 * callback is tied to window attachment, so it can request redraws only while the view is
 * attached.
 */
package com.pridetia.germanyradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Provides a FrameLayout whose inset areas will be covered by a specified drawable.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
	/**
	 * This is read from the insetForeground attribute and may be null, in which case nothing is
	 * painted.
	 */
	private Drawable insetDrawable;
	private Rect insets;
	/**
	 * Reused by every draw, so no Rect is allocated per frame.
	 */
	private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public static interface OnInsetsCallback {

	}
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (values == null) {
			return;
        }
        insetDrawable = values.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		values.recycle();
		// Drawing stays off until the first fitSystemWindows call supplies insets.
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		if (insets != null && insetDrawable != null) {
			int state = canvas.save();
			// The translation by scroll offset keeps the strips on the visible edges while content
			// is scrolled; restoreToCount undoes it.
			canvas.translate(getScrollX(), getScrollY());
			
			// Top
			tempBounds.set(0, 0, width, insets.top);
			insetDrawable.setBounds(tempBounds);
			insetDrawable.draw(canvas);
			
			// Bottom
			tempBounds.set(0, height - insets.bottom, width, height);
			insetDrawable.setBounds(tempBounds);
			insetDrawable.draw(canvas);
			
			// Left
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			insetDrawable.setBounds(tempBounds);
			insetDrawable.draw(canvas);
			
			// Right
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			insetDrawable.setBounds(tempBounds);
			insetDrawable.draw(canvas);
			
			canvas.restoreToCount(state);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The Rect is copied so that later changes to the caller's Rect cannot alter the stored
		// insets. super is not called, so no padding is applied, and returning true marks the
		// insets consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(insetDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (insetDrawable != null) {
			// This lets an animated drawable invalidate this view.
			insetDrawable.setCallback(this);        
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (insetDrawable != null) {
			insetDrawable.setCallback(null);        
		}
	}

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }
}
