package com.pridetia.germanyradio;

/**
 * Resource ids that the view classes read under stable names.
 */
public final class ResourceIds {

	public static final class Styleable {
		/** Index 0 is the scrim drawable drawn over the inset strips. */
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
