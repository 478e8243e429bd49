/*
 * Binds to the views of a title bar layout, found by id under an activity's decor view or a given
 * root, and offers chained setters that each return the same helper. The left, righter and
 * rightest slots each hold an icon and a text, and showing one hides the other. Clicks on the
 * three slot containers all arrive at onClick. While back is enabled, onClick turns a left-slot
 * click into the activity's back action; every other click goes to the TitleClickListener with the
 * clicked view.
 */
package com.weltario.miaomubao.utils.title;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.components.DuPointer;
import com.weltario.miaomubao.R;

import java.lang.ref.SoftReference;

/**
 * 标题控件助手类 提供属性的链式赋值.
 */
public class DuTitleNormal implements View.OnClickListener {

    /**
     * Held softly so the helper does not keep the activity alive; onClick checks for a cleared
     * reference before using it.
     */
    private final SoftReference<Activity> activityRef;
    protected final RelativeLayout layout;
    protected final TextView titleView;
    protected final ImageView leftIcon;
    protected final TextView leftText;
    protected final DuPointer pointer;
    protected final ImageView rightestIcon;
    protected final TextView rightestText;
    protected final ImageView righterIcon;
    protected final TextView righterText;
    protected final View divider;
    protected final FrameLayout leftContainer;
    protected final FrameLayout rightestContainer;
    protected final FrameLayout righterContainer;

    /**
     * Receives every slot click that onClick does not consume as a back action; may be null, in
     * which case such clicks are dropped.
     */
    private TitleClickListener listener;

    /**
     * Starts true, so a left-slot click goes back unless setBackEnabled(false) is called.
     */
    private boolean backEnabled = true;

    /**
     * Searches the whole window's decor view, so the title bar views must already be in the
     * activity's content when this runs.
     */
    protected DuTitleNormal(Activity activity) {
        this(activity, activity.getWindow().getDecorView());
    }

    /**
     * Any lookup may return null when the root's layout lacks that id, and the setters below
     * null-check each view. Only the three containers get this helper as their click listener.
     */
    protected DuTitleNormal(Activity activity, View view) {
        activityRef = new SoftReference<Activity>(activity);

        layout = (RelativeLayout) view.findViewById(R.id.actionbar_rl_layout);
        titleView = (TextView) view.findViewById(R.id.actionbar_tv_title);
        leftIcon = (ImageView) view.findViewById(R.id.actionbar_iv_left);
        leftText = (TextView) view.findViewById(R.id.actionbar_tv_left);
        pointer = (DuPointer) view.findViewById(R.id.actionbar_dp_pointer);
        rightestIcon = (ImageView) view.findViewById(R.id.actionbar_iv_rightest);
        rightestText = (TextView) view.findViewById(R.id.actionbar_tv_rightest);
        righterIcon = (ImageView) view.findViewById(R.id.actionbar_iv_righter);
        righterText = (TextView) view.findViewById(R.id.actionbar_tv_righter);
        divider = view.findViewById(R.id.actionbar_v_line);
        //初始化各个布局
        leftContainer = (FrameLayout) view.findViewById(R.id.actionbar_fl_left);
        if (null != leftContainer)
            leftContainer.setOnClickListener(this);
        rightestContainer = (FrameLayout) view.findViewById(R.id.actionbar_fl_rightest);
        if (null != rightestContainer) {
            rightestContainer.setOnClickListener(this);
        }
        righterContainer = (FrameLayout) view.findViewById(R.id.actionbar_fl_righter);
        if (null != righterContainer) {
            righterContainer.setOnClickListener(this);
        }
    }

    /**
     * Use when the title bar lies under a root view other than the activity's decor view; the
     * listener may be null.
     */
    public static DuTitleNormal createWithView(Activity activity, View view,TitleClickListener listener) {
        DuTitleNormal helper = new DuTitleNormal(activity,view);
        helper.setListener(listener);
        return helper;
    }

    /**
     * Same as createWithView but looks the views up in the activity's decor view.
     */
    public static DuTitleNormal create(Activity activity,TitleClickListener listener) {
        DuTitleNormal helper = new DuTitleNormal(activity);
        helper.setListener(listener);
        return helper;
    }

    /**
     * Shortcut for setBackgroundRes with the title_background color resource.
     */
    public DuTitleNormal applyDefaultBackground() {
        return setBackgroundRes(R.color.title_background);
    }

    /**
     * These deprecated getters expose the bound views directly and return null when the layout
     * lacks the matching id.
     */
    public
    @Deprecated
    DuPointer getPointer() {
        return pointer;
    }

    public
    @Deprecated
    FrameLayout getLeftContainer() {
        return leftContainer;
    }

    public
    @Deprecated
    FrameLayout getRighterContainer() {
        return righterContainer;
    }

    public
    @Deprecated
    ImageView getLeftIcon() {
        return leftIcon;
    }

    public
    @Deprecated
    ImageView getRighterIcon() {
        return righterIcon;
    }

    public
    @Deprecated
    ImageView getRightestIcon() {
        return rightestIcon;
    }


    public
    @Deprecated
    RelativeLayout getLayout() {
        return layout;
    }

    public
    @Deprecated
    TextView getRightestText() {
        return rightestText;
    }

    public
    @Deprecated
    TextView getTitleView() {
        return titleView;
    }

    /**
     * Hiding uses GONE, so the divider also gives up its space in the layout.
     */
    public DuTitleNormal setDividerVisible(boolean isVisible) {
        if (divider != null) {
            divider.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /**
     * Only affects left-slot clicks in onClick; with false, those clicks go to the listener
     * instead of triggering back.
     */
    public DuTitleNormal setBackEnabled(boolean isEnabled) {
        backEnabled = isEnabled;
        return this;
    }

    /**
     * Unlike the right-side setters, this does not change the left container's visibility.
     */
    public DuTitleNormal setLeftIcon(int resid) {
        //若左边的Text布局存在，则隐藏左边Text布局
        if (leftText != null)
            leftText.setVisibility(View.GONE);
        if (leftIcon != null) {
            leftIcon.setVisibility(View.VISIBLE);
            leftIcon.setImageResource(resid);
        }
        return this;
    }

    /**
     * Example: with backEnabled true and the activity still referenced, a tap on the left
     * container calls onBackPressed and returns, so the listener never sees it. If backEnabled is
     * false or the activity has been collected, the same tap falls through to the listener.
     */
    @Override public void onClick(View v) {
        //如果是点击左边区域，并且back键可用，则触发Activity回退
        if (v.getId() == R.id.actionbar_fl_left && backEnabled) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.onBackPressed();
                    //回退触发后事件被消费
                    return;
                }
            }
        }
        // Righter, rightest and unhandled left clicks all arrive here as the container view, so
        // the listener tells them apart by id.
        if (listener != null) {
            listener.onDuTitleClicked(v);
        }
    }

    public DuTitleNormal setLeftText(String text) {
        //若左边的Icon布局存在，则隐藏左边Icon布局
        if (leftIcon != null)
            leftIcon.setVisibility(View.GONE);
        if (leftText != null) {
            leftText.setVisibility(View.VISIBLE);
            leftText.setText(text);
        }
        return this;
    }

    /**
     * Also makes the righter container visible, so a slot hidden in the layout appears once an
     * icon is set.
     */
    public DuTitleNormal setRighterIcon(int resid) {
        //若右边的Text布局存在，则隐藏右边Text布局
        if (righterText != null)
            righterText.setVisibility(View.GONE);
        if (righterContainer != null)
            righterContainer.setVisibility(View.VISIBLE);
        if (righterIcon != null) {
            righterIcon.setVisibility(View.VISIBLE);
            righterIcon.setImageResource(resid);
        }
        return this;
    }

    /**
     * Same pattern as setRighterIcon, applied to the outermost right slot.
     */
    public DuTitleNormal setRightestIcon(int resid) {
        //若右边的Text布局存在，则隐藏右边Text布局
        if (rightestText != null)
            rightestText.setVisibility(View.GONE);
        if (rightestContainer != null)
            rightestContainer.setVisibility(View.VISIBLE);
        if (rightestIcon != null) {
            rightestIcon.setVisibility(View.VISIBLE);
            rightestIcon.setImageResource(resid);
        }
        return this;
    }

    /**
     * Switches the rightest slot to text and makes its container visible. The icon is only hidden,
     * so a later setRightestIcon shows it again with the new image.
     */
    public DuTitleNormal setRightestText(String text) {
        //若右边的Icon布局存在，则隐藏右边Icon布局
        if (rightestIcon != null)
            rightestIcon.setVisibility(View.GONE);
        if (rightestContainer != null)
            rightestContainer.setVisibility(View.VISIBLE);
        if (rightestText != null) {
            rightestText.setVisibility(View.VISIBLE);
            rightestText.setText(text);
        }
        return this;
    }

    /**
     * Only changes the color and does not make the text visible; setRightestText is what shows it.
     */
    public DuTitleNormal setRightestTextColor(int color) {
        if (rightestText != null)
            rightestText.setTextColor(color);
        return this;
    }

    /**
     * Applies to the root title layout and does nothing if that layout id was not found.
     */
    public DuTitleNormal setBackgroundRes(int res) {
        if (layout != null) {
            layout.setBackgroundResource(res);
        }
        return this;
    }

    public DuTitleNormal setTitleText(String text) {
        if (titleView != null) {
            titleView.setText(text);
        }
        return this;
    }

    public DuTitleNormal setTitleColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
        return this;
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding of unconsumed clicks.
     */
    public DuTitleNormal setListener(TitleClickListener listener) {
        this.listener = listener;
        return this;
    }

}
