package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {
	public static void assist(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private View contentView;
	private int usableHeight;
	private FrameLayout.LayoutParams contentParams;

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity
				.findViewById(android.R.id.content);

		contentView = content.getChildAt(0);

		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						possiblyResizeContent();
					}
				});

		contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
	}

	// 重新调整跟布局的高度
	private void possiblyResizeContent() {
		// 当前可见区域高度
		int contentHeight = computeVisibleHeight();

		if (contentHeight != usableHeight) {

			// 跟布局内容高度
			int rootContentHeight  = contentView.getRootView().getHeight();

			// 内容布局高度减去可见区域高度
			int heightRemainder = rootContentHeight - contentHeight;

			// 规定这个差值大于1/4
			if (heightRemainder > rootContentHeight / 4) {
				contentParams.height = rootContentHeight - heightRemainder;
			} else {
				contentParams.height = rootContentHeight;
			}//end if
			contentView.requestLayout();
			
			usableHeight = contentHeight;
		}//end if
	}//end possiblyResizeContent
	
	private int computeVisibleHeight() {
		Rect r = new Rect();
		
		contentView.getWindowVisibleDisplayFrame(r);
		
		return r.bottom - r.top;// 可见区域的高度
	}
}
