/*
 * Reads the platform's status_bar_height dimension and offers an object that pushes a view down by
 * that height through its top margin, on API 19 and later only.
 */
package com.weltario.miaomubao.utils.title;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class StatusBarHelper{

	static final class StatusBarAccessors{

	}

	/**
	 * Looks the dimension up by name in the android package. A missing resource yields id 0 and so
	 * a height of 0.
	 */
	private static int getDimensionByName(Resources resources, String dimenName){
		int resId = resources.getIdentifier(dimenName, "dimen", "android");
		return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
	}

	public static int getStatusBarHeight(Context context){
		return getDimensionByName(context.getResources(), "status_bar_height");
	}

	public static StatusBarPadding createPadding(Context context){
		return new StatusBarPadding(context);
	}

	public static final class StatusBarPadding{

		private boolean enabled = false;
		private final int height;

		StatusBarPadding(Context context){
			height = getStatusBarHeight(context);
			// Disabled below API 19 or when no height was found, which makes applyTopMargin do
			// nothing.
			enabled = Build.VERSION.SDK_INT >= 19 && height > 0;
		}

		/**
		 * Each call adds the height again, so applying it twice to one view doubles the offset.
		 * Layout params that are not margin params fail the cast, and the view is left unchanged.
		 */
		public StatusBarPadding applyTopMargin(View view){
			if(enabled){
				ViewGroup.MarginLayoutParams lp = null;
				try{
					lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				}catch(Exception e){
					e.printStackTrace();
				}
				if(null != lp){
					lp.topMargin += height;
					view.setLayoutParams(lp);
				}
			}
			return this;
		}


	}

}
