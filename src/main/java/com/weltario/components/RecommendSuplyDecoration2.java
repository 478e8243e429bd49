/*
 * Spaces a RecyclerView whose first item stands alone ahead of a two-column grid.
 */
package com.weltario.components;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.weltario.miaomubao.R;

public class RecommendSuplyDecoration2 extends RecyclerView.ItemDecoration
{
	private Activity activity;

	public RecommendSuplyDecoration2(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		float offset = activity.getResources().getDimension(R.dimen.x30);
		float offset2 = activity.getResources().getDimension(R.dimen.x18);
		float offset3 = activity.getResources().getDimension(R.dimen.x36);
		int pos = parent.getChildLayoutPosition(view);

		// Position 0 gets only a zero top inset, and a position of -1 matches neither branch and
		// gets no inset.
		if (pos == 0)
		{
			outRect.top = 0;
		}
		else if (pos >= 1)
		{
			outRect.bottom = (int) offset3;

			// Subtracting one puts position 1 in the left column with x30 left and x18 right, and
			// position 2 in the right column with x30 right; both get x36 below.
			if ((pos - 1) % 2 == 0)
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
}
