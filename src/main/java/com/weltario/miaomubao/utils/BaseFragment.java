/*
 * Base fragment that owns its inflated root view and scopes all view lookups to it. onCreate fills
 * the shared helpers, and onCreateView builds the root once: from createLayoutView or getLayoutId,
 * then the optional immersion bar, a hidden left menu, and the abstract initBasic, initListener
 * and initData hooks in that order. setTitleBar, setLeftMenu and setSetting1 wire title-bar views
 * to onClick, which finishes the host activity or calls onSettingClick. Greenrobot EventBus
 * registration is opt-in and undone in onDestroy.
 */
package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected Activity activity;
    protected ImageLoader imageLoader;
    protected HttpRequest presenter;
    /** The same client as the HttpCompat that ServerApi's params are sent with. */
    protected HttpCompat mHttpCompat;
    /**
     * Cached across onCreateView calls: once it is set, later calls return it unchanged and skip
     * inflation and the init hooks.
     */
    private View rootView;
    private EditText searchEditText;
    /**
     * Starts true, but onCreateView's setLeftMenu(null, 0) sets it to false when the layout has
     * both left-menu views.
     */
    private boolean backIconShown = true;
    private boolean eventBusRegistered;

    public View getRootView() {
        return rootView;
    }

    protected void initImmersionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ImmersionBar.with(this).navigationBarColor(R.color.background_material_light).autoNavigationBarDarkModeEnable(true).init();
        } else {
            ImmersionBar.with(this).init();
        }
    }

    /**
     * Passing false only clears the flag; it does not unregister a registration made earlier.
     */
    protected void setEventBusEnabled(boolean enabled) {
        eventBusRegistered = enabled;
        if (enabled) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 在根布局中查找View, 根布局未创建或id为0时返回null
     */
    public <T extends View> T findViewById(@IdRes int id) {
        if (rootView == null) {
            return null;
        }
        if (id == 0) {
            return null;
        }
        return rootView.findViewById(id);
    }

    /**
     * 设置左侧菜单的文字和图标
     *
     * @param text   左侧菜单的文字
     * @param iconId 图标资源id
     */
    protected void setLeftMenu(String text, @DrawableRes int iconId) {
        try {
            View menu = findViewById(R.id.rl_left_menu);
            TextView textView = (TextView) findViewById(R.id.tv_left_menu);
            ImageView imageView = (ImageView) findViewById(R.id.iv_left_menu);
            if (textView != null) {
                if (!TextUtils.isEmpty(text)) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(text);
                    textView.setOnClickListener(this);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            if (menu != null && imageView != null) {
                backIconShown = iconId == R.drawable.icon_back;
                if (iconId != 0) {
                    menu.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(iconId);
                    imageView.setOnClickListener(this);
                    menu.setOnClickListener(this);
                } else {
                    menu.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.warn("this layout file may not include actionbar");
        }
    }

    /**
     * 设置行为按钮1
     *
     * @param text   文字
     * @param iconId 图标资源
     */
    protected void setSetting1(String text, @DrawableRes int iconId) {
        try {
            TextView textView = (TextView) findViewById(R.id.tv_setting1);
            ImageView imageView = (ImageView) findViewById(R.id.iv_setting1);
            if (textView != null) {
                if (!TextUtils.isEmpty(text)) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(text);
                    textView.setOnClickListener(this);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            if (imageView != null) {
                if (iconId != 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(iconId);
                    imageView.setOnClickListener(this);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.warn("this layout file may not include actionbar");
        }
    }

    /**
     * Unlike the activity's setTitle, it leaves the activity title alone. It must be called after
     * onCreateView, since findViewById returns null until rootView exists.
     */
    public void setTitleBar(CharSequence title) {
        try {
            View root = findViewById(R.id.rl_left_menu);
            View btn = findViewById(R.id.iv_left_menu);
            View txtView = findViewById(R.id.tv_left_menu);
            View clearImageView = findViewById(R.id.iv_clear_text);
            TextView tv_title = (TextView) findViewById(R.id.tv_title);
            searchEditText = (EditText) findViewById(R.id.et_title_search);
            if (root != null) {
                root.setOnClickListener(this);
            }
            if (btn != null) {
                btn.setOnClickListener(this);
            }
            if (txtView != null) {
                txtView.setOnClickListener(this);
            }
            if (clearImageView != null) {
                clearImageView.setOnClickListener(this);
            }
            if (tv_title != null) {
                tv_title.setText(title);
            }
            if (searchEditText != null) {
                searchEditText.setHint(title);
                searchEditText.setOnClickListener(this);
                setSetting1("搜索",0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.warn("this layout file may not include actionbar");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_menu:
            case R.id.rl_left_menu:
            case R.id.tv_left_menu:
                if (backIconShown) {
                    activity.finish();
                    break;
                }
                // 不是返回图标时按设置按钮处理
            case R.id.iv_setting1:
            case R.id.iv_setting2:
            case R.id.tv_setting1:
            case R.id.tv_setting2:
                onSettingClick(v);
                break;
            case R.id.iv_clear_text:
                if (null != searchEditText) {
                    searchEditText.setText("");
                }
                break;
            default:
                break;
        }
    }

    protected void onSettingClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here; onClick's finish depends on this being non-null.
        activity = getActivity();
        imageLoader = ImageLoader.getInstance();
        presenter = HttpClientManager.getClient();
        mHttpCompat = MyHTTP.getHttpCompat();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        View view = createLayoutView();
        if (rootView == null && (layoutId != 0 || view != null)) {
            if (view == null) {
                rootView = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
            } else {
                rootView = view;
            }
            if (isImmersionBarEnabled()) {
                initImmersionBar();
            }
            setLeftMenu(null, 0);
            initBasic(savedInstanceState);
            initListener();
            initData();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only what setEventBusEnabled(true) registered.
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    protected View createLayoutView() {
        return null;
    }

    protected boolean isImmersionBarEnabled() {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEvent(EventMessage message) {

    }

    /**
     * Return 0 when createLayoutView supplies the view; if both are empty, onCreateView returns
     * null and no hook runs.
     */
    protected abstract int getLayoutId();

    protected abstract void initData();

    protected abstract void initBasic(Bundle savedInstanceState);

    protected abstract void initListener();
}
