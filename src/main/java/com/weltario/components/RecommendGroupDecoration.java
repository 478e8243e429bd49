/*
 * Indents only the first item of a RecyclerView by the x20 dimension on its left and sets no inset
 * for the others or for any other side.
 */
package com.weltario.components;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.weltario.miaomubao.R;

public class RecommendGroupDecoration extends RecyclerView.ItemDecoration
{
	private Activity activity;

	public RecommendGroupDecoration(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		// Resolved on every call, and truncated toward zero when stored in the rectangle.
		float offsetLeft = activity.getResources().getDimension(R.dimen.x20);

		int pos = parent.getChildLayoutPosition(view);
		if (pos == 0)
		{
			outRect.left = (int) offsetLeft;
		}
		else
		{
			outRect.left = 0;
		}
	}
}
