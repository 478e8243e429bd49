/*
 * Shows one event's details and the action buttons that fit its current state. The event arrives
 * as the serializable intent extra "EVENT_INFO" and is drawn at once. It is then reloaded with a
 * GET to "/event", both from initListener and on every onResume that finds no request pending.
 * refreshEventView is the single place that fills the views and rebuilds the bottom button row;
 * each reload and each live-state change goes through it. The buttons open lazily built confirm
 * dialogs that POST cancel or live-state requests, or start other activities with the event or its
 * id. A scroll listener fades the title bar as the cover image scrolls out of sight.
 */
package com.weltario.miaomubao.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welrolix.alirecord.RecorderInitiator;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.MyScrollView;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.api.ImageOptions;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * Fields are filled in initBasic, which must run before initData wires listeners to backIcon and
 * moreIcon; every method that reads event guards against null, or is reachable only through
 * buttons that exist when event is non-null.
 */
public class MyEventDetailActivity extends BaseActivity {

    /**
     * Each dialog is built on first use and then reused; its positive-button listener reads the
     * event field at click time, so a reload between shows is picked up.
     */
    private AlertDialog cancelDialog, endDialog;
    private RelativeLayout wholeLayout;
    private MyScrollView scroller;
    private ImageView coverImage;
    private TextView subjectText;
    private LinearLayout shareLayout, timesLayout;
    private TextView stateText, startEndText;
    private RoundedImageView avatarImage;
    private ImageView certifiedIcon;
    private WebView contentWebView;
    private RelativeLayout titleLayout;
    private ImageView backIcon, moreIcon;
    /**
     * Built on the first showMorePopup call and kept for the life of the activity.
     */
    private PopupWindow morePopup = null;
    /**
     * Filled by getLocationInWindow; index 0 is the window x and index 1 the window y of moreIcon.
     */
    private final int[] location = new int[2];
    private LinearLayout bottomLayout;
    private TextView createUserText, certInfoText;
    // cache resources.
    private int horizontalPadding, verticalPadding;
    /**
     * Cached in initBasic so refreshEventView and addBottomButton need not look resources up on
     * every rebuild.
     */
    private int blackColor, whiteColor, redColor, greenColor;
    /**
     * Bottom button backgrounds by position: greenDrawable for a lone button, leftDrawable for the
     * first of two or three, middleDrawable for the middle of three, rightDrawable for the last of
     * three, and greyDrawable for the last of two.
     */
    private Drawable greenDrawable, leftDrawable, middleDrawable, rightDrawable, greyDrawable;
    private int transparentColor;

    /**
     * Filled from shared preferences in initBasic.
     */
    private final XUser currentUser = new XUser();
    /**
     * Starts as the intent extra and is replaced by a new Events object on every successful
     * loadEvent.
     */
    private Events event;
    /**
     * True while a loadEvent request is pending; both callbacks reset it, so onResume skips a
     * second request while one is in flight.
     */
    private boolean loading = false;

    /**
     * convenient method, add bottom button
     */
    private void addBottomButton(CharSequence text, int textColor, Drawable bg, View.OnClickListener listener) {
        // Every button gets width 0 and weight 1, so buttons share the row equally; for example,
        // three buttons in a 900px row get about 300px each.
        TextView button = new TextView(activity);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        // Passing 0 keeps the TextView's default text color, and a null bg or listener is skipped
        // the same way; refreshEventView uses this for label-only buttons.
        if (textColor != 0) {
            button.setTextColor(textColor);
        }
        Resources res = getResources();
        // The dimension is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled a
        // second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.s32));
        if (bg != null) {
            button.setBackground(bg);
        }
        if (listener != null) {
            button.setOnClickListener(listener);
        }

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(0, res.getDimensionPixelOffset(R.dimen.x76), 1);
        // Setting the row padding on every call gives the same result as setting it once, and it
        // keeps the padding in place after refreshEventView's removeAllViews.
        bottomLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        bottomLayout.addView(button, lParams);
    }

    /**
     * Confirms and then POSTs "/event/cancel" with the event id. The result is only shown as a
     * toast; the view is not refreshed here.
     */
    private void showCancelLiveDialog() {
        if (cancelDialog == null) {
            cancelDialog = new AlertDialog.Builder(activity)
                    .setTitle("取消直播")
                    .setMessage("确定要取消当前直播吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked at click time, because event may have changed since the
                            // dialog was built.
                            if (event == null) {
                                return;
                            }
                            presenter.post(activity, ApiRequestParams.apiUrl("/event/cancel"), ApiRequestParams.vidOnlyParams(event.getId()), new EmptyCallback() {
                                @Override
                                public void onSuccess(int resultCode, String result) {
                                    if (JsonUtils.isSuccess(result)) {
                                        ToastUtils.show(activity, "取消直播成功");
                                    } else {
                                        ToastUtils.show(activity, "取消直播失败");
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode, String msg) {
                                }
                            });
                        }
                    })
                    .create();
        }
        // Prevents a second show call while the reused dialog is already visible.
        if (!cancelDialog.isShowing()) {
            cancelDialog.show();
        }
    }

    /**
     * Confirms and then POSTs "/event/live" with the id, the version and live state 3. On success
     * it sets state 3 locally so the buttons change at once, then reloads from the server for the
     * authoritative copy.
     */
    private void showEndLiveDialog() {
        if (endDialog == null) {
            endDialog = new AlertDialog.Builder(activity)
                    .setTitle("结束直播")
                    .setMessage("确定要结束当前直播吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (event == null) {
                                return;
                            }
                            // The version from the last loaded copy is sent along with the new
                            // state.
                            presenter.post(activity, ApiRequestParams.apiUrl("/event/live"),
                                    ApiRequestParams.liveStateParams(event.getId(), event.getVersion(), 3),
                                    new EmptyCallback() {
                                        @Override
                                        public void onSuccess(int resultCode, String result) {
                                            if (JsonUtils.isSuccess(result)) {
                                                ToastUtils.show(activity, "结束直播成功");
                                                // Updating locally before refreshEventView switches
                                                // the row to its state-3 buttons without waiting for
                                                // the reload.
                                                event.setLive_state(3);
                                            } else {
                                                ToastUtils.show(activity, "结束直播失败");
                                            }
                                            // Runs whether the server accepted the change or not,
                                            // followed by a fresh load that replaces event.
                                            refreshEventView();
                                            loadEvent(event.getId());
                                        }

                                        @Override
                                        public void onFailure(int errorCode, String msg) {
                                        }
                                    });
                        }
                    })
                    .create();
        }
        if (!endDialog.isShowing()) {
            endDialog.show();
        }
    }

    /**
     * The popup's y offset comes from location, which is read only once, when the popup is first
     * built.
     */
    private void showMorePopup() {
        if (morePopup == null) {
            View view = getLayoutInflater().inflate(R.layout.pop_event_detail_more, null);
            view.findViewById(R.id.ll_pop_event_home).setOnClickListener(menuClickListener);
            view.findViewById(R.id.ll_pop_event_issue).setOnClickListener(menuClickListener);

            morePopup = ToastUtils.createPopupWindow(view, false, R.style.popupAnimation2);
            moreIcon.getLocationInWindow(location);
        }

        if (!morePopup.isShowing()) {
            // Anchored to the top-right of the window, inset by horizontalPadding from the end and
            // placed just below the icon; for example, an icon at y 60 with height 48 gives y 108.
            morePopup.showAtLocation(moreIcon,
                    Gravity.TOP | Gravity.END,
                    horizontalPadding,
                    location[1] + moreIcon.getHeight());
        }
    }

    /**
     * GETs "/event" for the given id and replaces event with the parsed "event" object, then
     * redraws; loading brackets the request so onResume cannot start an overlapping one.
     */
    private void loadEvent(final int vid) {
        loading = true;
        presenter.get(activity, ApiRequestParams.apiUrl("/event"), ApiRequestParams.vidParams(vid), new EmptyCallback() {
            @Override
            public void onSuccess(int resultCode, String result) {
                loading = false;
                final JSONObject data = JsonUtils.getJSONObject(JsonUtils.parseObject(result), "event");
                // The whole event is replaced rather than merged, so every view is redrawn from
                // the server copy.
                event = new Events(data);
                refreshEventView();
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                loading = false;
            }
        });
    }

    /**
     * Reached only from buttons that refreshEventView builds when event is non-null; it hands over
     * the whole event plus a flag set to true.
     */
    private void openPlayer() {
        startActivity(new Intent(activity, EventPlayActivity.class)
                .putExtra("INTENT_EVENT_INFO", event)
                .putExtra("INTENT_BOOL_ONLY_PLAYER", true));
    }

    /**
     * Only the event id is passed, under the INTENT_INT_EVENT_ID key that openSignedUsers also
     * uses.
     */
    private void openEventReturn() {
        if (event != null) {
            startActivity(new Intent(activity, EventReturnActivity.class).putExtra("INTENT_INT_EVENT_ID", event.getId()));
        }
    }

    /**
     * update the background ARGB alpha.
     *
     * @param alpha
     */
    private void updateTitleAlpha(float alpha) {
        // alpha is the scroll fraction and can exceed 1. Above 0.99 the bar is opaque white and
        // the icons fully visible, and the icon images keep whatever the last call below 0.99 set.
        if (alpha > 0.99f) {
            backIcon.setAlpha(1f);
            moreIcon.setAlpha(1f);

            int color = Color.rgb(255, 255, 255);
            titleLayout.setBackgroundColor(color);

        } else {
            // The icons fade out and back in around the midpoint: alpha 0 gives 1, 0.25 gives 0.5,
            // 0.5 gives 0 and 0.75 gives 0.5.
            float iconAlpha = (float) (Math.abs(0.5 - alpha) * 2);
            backIcon.setAlpha(iconAlpha);
            moreIcon.setAlpha(iconAlpha);
            // The gray-to-green image swap happens at 0.49, where iconAlpha is about 0.02, so the
            // change is nearly invisible.
            if (alpha > 0.49f) {
                backIcon.setImageResource(R.drawable.icon_back_green);
                moreIcon.setImageResource(R.drawable.icon_more_green);
            } else {
                backIcon.setImageResource(R.drawable.icon_back_gray);
                moreIcon.setImageResource(R.drawable.icon_more_gray);
            }

            // The background alpha scales linearly; for example, a fraction of 0.5 gives (int)
            // 127.5 = 127 over white.
            int color = Color.argb((int) (alpha * 255), 255, 255, 255);
            titleLayout.setBackgroundColor(color);
        }
    }

    /**
     * start my live.
     */
    private void startLive() {
        // If the recorder check fails, a toast is shown; if event is null or has no push URL,
        // nothing happens at all.
        if (RecorderInitiator.isSuccess()) {
            if (event != null && !TextUtils.isEmpty(event.getLive_push_url())) {
                final Intent intent = new Intent(activity, LiveCameraActivity.class);
                intent.putExtra("INTENT_EVENT_INFO", event);
                // Added in addition to the usual activity launch.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            ToastUtils.show(activity, "您的手机暂不支持直播");
        }
    }

    /**
     * refresh the current event view.
     */
    private void refreshEventView() {
        // Returns before touching any view when event is null, which leaves an empty button row.
        // It runs on creation, after every load and after ending a live.
        if (event == null) {
            return;
        }
        subjectText.setText(event.getSubject());
        startEndText.setText(event.calcStartEnd());
        if (!TextUtils.isEmpty(event.getDescription())) {
            // The description is injected as the HTML body inside a fixed head whose CSS forces
            // img width to 100%, so inline images fit the WebView width.
            contentWebView.getSettings().setJavaScriptEnabled(true);
            contentWebView.getSettings().setDefaultTextEncodingName("utf-8");
            StringBuffer buffer = new StringBuffer();
            buffer.append("<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<meta charset=\"utf-8\">\n" +
                    "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                    "<link rel=\"stylesheet\" href=\"\">\n" +
                    "<style type=\"text/css\"> \n" +
                    "img{\n" +
                    "width: 100%;\n" +
                    "}\n" +
                    "</style>\n" +
                    "</head>\n" +
                    "<body>\n");

            buffer.append(event.getDescription()).append("</body>\n<ml>");
            // A null base URL means relative links in the description have no base to resolve
            // against.
            contentWebView.loadDataWithBaseURL(null, buffer.toString(), "text/html", "UTF-8", null);
            contentWebView.setVisibility(View.VISIBLE);
        } else {
            // An empty description hides the WebView entirely, and its space collapses.
            contentWebView.setVisibility(View.GONE);
        }
        imageLoader.displayImage(event.getCover(), coverImage, ImageOptions.getOptions(R.drawable.dynamic_bg_default));

        XUser user = event.getCreate_user();
        // With no creator, the creator views keep whatever they showed before.
        if (user != null) {
            String certified = user.displayCertified();
            // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift
            // between certified and uncertified creators.
            certifiedIcon.setVisibility(TextUtils.isEmpty(certified) ? View.INVISIBLE : View.VISIBLE);
            createUserText.setText(user.displayNickName());
            certInfoText.setText(certified);
            imageLoader.displayImage(user.getAvatar(), avatarImage, AppConstants.meHeadOptions);
        }

        Date serverDate = HttpClientManager.getServerDate();
        Date start = ToastUtils.parseDate(event.getNotice_start_time());
        // Minutes from server time to the notice start, truncated toward zero; for example, a
        // start 45 minutes ahead gives 45 and a start 90 seconds past gives -1. Type 200 uses the
        // 30-minute threshold to choose between a cancel button and a start-live button.
        long leftMinutes = (start.getTime() - serverDate.getTime()) / 1000 / 60;

        // Cleared first so repeated refreshes replace the row instead of adding to it.
        bottomLayout.removeAllViews();
        int eventType = event.getType();
        timesLayout.setVisibility(eventType == 300 ? View.GONE : View.VISIBLE);
        int sign = event.getSign();
        int liveState = event.getLive_state();
        // Stays empty when no branch sets it, and stateText then ends up blank.
        String state = "";
        switch (eventType) {
            case 100:
                // Type 100 decides by whether server time is still before the notice start, not by
                // the 30-minute threshold.
                boolean isBeforeNow = serverDate.before(start);
                // With sign 0 no state text is set, and the inner switch adds no buttons.
                if (sign != 0) {
                    state = isBeforeNow ? TextUtil.colorText(activity, R.color.green_g155_main, "报名中") : TextUtil.colorText(activity, R.color.grey_rgb170, "报名已结束");
                }
                // Sign 2 rows open the list with 0 and sign 3 rows with 1; other sign values leave
                // the row empty.
                switch (sign) {
                    case 2:
                        // Before the start there are two white-text buttons, the second offering
                        // the cancel dialog; afterwards the text is green and the second button is
                        // a label with no listener.
                        if (isBeforeNow) {
                            addBottomButton("报名成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openSignedUsers(0);
                                }
                            });
                            addBottomButton("取消活动", whiteColor, greyDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showCancelLiveDialog();
                                }
                            });
                        } else {
                            addBottomButton("报名成员", greenColor, leftDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openSignedUsers(0);
                                }
                            });
                            addBottomButton("报名已结束", greenColor, greyDrawable, null);
                        }
                        break;
                    case 3:
                        if (isBeforeNow) {
                            addBottomButton("付款成员", whiteColor, greenDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openSignedUsers(1);
                                }
                            });
                        } else {
                            addBottomButton("付款成员", greenColor, leftDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openSignedUsers(1);
                                }
                            });
                            addBottomButton("报名已结束", greenColor, greyDrawable, null);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 200:
                // The state text is chosen from liveState, with the first label needing a non-zero
                // sign. A liveState outside 0 to 3 leaves it empty.
                if (liveState == 0
                        && sign != 0) {
                    state = TextUtil.colorText(activity, R.color.green_g155_main, "报名中");
                } else if (liveState == 1) {
                    state = TextUtil.colorText(activity, R.color.red_r230, "直播中");
                } else if (liveState == 2) {
                    state = TextUtil.colorText(activity, R.color.grey_rgb170, "已中断");
                } else if (liveState == 3) {
                    state = TextUtil.colorText(activity, R.color.grey_rgb170, "已结束");
                }
                switch (sign) {
                    case 0:
                        // Sign 0 has no member button. State 0 offers cancel or start-live
                        // depending on the 30-minute threshold, states 1 and 2 offer start and
                        // end, and state 3 shows a green label with no background or listener.
                        switch (liveState) {
                            case 0:
                                // For example, 31 minutes left shows cancel, while 30 or fewer,
                                // including negative values once the start has passed, shows
                                // start-live.
                                if (leftMinutes > 30) {
                                    addBottomButton("取消活动", whiteColor, greenDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showCancelLiveDialog();
                                        }
                                    });
                                } else {
                                    addBottomButton("立即直播", whiteColor, greenDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startLive();
                                        }
                                    });
                                }
                                break;
                            case 1:
                            case 2:
                                addBottomButton("立即直播", whiteColor, leftDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startLive();
                                    }
                                });
                                addBottomButton("结束直播", whiteColor, greyDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showEndLiveDialog();
                                    }
                                });
                                break;
                            case 3:
                                addBottomButton("直播已结束", greenColor, null, null);
                                break;
                        }
                        break;
                    case 2:
                        // Same layout as sign 0 with a member-list button (0) placed first, which
                        // makes three-button rows use the left, middle and right backgrounds.
                        switch (liveState) {
                            case 0:
                                if (leftMinutes > 30) {
                                    addBottomButton("报名成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openSignedUsers(0);
                                        }
                                    });
                                    addBottomButton("取消活动", whiteColor, greyDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showCancelLiveDialog();
                                        }
                                    });
                                } else {
                                    addBottomButton("报名成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openSignedUsers(0);
                                        }
                                    });
                                    addBottomButton("立即直播", whiteColor, greyDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startLive();
                                        }
                                    });
                                }
                                break;
                            case 1:
                            case 2:
                                addBottomButton("报名成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openSignedUsers(0);
                                    }
                                });
                                addBottomButton("立即直播", whiteColor, middleDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startLive();
                                    }
                                });
                                addBottomButton("结束直播", whiteColor, rightDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showEndLiveDialog();
                                    }
                                });
                                break;
                            case 3:
                                addBottomButton("报名成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openSignedUsers(0);
                                    }
                                });
                                addBottomButton("直播已结束", greenColor, greyDrawable, null);
                                break;
                        }
                        break;
                    case 3:
                        // Mirrors the sign 2 branch, but the first button opens the list with 1.
                        switch (liveState) {
                            case 0:
                                if (leftMinutes > 30) {
                                    addBottomButton("付款成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openSignedUsers(1);
                                        }
                                    });
                                    addBottomButton("取消活动", whiteColor, greyDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showCancelLiveDialog();
                                        }
                                    });
                                } else {
                                    addBottomButton("付款成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openSignedUsers(1);
                                        }
                                    });
                                    addBottomButton("立即直播", whiteColor, greyDrawable, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startLive();
                                        }
                                    });
                                }
                                break;
                            case 1:
                            case 2:
                                addBottomButton("付款成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openSignedUsers(1);
                                    }
                                });
                                addBottomButton("立即直播", whiteColor, middleDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startLive();
                                    }
                                });
                                addBottomButton("结束直播", whiteColor, rightDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showEndLiveDialog();
                                    }
                                });
                                break;
                            case 3:
                                addBottomButton("付款成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openSignedUsers(1);
                                    }
                                });
                                addBottomButton("直播已结束", greenColor, greyDrawable, null);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 300:
                // Type 300 has no time-based branch; only liveState 1 or 3 add buttons, and other
                // states leave the row empty.
                switch (sign) {
                    case 0:
                        // A lone button here gets no background and green text.
                        if (liveState == 1) {
                            addBottomButton("视频播放", greenColor, null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openPlayer();
                                }
                            });

                        } else if (liveState == 3) {
                            addBottomButton("视频播放", greenColor, leftDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openPlayer();
                                }
                            });
                            addBottomButton("现场回顾", greenColor, greyDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openEventReturn();
                                }
                            });
                        }
                        break;
                    case 2:
                        if (liveState == 1) {
                            addBottomButton("报名成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openSignedUsers(0);
                                }
                            });
                            addBottomButton("视频播放", greenColor, greyDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openPlayer();
                                }
                            });
                        } else if (liveState == 3) {
                            addBottomButton("报名成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openSignedUsers(0);
                                }
                            });
                            addBottomButton("视频播放", greenColor, middleDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openPlayer();
                                }
                            });
                            addBottomButton("现场回顾", greenColor, rightDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openEventReturn();
                                }
                            });
                        }
                        break;
                    case 3:
                        if (liveState == 1) {
                            addBottomButton("付款成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openSignedUsers(1);
                                }
                            });
                            addBottomButton("视频播放", greenColor, greyDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openPlayer();
                                }
                            });
                        } else if (liveState == 3) {
                            addBottomButton("付款成员", whiteColor, leftDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openSignedUsers(1);
                                }
                            });
                            addBottomButton("视频播放", greenColor, middleDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openPlayer();
                                }
                            });
                            addBottomButton("现场回顾", greenColor, rightDrawable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openEventReturn();
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // state holds HTML markup from TextUtil.colorText, so it is parsed rather than set as
        // plain text.
        stateText.setText(Html.fromHtml(state));
    }

    /**
     * Reached only from bottom buttons, so event is non-null; the argument is 0 from sign 2 rows
     * and 1 from sign 3 rows.
     */
    private void openSignedUsers(int sign0pay1) {
        startActivity(new Intent(activity, SignedOrPaidUsersActivity.class)
                .putExtra("INTENT_INT_EVENT_ID", event.getId())
                .putExtra("INTENT_INT_SIGN0_PAY1", sign0pay1));
    }

    /**
     * Registered in initData for the back icon, the more icon and the creator row.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_more:
                showMorePopup();
                break;
            case R.id.rl_create_user:
                // The creator object is passed as is, and may be null if the event has none.
                if (event != null) {
                    startActivity(new Intent(activity, OtherUserHomeActivity.class).putExtra("USER_INFO", event.getCreate_user()));
                }
                break;
        }
    }

    /**
     * Shared by both popup rows. A null event returns before the popup is dismissed, so the popup
     * stays open.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (event == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.ll_pop_event_home:
                    startActivity(new Intent(activity, MainActivity.class));
                    break;
                case R.id.ll_pop_event_issue:
                    // The id is sent as a decimal string together with source type 9.
                    startActivity(new Intent(activity, CreateIssueActivity.class)
                            .putExtra("SOURCE_ID_WITH_TYPE", event.getId() + "")
                            .putExtra("SOURCE_TYPE", 9));
                    break;
            }

            if (morePopup != null && morePopup.isShowing()) {
                morePopup.dismiss();
            }
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_detail;
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen comes back, for example after a player or live activity
        // closes. It is skipped while a load is pending or when no event was supplied.
        if (!loading && event != null) {
            loadEvent(event.getId());
        }
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Resources are cached before any view work, because refreshEventView at the end of this
        // method already uses them.
        Resources res = getResources();
        horizontalPadding = res.getDimensionPixelOffset(R.dimen.x30);
        verticalPadding = res.getDimensionPixelOffset(R.dimen.x17);
        blackColor = res.getColor(R.color.black_rgb30);
        whiteColor = res.getColor(R.color.white);
        greenColor = res.getColor(R.color.green_g155_main);
        redColor = res.getColor(R.color.red_r230);
        greenDrawable = res.getDrawable(R.drawable.green_r4);
        leftDrawable = res.getDrawable(R.drawable.main_left_r4);
        middleDrawable = res.getDrawable(R.drawable.main_mid);
        rightDrawable = res.getDrawable(R.drawable.main_right_r4);
        greyDrawable = res.getDrawable(R.drawable.grey_right_r4);
        transparentColor = res.getColor(R.color.transparent);

        transparentColor = res.getColor(R.color.transparent);
        // getSerializableExtra returns null when the extra is absent; then refreshEventView
        // returns early and neither initListener nor onResume loads anything.
        event = (Events) getIntent().getSerializableExtra("EVENT_INFO");
        SharedPrefsUtil.loadObject(activity, currentUser);
        // init view
        {
            wholeLayout = findViewById(R.id.rl_whole_lay);

            scroller = findViewById(R.id.sv_scroller);
            coverImage = findViewById(R.id.iv_event_cover);

            subjectText = findViewById(R.id.tv_event_subject);

            shareLayout = findViewById(R.id.ll_share);

            timesLayout = findViewById(R.id.ll_event_times);
            stateText = findViewById(R.id.tv_event_state);
            startEndText = findViewById(R.id.tv_event_start_end);

            avatarImage = findViewById(R.id.riv_create_avatar);
            certifiedIcon = findViewById(R.id.iv_cer_state);
            contentWebView = findViewById(R.id.tv_content_describe);

            titleLayout = findViewById(R.id.title_layout);
            backIcon = findViewById(R.id.iv_back);
            moreIcon = findViewById(R.id.iv_more);
            bottomLayout = findViewById(R.id.ll_bottom);
            createUserText = findViewById(R.id.tv_create_user);
            certInfoText = findViewById(R.id.tv_cer_info);
            // 沉浸式状态栏
            ImmersionBar.setTitleBar(activity, new View[]{titleLayout});
            // Starts with a transparent bar and full-alpha gray icons over the cover image.
            updateTitleAlpha(0f);
            // listener
            scroller = (MyScrollView) findViewById(R.id.sv_scroller);
            scroller.setOnScrollListener(new MyScrollView.ScrollListener() {
                @Override
                public void onScrolled(int scrollY) {

                    // t is how far the page scrolls before the cover is fully under the title bar;
                    // a cover of 600 and a bar of 150 give t = 450, so a scroll of 225 gives 0.5
                    // and 450 or more gives an opaque bar.
                    int t = coverImage.getHeight() - titleLayout.getHeight();
                    // Negative scroll values are clamped to 0, and t is clamped to 1 so a layout
                    // that has not been measured yet, with heights of 0, cannot divide by zero.
                    float dt = (scrollY < 0 ? 0 : scrollY) * 1f / (t <= 0 ? 1 : t);
                    updateTitleAlpha(dt);
                }
            });
        }
        // Draws the intent copy right away so the screen is filled before the network load
        // returns.
        refreshEventView();
    }

    @Override
    protected void initListener() {
        // Starts the first server load; the loading flag it sets keeps an onResume during the
        // request from starting another.
        if (event != null) {
            loadEvent(event.getId());
        }
    }

    @Override
    protected void initData() {
        // Uses this activity's onClick for all three views; backIcon and moreIcon must already be
        // assigned by initBasic.
        findViewById(R.id.rl_create_user).setOnClickListener(this);
        backIcon.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
    }

}
