/*
 * Covers this LinearLayout's system-window inset strips with the insetForeground drawable, painted
 * over the children after they draw. fitSystemWindows stores the insets, enables drawing only when
 * a drawable exists and schedules a redraw. draw then paints top, bottom, left and right strips.
 * The drawable's callback is set while attached to a window and cleared on detach, so it can
 * request redraws only while the view is attached.
 */
package com.pridetia.germanyradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Provides a LinearLayout whose inset areas will be covered by a specified drawable.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * This comes from the insetForeground attribute and may be null, in which case nothing is
	 * painted.
	 */
	private Drawable insetDrawable;
	private Rect insets;
	/**
	 * Reused by every draw, so painting allocates no Rect.
	 */
	private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public static interface OnInsetsCallback {

	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // This reads the ScrimInsetsFrameLayout styleable, so the attribute is shared with the
        // other scrim layouts.
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (values == null) {
			return;
        }
        insetDrawable = values.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		values.recycle();
		// Drawing stays off until fitSystemWindows supplies insets.
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		if (insets != null && insetDrawable != null) {
			int state = canvas.save();
			// The scroll offset is added so the strips stay on the visible edges; restoreToCount
			// undoes the translation.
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
		// The Rect is copied so later changes to the passed Rect do not affect the stored insets.
		// super is skipped, so no padding is applied, and returning true consumes the insets.
		this.insets = new Rect(insets);
		setWillNotDraw(insetDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (insetDrawable != null) {
			// This lets an animated drawable invalidate this view while it is attached.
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
