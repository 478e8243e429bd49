/*
 * GridView that measures its height against a very large AT_MOST limit, so it reports the height
 * of all its rows rather than a scrolling window; a surrounding ScrollView then does the
 * scrolling.
 */
package com.weltario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 *  功能：自定义GridView以便在Scrollview中显示该类控件
 */
public class NoScrollGridView extends GridView {

	public NoScrollGridView(Context context) {
		super(context);
	}

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits beside the two mode bits of a
		// MeasureSpec.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
