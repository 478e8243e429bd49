/*
 * Base screen that other activities extend. onCreate fills the shared helpers (image loader, HTTP
 * clients), sets the content from createLayoutView or getLayoutId, and then runs the initBasic,
 * initData and initListener hooks in that order. setTitle, setLeftMenu, setSetting1 and
 * setSetting2 wire the title-bar views to onClick, which either finishes the screen or passes the
 * click to onSettingClick. Touch dispatch hides the keyboard when the user taps outside a focused
 * EditText. onResume and onStop keep the static isForeground flag in step with MyLifecycleHandler,
 * and onDestroy cancels requests and undoes the bus registrations.
 */
package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.MainActivity;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.startup.ActivityEvent;
import com.weltario.miaomubao.startup.Event;
import com.weltario.miaomubao.startup.EventBus2;
import com.weltario.miaomubao.startup.EventSubscriber;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener,EventSubscriber {
    /**
     * Static, so it is shared by every subclass instance; the last onResume or onStop to run sets
     * it from MyLifecycleHandler.
     */
    public static boolean isForeground;
    protected Activity activity;
    /** The same activity, under the name older screens use. */
    protected Activity mContext;
    protected ImageLoader imageLoader;
    protected HttpRequest presenter;
    /** The same client as presenter, under the name older screens use. */
    protected HttpRequest httpClient;
    /** The same client as the HttpCompat that ServerApi's params are sent with. */
    protected HttpCompat mHttpCompat;
    protected boolean backIconShown = true;
    private EditText searchEditText;
    /**
     * Set only by setEventBusEnabled; onDestroy reads it to decide whether to unregister from the
     * greenrobot bus.
     */
    private boolean eventBusRegistered;
    /**
     * Per instance: set in onStop when the app is no longer in the foreground, and cleared in
     * onResume, which uses it on MainActivity only.
     */
    private boolean wasInBackground = false;
    /**
     * Extra views whose area counts as "inside", so a tap there keeps the keyboard open; see
     * shouldHideKeyboard.
     */
    private View[] ignoredViews = null;

    /**
     * Opt-in registration for onReceiveEvent. Passing false only clears the flag; it does not
     * unregister a registration made earlier.
     */
    protected void setEventBusEnabled(boolean enabled) {
        eventBusRegistered = enabled;
        if (enabled) {
            EventBus.getDefault().register(this);
        }
    }

    protected void setIgnoredViews(View... ignoredViews) {
        this.ignoredViews = ignoredViews;
    }

    /**
     * An empty text hides the text view. Icon 0 hides both the icon and its container, and the
     * icon part runs only when both views exist. Any exception, for example from a layout without
     * these ids, is logged rather than thrown.
     */
    protected void setLeftMenu(String text, @DrawableRes int iconId) {
        try {
            TextView textView = findViewById(R.id.tv_left_menu);
            View root = findViewById(R.id.rl_left_menu);
            ImageView imageView = findViewById(R.id.iv_left_menu);
            if (textView != null) {
                if (!TextUtils.isEmpty(text)) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(text);
                    textView.setOnClickListener(this);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            if (imageView != null && root != null) {
                // True only for icon_back. Any other icon, including 0, makes left-menu clicks go
                // to onSettingClick instead of finishing the screen.
                backIconShown = iconId == R.drawable.icon_back;
                if (iconId != 0) {
                    imageView.setVisibility(View.VISIBLE);
                    root.setVisibility(View.VISIBLE);
                    imageView.setImageResource(iconId);
                    imageView.setOnClickListener(this);
                    root.setOnClickListener(this);
                } else {
                    imageView.setVisibility(View.GONE);
                    root.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.warn("this layout file may not include actionbar");
        }
    }

    /**
     * 设置最边上的setting1按钮
     *
     * @param text 标题
     * @param iconId 图标
     */
    protected void setSetting1(String text, @DrawableRes int iconId) {
        // Follows the same show/hide rules as setLeftMenu, but there is no container view to
        // toggle.
        try {
            TextView textView = findViewById(R.id.tv_setting1);
            ImageView imageView = findViewById(R.id.iv_setting1);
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
     * 设置setting2按钮
     * @param text 标题
     * @param iconId 图标
     */
    protected void setSetting2(String text, @DrawableRes int iconId) {
        // Same rules as setSetting1, applied to the second button's ids.
        try {
            TextView textView = findViewById(R.id.tv_setting2);
            ImageView imageView = findViewById(R.id.iv_setting2);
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
     * Opens the system details page for this app's own package, built as a "package:" URI from
     * getPackageName.
     */
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri pUri = Uri.parse("package:" + getPackageName());
        intent.setData(pUri);
        startActivity(intent);
    }

    /**
     * * 点击editText以外的地方, 隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //1.获得当前获得焦点的View
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //2.判断是否需要隐藏
            View v = getCurrentFocus();
            // v may be null; shouldHideKeyboard returns false for null, so getWindowToken is never
            // reached on a null view.
            if (shouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        //3.分发事件
        try {
            // An IndexOutOfBoundsException thrown while dispatching is swallowed, and the touch is
            // then reported as not consumed.
            return super.dispatchTouchEvent(ev);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            LogUtils.warn("---------------- baseactivity 246");
        }
        return false;
    }

    @Override
    public void onEvent(Event e) {
        if (e instanceof ActivityEvent) {
            ActivityEvent event = ((ActivityEvent)e);
            if (event.getActivity() != this) {
                finish();
            }
        }
    }

    /**
     * * 根据EditText所在坐标和用户点击的坐标相对比, 获取EditText是否需要隐藏
     */
    private boolean shouldHideKeyboard(View v, MotionEvent ev) {
        //空值判断
        if (v == null) {
            return false;
        }
        //判断得到的焦点控件是否包含EditText
        if (v instanceof EditText) {
            //得到EditText在手机屏幕中所在的位置左上右下
            int[] leftTop = {0, 0};
            //得到坐标
            v.getLocationOnScreen(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            //3.判断用户点击位置
            float x = ev.getRawX();
            float y = ev.getRawY();
            if (left <= x && x <= right && top <= y && y <= bottom) {
                return false;
            } else {
                if (ignoredViews != null) {
                    // Each entry must be non-null, because getLocationOnScreen is called on it
                    // directly.
                    for (View view : ignoredViews) {
                        //得到该View在手机屏幕中所在的位置左上右下
                        int[] leftTop2 = {0, 0};
                        //得到坐标
                        view.getLocationOnScreen(leftTop2);
                        int left2 = leftTop2[0];
                        int top2 = leftTop2[1];
                        int bottom2 = top2 + view.getHeight();
                        int right2 = left2 + view.getWidth();
                        //判断用户点击位置
                        float x2 = ev.getRawX();
                        float y2 = ev.getRawY();
                        if (left2 <= x2 && x2 <= right2 && top2 <= y2 && y2 <= bottom2) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        //当前得到焦点的不是EditText，不需要隐藏
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_menu:
            case R.id.rl_left_menu:
            case R.id.tv_left_menu:
                if (backIconShown) {
                    finish();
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
                if(null != searchEditText){
                    searchEditText.setText("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Subclass hook for setting-button clicks and for left-menu clicks when the back icon is not
     * shown; the default does nothing.
     */
    protected void onSettingClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        mContext = this;
        imageLoader = ImageLoader.getInstance();
        presenter = HttpClientManager.getClient();
        // httpClient and presenter hold the same reference.
        httpClient = presenter;
        mHttpCompat = MyHTTP.getHttpCompat();
        int layoutId = getLayoutId();
        View view = createLayoutView();
        if (layoutId != 0 || view != null) {
            if (view == null) {
                setContentView(layoutId);
            } else {
                setContentView(view);
            }
            if (isImmersionBarEnabled()) {
                initImmersionBar();
            }
            initBasic(savedInstanceState);
            initData();
            initListener();
        }
        EventBus2.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes this activity to cancel on the shared client, then stops the singleton image
        // loader.
        presenter.cancel(this);
        imageLoader.stop();
        // Unregisters only when setEventBusEnabled(true) registered it, matching greenrobot's rule
        // that only registered subscribers may be unregistered.
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
        }
        EventBus2.unregister(this);
    }

    /**
     * The init hooks and the layout id default to nothing, for screens that set their content in
     * their own onCreate; with layout id 0 and no layout view the hooks are not called.
     */
    protected void initBasic(Bundle savedInstanceState) {
    }

    protected void initData() {
    }

    protected void initListener() {
    }

    /**
     * 0 means no layout by id; see onCreate for what happens when createLayoutView also returns
     * null.
     */
    protected int getLayoutId() {
        return 0;
    }

    /** Hides the status bar; call before the content is set. */
    protected void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Stays null until setTitle runs on a layout that contains et_title_search.
     */
    public EditText getSearchEditText() {
        return searchEditText;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        try {
            View root = findViewById(R.id.rl_left_menu);
            View imageView = findViewById(R.id.iv_left_menu);
            View txtView = findViewById(R.id.tv_left_menu);
            View clearImageView = findViewById(R.id.iv_clear_text);
            TextView tv_title = findViewById(R.id.tv_title);
            searchEditText = findViewById(R.id.et_title_search);
            if (root != null) {
                root.setOnClickListener(this);
            }
            if (imageView != null) {
                imageView.setOnClickListener(this);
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
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // Resolves the string and goes through the CharSequence overload, so the title-bar views
        // get the text too.
        setTitle(getResources().getText(titleId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEvent(EventMessage event) {

    }

    /**
     * Does nothing for a null token. HIDE_NOT_ALWAYS leaves the keyboard up if the user forced it
     * open.
     */
    protected void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Return a ready view to use instead of inflating getLayoutId.
     */
    protected View createLayoutView() {
        return null;
    }

    /**
     * Subclasses return true to have initImmersionBar run during onCreate, after the content is
     * set.
     */
    protected boolean isImmersionBarEnabled() {
        return false;
    }

    protected void initImmersionBar() {
        // On API 27 and up, also colors the navigation bar and lets ImmersionBar pick dark or
        // light navigation icons; older versions get the default setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ImmersionBar.with(this).navigationBarColor(R.color.background_material_light).autoNavigationBarDarkModeEnable(true).init();
        } else {
            ImmersionBar.with(this).init();
        }
    }

    /**
     * Collects each permission that is not granted, and also any for which the system says a
     * rationale should be shown. An empty array gives an empty list.
     */
    protected List<String> getDeniedPermissions(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * Returns true for an empty array, because no entry fails the check.
     */
    protected boolean areAllGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(MyLifecycleHandler.isApplicationInForeground()){
            isForeground = true;
            Log.e("BaseActivity", "onResume: --->在前台");
            if(activity instanceof MainActivity){
                if(wasInBackground){
                    Log.e("BaseActivity", "onResume2: ---->回前台");
                    wasInBackground = false;
                    ((MainActivity)activity).sendLastPlantMessage();
                }
            }
        }else{
            isForeground = false;
            Log.e("BaseActivity", "onResume: --->在后台");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(MyLifecycleHandler.isApplicationInForeground()){
            isForeground = true;
            Log.e("BaseActivity", "onStop: ---->在前台");
        }else{
            isForeground = false;
            wasInBackground = true;
            Log.e("BaseActivity", "onStop: ---->在后台");
        }
    }
}
