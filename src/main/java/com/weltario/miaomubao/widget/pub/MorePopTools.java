/*
 * Inflates a menu layout into a popup window, wires its cancel area, blank area and option views
 * to one click listener, and shows or hides the options from a hex-digit mask. The constructor
 * does all of this setup, so the options are bound before any show call. Every click first
 * dismisses the window and then forwards the clicked view to OnPopClick, where the caller tells
 * options apart by view id. position is only stored for the caller to read back.
 */
package com.weltario.miaomubao.widget.pub;

import android.app.Activity;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.ToastUtils;

//更多菜单弹窗
public class MorePopTools {

    private Activity activity;
    private View popView;
    /**
     * Parallel to viewResId: childViews[i] is the view found for viewResId[i], and
     * updateVisibility walks both in that order.
     */
    private View[] childViews;
    private PopupWindow popupWindow;
    private OnPopClick onPopClick;             //弹出窗口点击接口
    private int position;                      //对应列表的位置

    private int optionsCount = 0;
    private int[] viewResId;
    private int visibility;
    private int layoutResId;

    //文字-----资源ID
    public static final int DEFAULT_LAYOUT = R.layout.pop_more_view;
    public static final int R1_DELETE = R.id.ll_more_pop_delete;
    public static final int R2_ESSENCE = R.id.ll_more_pop_essence;
    public static final int R3_TOP = R.id.ll_more_pop_top;
    public static final int R4_ONE = R.id.ll_more_pop_only_one;
    public static final int R0_REPORT = R.id.ll_more_pop_report;
    /**
     * Order matters: updateVisibility gives index 0 the highest hex digit, so this order lines up
     * with the V flags below.
     */
    public static final int[] DEFAULT_CHILD = new int[]{R0_REPORT, R1_DELETE, R2_ESSENCE, R3_TOP, R4_ONE};

    //选项列表----顺序
    public static final int V1_DELETE = 0x00001000;
    public static final int V2_ESSENCE = 0x00000100;
    public static final int V3_TOP = 0x00000010;
    public static final int V4_ONE = 0x00000001;
    public static final int V0_REPORT = 0x00010000;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The window is dismissed before forwarding, so the callback runs with the popup
            // closed. The cancel and blank areas also reach onPopClick.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            if (onPopClick != null) {
                onPopClick.onPopClick(v);
            }
        }
    };

    public MorePopTools(Activity act, @LayoutRes int layoutId, @IdRes int[] viewResId, int visibility) {
        this.activity = act;
        this.layoutResId = layoutId;
        this.viewResId = viewResId;
        this.visibility = visibility;
        initView();
    }

    private void initView() {
        popView = LayoutInflater.from(activity).inflate(layoutResId, null);
        popupWindow = ToastUtils.createPopupWindow(popView, true);

        // Each of these views sits in its own try, so a layout without one still gets the others
        // wired. A missing id makes findViewById return null, and the resulting exception is only
        // printed.
        try {
            popView.findViewById(R.id.ll_more_pop_cancel).setOnClickListener(onClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            popView.findViewById(R.id.v_more_pop_blank).setOnClickListener(onClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //绑定选项控件并按 visibility 显示
            int length = viewResId.length;
            childViews = new View[length];
            // A missing option id ends this loop at that index and skips updateVisibility, which
            // leaves the remaining options unbound.
            for (int i = 0; i < length; i++) {
                childViews[i] = popView.findViewById(viewResId[i]);
                childViews[i].setOnClickListener(onClickListener);
            }
            updateVisibility(visibility);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateVisibility(int visibility) {
        this.visibility = visibility;
        int mask;
        if (visibility == 0x00001111) {
            int length = childViews.length;
            for (int i = 0; i < length; i++) {
                mask = (int) Math.pow(0x00000010, length - 1 - i);
                if ((mask & this.visibility) == 0) {
                    childViews[i].setVisibility(View.VISIBLE);
                } else {
                    childViews[i].setVisibility(View.VISIBLE);
                }
            }

        } else {
            // Child i of n gets mask 16^(n-1-i). With the five DEFAULT_CHILD ids, report gets
            // 0x10000, delete 0x1000 and only-one 0x1, so 0x00011000 shows report and delete and
            // hides the rest. Past eight children the power no longer fits in an int.
            int length = childViews.length;
            for (int i = 0; i < length; i++) {
                mask = (int) Math.pow(0x00000010, length - 1 - i);
                if ((mask & this.visibility) == 0) {
                    childViews[i].setVisibility(View.GONE);
                } else {
                    childViews[i].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public int getVisibility() {
        return visibility;
    }

    /**
     * @param resId 文字控件id
     * @param text  新的文字
     */
    public void updateMenuText(@IdRes int resId, String text) {
        // A wrong id, or a view that is not a TextView, is caught and printed, and the menu stays
        // unchanged.
        try {
            ((TextView) popView.findViewById(resId)).setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Anchors to the bottom of the parent's window with no offset.
     */
    public void showDefault(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(parent, gravity, x, y);
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setOnPopClick(OnPopClick onPopClick) {
        this.onPopClick = onPopClick;
    }

    public void setOnPopClickListener(OnPopClick onPopClick) {
        setOnPopClick(onPopClick);
    }

    public interface OnPopClick {
        void onPopClick(View v);
    }
}
