/*
 * Drives a chat-style input bar inside a host activity. initViews looks up the bar's views by id
 * and registers this object as their click, text and focus listener. From then on,
 * afterTextChanged swaps the send and add-more buttons, and onClick switches between the soft
 * keyboard, the emoji board and the more panel. Those panels are sized from the screen height
 * minus the on-screen y of the bottom line view, with minPanelHeight as a floor. Every view field
 * stays null until initViews has run, so it must be called after the activity's content view is
 * set and before any method that touches a view.
 */
package com.weltario.miaomubao.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.green.hand.library.widget.EmojiBoard;
import com.green.hand.library.widget.EmojiEdittext;
import com.weltario.view.NoScrollGridView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.PickMultiPictureActivity;
import com.weltario.miaomubao.adapter.SimpleImageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑面板帮助类
 *
 */
public class EditPanelUtils implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    // 拍照文件路径，在构造时生成
    public static String cameraFilePath;
    /**
     * Passed to requestPermissionsIfNeeded when the take-picture row is tapped without the camera
     * permission.
     */
    protected String[] cameraPermissions = {Manifest.permission.CAMERA};
    private Activity activity;
    private InputMethodManager inputMethodManager;
    private ImageView expressionButton;//表情按钮
    private ImageView addMoreButton;//输入框更多
    private LinearLayout panelLayout, morePanelLayout;
    private View bottomLine;
    private TextView sendButton;
    private EmojiEdittext messageEditText;
    private EmojiBoard emoBoard;
    /**
     * When true, an empty input shows the add-more button in place of the send button; when false,
     * the send button stays visible and is only disabled while the input is empty.
     */
    private boolean sendHiddenWhenEmpty = true;
    /**
     * Full display height in pixels, read once at construction; it is the bottom edge used when
     * sizing the emoji and more panels.
     */
    private final int screenHeight;
    /**
     * Lower bound in pixels for those panel heights, so a bottom line near the screen's bottom
     * still yields a usable panel.
     */
    private final int minPanelHeight;
    private NoScrollGridView[] emoGridViews;//表情View
    private ViewPager emoViewPager;//表情ViewPager
    private SimpleImageAdapter[] emoAdapters;
    /**
     * Invoked from onClick when the send button is tapped; while it is null the tap does nothing.
     */
    private OnSendCallBack sendCallBack;

    /**
     * Only caches services and sizes and touches no view, so the layout need not be inflated yet.
     * The static cameraFilePath is overwritten on each construction, so the most recently created
     * instance decides where every instance's camera capture goes.
     */
    public EditPanelUtils(Activity activity) {
        this.activity = activity;
        screenHeight = DisplayUtil.getDisplayMetrics(activity).heightPixels;
        minPanelHeight = activity.getResources().getDimensionPixelOffset(R.dimen.x300);
        inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        cameraFilePath = ToastUtils.createImagePath(activity, 0);
    }

    /**
     * Requests whichever of the given permissions getPermissionsToRequest reports, with request
     * code 0, so the answer reaches the host activity's permission callback rather than this
     * class; if none need requesting, it opens the camera straight away.
     */
    private void requestPermissionsIfNeeded(String... permissions) {
        List<String> deniedPermissions = getPermissionsToRequest(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
        } else {
            openCamera();
        }
    }

    /**
     * Collects a permission when it is not granted, or when the system says a rationale should be
     * shown. For CAMERA already granted with no rationale pending the list is empty; for CAMERA
     * denied it holds that single entry.
     */
    private List<String> getPermissionsToRequest(String[] permissions) {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            int checkResult = ContextCompat.checkSelfPermission(activity, permission);
            if (checkResult != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * Toggles rather than shows, so calling it while the keyboard is already up hides it.
     */
    public void toggleKeyboard() {
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Four states: text in hidden mode shows send and hides add-more; text in always-visible
        // mode also re-enables send; empty text in hidden mode restores add-more; empty text
        // otherwise keeps send visible but disabled. Runs after every edit, including setInputText
        // and emoji inserts.
        if (s.length() > 0) {
            if (sendHiddenWhenEmpty) {
                sendButton.setVisibility(View.VISIBLE);
                addMoreButton.setVisibility(View.INVISIBLE);
            } else {
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setEnabled(true);
                addMoreButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (sendHiddenWhenEmpty) {
                sendButton.setVisibility(View.INVISIBLE);
                addMoreButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setEnabled(false);
                addMoreButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public View getPanelView() {
        return panelLayout;
    }

    public View getEmoBoardView() {
        return emoBoard;
    }

    /**
     * Returns the raw text, emoji names inserted by the board included, without trimming.
     */
    public String getInputText() {
        return messageEditText.getText().toString();
    }

    public View getMorePanelView() {
        return morePanelLayout;
    }

    /**
     * Uses the input's window token, so it only has an effect once the input is attached to a
     * window.
     */
    public void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    /**
     * A missing id yields a null view, and the first call on it throws; that exception is caught
     * and logged, so the listeners after that step are never registered.
     */
    public void initViews() {
        try {
            panelLayout = activity.findViewById(R.id.ll_edit_lay);
            messageEditText = activity.findViewById(R.id.et_message);
            expressionButton = activity.findViewById(R.id.iv_expression);
            addMoreButton = activity.findViewById(R.id.iv_add_more);
            sendButton = activity.findViewById(R.id.tv_send);
            bottomLine = activity.findViewById(R.id.v_bottom_line);
            morePanelLayout = activity.findViewById(R.id.ll_more_panel_lay);
            emoViewPager = activity.findViewById(R.id.vp_emo);
            emoBoard = activity.findViewById(R.id.ej_bord);
            // All three optional panels start hidden; onClick and setPanelHidden toggle them from
            // here.
            emoBoard.setVisibility(View.GONE);
            emoViewPager.setVisibility(View.GONE);
            morePanelLayout.setVisibility(View.GONE);

            addMoreButton.setOnClickListener(this);
            expressionButton.setOnClickListener(this);
            messageEditText.setOnClickListener(this);
            messageEditText.addTextChangedListener(this);
            messageEditText.setOnFocusChangeListener(this);
            sendButton.setOnClickListener(this);

            // These rows sit outside the input row, but their taps arrive in onClick like the
            // bar's own buttons.
            activity.findViewById(R.id.ll_take_picture).setOnClickListener(this);
            activity.findViewById(R.id.ll_pick_picture).setOnClickListener(this);
            activity.findViewById(R.id.ll_address).setOnClickListener(this);
            emoBoard.setItemClickListener(new EmojiBoard.OnEmojiItemClickListener() {
                @Override
                public void onClick(String name) {
                    // The board reports a delete key under this name; a DEL key-down lets the
                    // input remove one character before the cursor as a hardware backspace would.
                    // Any other name is inserted at the cursor, which also fires afterTextChanged.
                    if (name.equals("/DEL")) {
                        messageEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } else {
                        messageEditText.getText().insert(messageEditText.getSelectionStart(), name);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("Edit Panel init error");
        }
    }

    /**
     * Hiding also closes the emoji board and the more panel, so showing the bar again brings back
     * only the input row.
     */
    public void setPanelHidden(boolean hide) {
        if (hide) {
            hidePanel();
            hideEmoBoard();
            hideMorePanel();
        } else {
            showPanel();
        }
    }

    /**
     * Checks GONE exactly; an INVISIBLE bar makes both this and isPanelShown return false.
     */
    public boolean isPanelHidden() {
        return panelLayout.getVisibility() == View.GONE;
    }

    public boolean isPanelShown() {
        return panelLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Reports InputMethodManager.isActive(), which concerns the window's input target rather than
     * whether the keyboard is on screen.
     */
    public boolean isKeyboardActive() {
        return inputMethodManager.isActive();
    }

    @Override
    public void onClick(View v) {
        // The bottom line's on-screen y is read on every click because the panel heights below are
        // derived from it. For example, with screenHeight 1920 and the line at y 1400 the space
        // below is 520; if minPanelHeight is larger, that larger value is used instead.
        int[] location = new int[2];
        bottomLine.getLocationOnScreen(location);
        switch (v.getId()) {
            case R.id.et_message:
                // 显示键盘时，表情和地址要为隐藏状态，而且状态需要更改
                if (morePanelLayout.getVisibility() == View.VISIBLE) {
                    morePanelLayout.setVisibility(View.GONE);
                    addMoreButton.setImageResource(R.drawable.chat_keyboard_add);
                }
                if (emoBoard.getVisibility() == View.VISIBLE) {
                    expressionButton.setImageResource(R.drawable.chat_keyboard_emotion);
                    showEmoBoard();
                }
                break;
            case R.id.iv_add_more:
                // 更多板块
                // 根据morePanel的显示状态来设切换状态
                if (morePanelLayout.getVisibility() == View.VISIBLE) {
                    morePanelLayout.setVisibility(View.GONE);
                    addMoreButton.setImageResource(R.drawable.chat_keyboard_add);
                    // 显示键盘
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    messageEditText.requestFocus();
                } else {
                    // Hides the keyboard first so the more panel takes its place; its minimum
                    // height is the space below the bottom line, raised to minPanelHeight when
                    // smaller.
                    inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                    if (screenHeight - location[1] > minPanelHeight) {
                        morePanelLayout.setMinimumHeight(screenHeight - location[1]);
                    } else {
                        morePanelLayout.setMinimumHeight(minPanelHeight);
                    }
                    morePanelLayout.setVisibility(View.VISIBLE);
                    addMoreButton.setImageResource(R.drawable.chat_keyboard);
                }
                // Whichever way the more panel switched, a visible emoji board gets its emotion
                // icon back and showEmoBoard is called again.
                if (emoBoard.getVisibility() == View.VISIBLE) {
                    expressionButton.setImageResource(R.drawable.chat_keyboard_emotion);
                    showEmoBoard();
                }
                break;
            case R.id.ll_take_picture:
                // Only a missing grant triggers a request; the camera is not opened here in that
                // case, so the host activity must act on the permission result.
                int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsIfNeeded(cameraPermissions);
                    return;
                }
                openCamera();
                break;
            case R.id.ll_pick_picture:
                // The picker's outcome returns to the host activity's onActivityResult with
                // request code 7101.
                Intent intent = new Intent(activity, PickMultiPictureActivity.class);
                activity.startActivityForResult(intent, 7101);
                break;
            case R.id.iv_expression:
                // A visible emoji board means the button is in keyboard mode: hide the pager,
                // restore the emotion icon and bring the keyboard back on the input.
                if (emoBoard.getVisibility() == View.VISIBLE) {
                    emoViewPager.setVisibility(View.GONE);
                    expressionButton.setImageResource(R.drawable.chat_keyboard_emotion);
                    // 显示键盘
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    messageEditText.requestFocus();
                    showEmoBoard();
                } else {
                    // Otherwise the pager's height is set to the same clamped space below the
                    // bottom line as the more panel, and the icon switches to the keyboard one.
                    inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                    ViewGroup.LayoutParams layoutParams = emoViewPager.getLayoutParams();
                    if (screenHeight - location[1] > minPanelHeight) {
                        layoutParams.height = screenHeight - location[1];
                    } else {
                        layoutParams.height = minPanelHeight;
                    }
                    emoViewPager.setLayoutParams(layoutParams);
                    expressionButton.setImageResource(R.drawable.chat_keyboard);
                    showEmoBoard();
                }
                // Opening the emoji path closes the more panel, so the two are not left open
                // together.
                if (morePanelLayout.getVisibility() == View.VISIBLE) {
                    addMoreButton.setImageResource(R.drawable.chat_keyboard_add);
                    morePanelLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_send:
                if (sendCallBack != null) {
                    sendCallBack.onSendCallBack(v);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus closes the more panel because the keyboard takes its place; losing focus
        // changes nothing.
        if (hasFocus) {
            if (morePanelLayout.getVisibility() == View.VISIBLE) {
                morePanelLayout.setVisibility(View.GONE);
                addMoreButton.setImageResource(R.drawable.chat_keyboard);
            }
            if (emoBoard.getVisibility() == View.VISIBLE) {
                showEmoBoard();
                expressionButton.setImageResource(R.drawable.chat_keyboard);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        parent.getId();
    }

    public void hidePanel() {
        panelLayout.setVisibility(View.GONE);
    }

    public void showPanel() {
        panelLayout.setVisibility(View.VISIBLE);
    }

    public void requestInputFocus() {
        messageEditText.requestFocus();
    }

    public void hideEmoBoard() {
        emoBoard.setVisibility(View.GONE);
    }

    /**
     * 设置输入为空时隐藏发送按钮
     *
     * @param show false为空时显示发送，默认为true
     */
    public void setSendHiddenWhenEmpty(boolean show) {
        // Stores the flag first so later afterTextChanged calls follow it. Passing false applies
        // the always-visible state at once; passing true changes nothing until the next text
        // change.
        this.sendHiddenWhenEmpty = show;
        if (!show) {
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
            addMoreButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setInputHint(String hint) {
        messageEditText.setHint(hint);
    }

    /**
     * Fires afterTextChanged, so the send and add-more buttons follow the new text.
     */
    public void setInputText(String text) {
        messageEditText.setText(text);
    }

    /**
     * 收起更多
     */
    public void hideMorePanel() {
        morePanelLayout.setVisibility(View.GONE);
    }

    public void setSendCallBack(OnSendCallBack sendBtnClick) {
        this.sendCallBack = sendBtnClick;
    }

    public void showEmoBoard() {
        // Delegates to the library board's showBoard regardless of its current visibility.
        emoBoard.showBoard();
    }

    public void openCamera() {
        // The capture is written to the static cameraFilePath, and the host activity receives the
        // result with request code 17.
        activity.startActivityForResult(ToastUtils.getCameraIntent(cameraFilePath), 17);
    }

    /**
     * Implemented by the host to send the input; it receives the tapped send button as its view.
     */
    public interface OnSendCallBack {
        void onSendCallBack(View v);
    }

    private class EmoViewPagerAdapter extends PagerAdapter {

        EditPanelUtils editPanel;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(editPanel.emoGridViews[position]);
        }

        @Override
        public int getCount() {
            return editPanel.emoGridViews == null ? 0 : editPanel.emoGridViews.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            NoScrollGridView pager = editPanel.emoGridViews[position];
            ViewGroup.LayoutParams layout = pager.getLayoutParams();
            if (layout == null) {
                layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            editPanel.emoAdapters[position].notifyDataSetChanged();
            container.addView(pager, layout);
            return pager;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

    }
}
