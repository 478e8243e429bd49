/*
 * Shows a menu popup from the popup_meun layout and forwards clicks on its four rows to the
 * listener given at construction. The popup slides down from 350 dp above its place with a slight
 * overshoot and leaves back upward, both over 450 ms. Back presses don't close it, but touching
 * outside does.
 */
package com.weltario.components;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.weltario.miaomubao.R;

import razerdp.basepopup.BasePopupWindow;

/** <pre>
 * 功能描述：
 *    菜单弹出界面
 * </pre>
 */
public class MeunPopup extends BasePopupWindow implements View.OnClickListener
{
	private MenuItemClickListener menuListener;

	public MeunPopup(Activity context, MenuItemClickListener menuListener)
	{
		super(context);

		this.menuListener = menuListener;

		setBackPressEnable(false);

		setDismissWhenTouchOutside(true);
	}

	/**
	 * Hands the base class the popup's root view for its click-to-dismiss hook.
	 */
	@Override
	public View getClickToDismissView()
	{
		return getPopupWindowView();
	}

	@Override
	public View initAnimaView()
	{
		// Supplies the popup_anima child to the base class's animation-view hook.
		return findViewById(R.id.popup_anima);
	}

	@Override
	protected Animation initExitAnimation()
	{
		// Moves from the resting place to 350 dp above it, the reverse of the show animation.
		Animation animation = new TranslateAnimation(0, 0, 0, -DensityUtils.dip2px(getContext(), 350));
		animation.setDuration(450);

		return animation;
	}

	@Override
	protected Animation initShowAnimation()
	{
		Animation animation = new TranslateAnimation(0, 0, -DensityUtils.dip2px(getContext(), 350), 0);
		// A tension of 1 carries the view slightly past its resting place before it settles.
		animation.setInterpolator(new OvershootInterpolator(1F));
		animation.setDuration(450);

		return animation;
	}

	@Override
	public View onCreatePopupView()
	{
		View popupView = createPopupById(R.layout.popup_meun);

		RelativeLayout mPopCreateGroup = popupView.findViewById(R.id.Rl_create_group);
		RelativeLayout mPopSayFres = popupView.findViewById(R.id.Rl_send_dynamic);
		RelativeLayout mPopAddFriends = popupView.findViewById(R.id.Rl_add_friend);
		RelativeLayout mPopScan = popupView.findViewById(R.id.Rl_scan);

		mPopSayFres.setOnClickListener(this);
		mPopScan.setOnClickListener(this);
		mPopCreateGroup.setOnClickListener(this);
		mPopAddFriends.setOnClickListener(this);

		return popupView;
	}

	@Override
	public void onClick(View v)
	{
		// The listener is called without a null check, so the constructor must receive a non-null
		// one.
		menuListener.onClick(v);
	}

	public interface MenuItemClickListener
	{
		void onClick(View v);
	}
}
