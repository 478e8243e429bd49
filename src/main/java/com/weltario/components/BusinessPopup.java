package com.weltario.components;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.weltario.miaomubao.R;

import razerdp.basepopup.BasePopupWindow;

/**
 * Drop-down menu of the workbench's businesses (buy, sell, broker); a tap on one is passed to the
 * listener, which tells them apart by view id.
 */
public class BusinessPopup extends BasePopupWindow implements View.OnClickListener {

    private OnBusinessClickListener listener;

    public BusinessPopup(Activity context, OnBusinessClickListener listener) {
        super(context);
        this.listener = listener;
        setDismissWhenTouchOutside(true);
    }

    @Override
    public View getClickToDismissView() {
        return getPopupWindowView();
    }

    @Override
    public View initAnimaView() {
        return findViewById(R.id.popup_anima);
    }

    @Override
    protected Animation initShowAnimation() {
        Animation animation = new TranslateAnimation(0, 0, -DensityUtils.dip2px(getContext(), 350), 0);
        animation.setInterpolator(new OvershootInterpolator(1F));
        animation.setDuration(450);
        return animation;
    }

    @Override
    protected Animation initExitAnimation() {
        Animation animation = new TranslateAnimation(0, 0, 0, -DensityUtils.dip2px(getContext(), 350));
        animation.setDuration(450);
        return animation;
    }

    @Override
    public View onCreatePopupView() {
        View popupView = createPopupById(R.layout.popup_business);
        popupView.findViewById(R.id.Rl_buy).setOnClickListener(this);
        popupView.findViewById(R.id.Rl_sell).setOnClickListener(this);
        popupView.findViewById(R.id.Rl_broker).setOnClickListener(this);
        return popupView;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onBusinessClick(v);
        }
    }

    public interface OnBusinessClickListener {
        void onBusinessClick(View view);
    }
}
