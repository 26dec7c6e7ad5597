/*
 * Caps a LinearLayout's measured width at the value given to setMaxWidth, which starts at
 * Integer.MAX_VALUE, so there is no cap until it is set.
 */
package com.obbelia.android;

import android.content.Context;
import android.widget.LinearLayout;

public final class MaxWidthLinearLayout extends LinearLayout {

	private int maxWidth = Integer.MAX_VALUE;

	public MaxWidthLinearLayout(Context context) {
		super(context);
	}

	public final void setMaxWidth(int width) {
		maxWidth = width;
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// The parent's mode is kept, so an EXACTLY 500px spec with a max of 300 becomes an EXACTLY
		// 300px spec.
		int widthWithoutPadding = Math.min(MeasureSpec.getSize(widthMeasureSpec), maxWidth);

		super.onMeasure(
				MeasureSpec.makeMeasureSpec(widthWithoutPadding, widthMode),
				heightMeasureSpec);
	}
}
