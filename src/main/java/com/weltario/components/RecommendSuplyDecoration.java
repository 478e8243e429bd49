/*
 * Spaces a two-column RecyclerView grid: the first row gets no top gap and later rows get x50,
 * even positions sit in the left column with x30 left and x18 right, and odd positions get x30
 * right only.
 */
package com.weltario.components;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.weltario.miaomubao.R;

public class RecommendSuplyDecoration extends RecyclerView.ItemDecoration
{
	private Activity activity;

	public RecommendSuplyDecoration(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		float offset = activity.getResources().getDimension(R.dimen.x30);
		float offset2 = activity.getResources().getDimension(R.dimen.x18);
		float offset3 = activity.getResources().getDimension(R.dimen.x50);
		int pos = parent.getChildLayoutPosition(view);

		// For example, position 3 gets top x50, left 0 and right x30.
		if (pos == 0 || pos == 1)
		{
			outRect.top = 0;
		}
		else
		{
			outRect.top = (int) offset3;
		}

		if (pos % 2 == 0)
		{
			outRect.right = (int) offset2;
			outRect.left = (int) offset;
		}
		else
		{
			outRect.right = (int) offset;
			outRect.left = 0;
		}
	}
}
