/*
 * Runs the event features end to end against the test server of TradeScreens. An organiser creates
 * events through SendEventActivity and manages them from the my-events list, while attendees reach
 * events through links, tags and the joined list. Most tests create their events directly with
 * server calls through event(), which also approves them, and then drive the screens, checking
 * toasts, bottom-bar buttons and the stored records. Live rooms are opened through room() and
 * recorded in rooms, which leaveRooms destroys after each test. recorder() sets the camera and
 * microphone features and must run before a live start.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.weltario.components.LovelyScroller;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.wxapi.WXPayEntryActivity;
import com.weltario.miaomubao.trade.TradeScreens;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import cn.welrolix.alirecord.RecorderInitiator;

import jp.wasabeef.richeditor.RichEditor;

/** Create an event, run it (sign-ups, live), find and attend one (sign up, pay, watch). */
public class EventJobsTest extends TradeScreens {

    /**
     * Controllers of every live room opened in the current test. JUnit builds a new test instance
     * for each test, so the list starts empty every time.
     */
    private final List<ActivityController<?>> rooms = new ArrayList<>();

    /** Follows into a live room, which polls its chat every 3 s until it is destroyed. */
    private <T extends Activity> T room(Activity from, Class<T> cls) {
        // Takes the started intent off the queue, so a later call sees the next one. The intent
        // must name exactly cls.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume. Keeping the controller is what lets leaveRooms end
        // the room later.
        ActivityController<T> room = Robolectric.buildActivity(cls, intent).setup();
        rooms.add(room);
        // Runs what the room posted while starting, such as its first load, before the test looks
        // at it.
        shadowOf(Looper.getMainLooper()).idle();
        return room.get();
    }

    /** The rooms are left, so no poll of theirs reaches a later test's server with this test's token. */
    @After
    public void leaveRooms() {
        // Each room goes through pause, stop and destroy in the lifecycle's own order, the same
        // steps as leaving the screen.
        for (ActivityController<?> room : rooms) room.pause().stop().destroy();
    }

    private JsonArray myEvents() throws Exception {
        // Reads the signed-in user's events as the server holds them, to check what the screens
        // sent.
        return call(myToken, "/user/events").getAsJsonArray("events");
    }

    /**
     * Returns a UTC time that many minutes from now, ending in Z. For example, called at 12:00:00Z
     * with 10 it gives 12:10:00Z. A negative count gives a past time, as the ended-event test uses
     * with −180.
     */
    private static String inMinutes(long minutes) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.now().plusSeconds(minutes * 60));
    }

    /** An event as its organiser's app creates it, passed by the back office's review; its id. */
    private int event(String token, String subject, int type, int sign, int amount, long startInMinutes) throws Exception {
        // The end is set two hours after the start. sign and amount are sent as text, with the
        // amount in hundredths, so 500 shows as ￥5.00. The description is the subject in one
        // paragraph, which the edit test reads back.
        int vid = call(token, "/event/create", "type", "" + type, "subject", subject, "cover", server.url() + "/uploads/c.jpg",
                "notice_start_time", inMinutes(startInMinutes), "notice_end_time", inMinutes(startInMinutes + 120),
                "sign", "" + sign, "amount", "" + amount, "desc", "<p>" + subject + "</p>").getAsJsonObject("event").get("id").getAsInt();
        // State 1 with no reason approves the event. The refusal tests call this again with 2 and
        // a reason.
        server.reviewEvent(vid, 1, "");
        return vid;
    }

    private JsonObject storedEvent(int vid) throws Exception {
        return call(myToken, "/event", "vid", "" + vid).getAsJsonObject("event");
    }

    /** The bottom-bar button of the event screens with this text. */
    private static TextView bottom(Activity a, String text) {
        // Each child of the bar is cast to TextView. Matching is on the exact text, including any
        // price or countdown it carries.
        LinearLayout bar = a.findViewById(R.id.ll_bottom);
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView b = (TextView) bar.getChildAt(i);
            if (b.getText().toString().equals(text)) return b;
        }
        throw new AssertionError("no button " + text + " in the bottom bar");
    }

    /**
     * The same scan, but it does not fail. It suits waitFor conditions that must stay false until
     * the bar is built.
     */
    private static boolean hasBottom(Activity a, String text) {
        LinearLayout bar = a.findViewById(R.id.ll_bottom);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(text)) return true;
        }
        return false;
    }

    /** My events list, and the event the user taps in it. */
    private MyEventDetailActivity openMyEvent() throws Exception {
        MyCreatedEventActivity list = open(MyCreatedEventActivity.class);
        ListView rows = list.findViewById(R.id.xlv_my_created_event);
        // Data rows beyond the headers and footers show that the list has loaded from the server.
        waitFor("my events", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        // Clicks through the list's own item listener at the first data row's position, which
        // comes after the headers.
        rows.performItemClick(row(rows, 0), rows.getHeaderViewsCount(), 0);
        return next(list, MyEventDetailActivity.class);
    }

    /** The phone has a camera and a microphone (or not), as the live recorder finds at start-up. */
    private void recorder(boolean present) {
        // Both features are set before init, so the recorder finds them when it starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, present);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, present);
        // The cached instance is cleared so that init builds a new one against the features just
        // set.
        ReflectionHelpers.setStaticField(RecorderInitiator.class, "sInitiator", null);
        RecorderInitiator.init(app);
    }

    @Test
    public void createEvent_paidWithCoverAndDescription_isStoredAndListedForReview() throws Exception {
        signIn("13800000501");
        MyCreatedEventActivity list = open(MyCreatedEventActivity.class);
        click(list, R.id.actionbar_fl_rightest); // 活动申请
        // The intent is peeked rather than taken, so next() can still follow it. It is kept to
        // hand the form's result back to the list later.
        Intent formIntent = shadowOf(list).peekNextStartedActivityForResult().intent;
        SendEventActivity form = next(list, SendEventActivity.class);

        click(form, R.id.btn_submit);
        // An empty form is refused first, for its missing subject.
        assertEquals("活动主题不能为空", toast());

        ((EditText) form.findViewById(R.id.et_event_subject)).setText("春季苗木交流会");
        click(form, R.id.tv_event_start);
        // The picker is confirmed as soon as it opens, taking its default time. The end time is
        // set the same way.
        popup().findViewById(R.id.tv_pop_submit).performClick();
        click(form, R.id.tv_event_end);
        popup().findViewById(R.id.tv_pop_submit).performClick();

        // the cover from the gallery, uploaded at once
        click(form, R.id.ll_event_cover);
        popup().findViewById(R.id.tv_pickImage).performClick();
        // The gallery request is answered as the picker would answer it, with a photo path under
        // RESULT_SINGLE_PICTURE.
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("RESULT_SINGLE_PICTURE", photo("cover.jpg")));
        // The form's cover field is only set once the upload's answer is back. It is read by
        // reflection.
        waitFor("the cover upload", () -> ReflectionHelpers.getField(form, "cover") != null);

        // a paid sign-up of 20 yuan: the fee field shows once charging is on
        tap(form, R.id.iv_event_is_charge);
        // The fee field is shown only while charging is on.
        assertTrue(form.findViewById(R.id.et_event_amount).isShown());
        ((EditText) form.findViewById(R.id.et_event_amount)).setText("20");

        // the description in the rich-text editor (its page loaded), with a picture from the gallery
        click(form, R.id.ll_event_desc);
        // Kept so the editor's result can be handed to the form by hand. Robolectric does not pass
        // results between activities on its own.
        Intent descIntent = shadowOf(form).peekNextStartedActivityForResult().intent;
        EventDescActivity desc = next(form, EventDescActivity.class);
        RichEditor editor = desc.findViewById(R.id.eichEditor);
        // The editor's page never really loads here, so its finish is reported by hand before any
        // text is set.
        shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
        editor.setHtml("<p>三月十日，杭州萧山</p>");
        tap(desc, R.id.tv_addpic);
        popup().findViewById(R.id.tv_pickImage).performClick();
        Intent picture = shadowOf(desc).getNextStartedActivityForResult().intent;
        shadowOf(desc).receiveResult(picture, Activity.RESULT_OK, new Intent().putExtra("RESULT_SINGLE_PICTURE", photo("desc.jpg")));
        // The picture reaches the editor as a script. The wait lasts until that script names an
        // upload on the test server.
        waitFor("the picture", () -> String.valueOf(shadowOf(editor).getLastEvaluatedJavascript())
                .startsWith("javascript:RE.insertImage('" + server.url() + "/uploads/"));
        tap(desc, R.id.tv_finish);
        assertTrue(desc.isFinishing());
        // The form receives exactly the result code and intent that the editor screen set.
        shadowOf(form).receiveResult(descIntent, shadowOf(desc).getResultCode(), shadowOf(desc).getResultIntent());
        click(form, R.id.ll_event_desc); // reopened, the editor holds the description
        RichEditor again = next(form, EventDescActivity.class).findViewById(R.id.eichEditor);
        shadowOf(again).getWebViewClient().onPageFinished(again, "file:///android_asset/editor.html");
        assertEquals("<p>三月十日，杭州萧山</p>", again.getHtml());

        click(form, R.id.btn_submit);
        waitFor("the event", form::isFinishing);
        assertEquals("发布成功", toast());
        JsonObject stored = myEvents().get(0).getAsJsonObject();
        assertEquals("春季苗木交流会", stored.get("subject").getAsString());
        assertEquals("<p>三月十日，杭州萧山</p>", stored.get("description").getAsString());
        // Sign value 3 is what a paid sign-up is stored with. The paid attend test creates its
        // event with 3 as well.
        assertEquals(3, stored.get("sign").getAsInt());
        // The 20 typed in is stored as 2000, because amounts are kept in hundredths.
        assertEquals(2000, stored.get("amount").getAsInt());
        assertTrue(stored.get("cover").getAsString().contains("/uploads/"));

        // back on my events, the list is loaded again and shows it waiting for review
        shadowOf(list).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ListView rows = list.findViewById(R.id.xlv_my_created_event);
        waitFor("my events", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        assertEquals("春季苗木交流会", rowText(rows, 0, R.id.item_live_title));
        assertEquals("等待审核", rowText(rows, 0, R.id.item_tv_content_describe));
    }

    @Test
    public void editEvent_refusedByTheReview_showsWhyAndIsSentAgain() throws Exception {
        signIn("13800000506");
        // Creates a free event of type 100 with no sign-up, three days ahead: 3 × 24 × 60 = 4320
        // minutes.
        int vid = event(myToken, "秋季苗木展", 100, 0, 0, 3 * 24 * 60);
        // This second decision, state 2 with a reason, overrides the approval that event() gave.
        server.reviewEvent(vid, 2, "封面不清晰");
        MyCreatedEventActivity list = open(MyCreatedEventActivity.class);
        ListView rows = list.findViewById(R.id.xlv_my_created_event);
        waitFor("my events", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        assertEquals("审核失败", rowText(rows, 0, R.id.item_tv_content_describe));
        touch(row(rows, 0)); // the refused event's row opens its form
        // Peeked, so next() can still take it. It is kept to return the form's result to the list.
        Intent formIntent = shadowOf(list).peekNextStartedActivityForResult().intent;
        SendEventActivity form = next(list, SendEventActivity.class);
        // The form loads the event and shows the refusal reason in its own section.
        waitFor("the event", () -> "封面不清晰".equals(text(form, R.id.tv_review)));
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_review).getVisibility());
        assertEquals("秋季苗木展", text(form, R.id.et_event_subject));
        click(form, R.id.ll_event_desc); // the description editor holds the event's text
        RichEditor editor = next(form, EventDescActivity.class).findViewById(R.id.eichEditor);
        shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
        // The description loaded from the server is the subject paragraph that event() sent.
        assertEquals("<p>秋季苗木展</p>", editor.getHtml());

        ((EditText) form.findViewById(R.id.et_event_subject)).setText("秋季苗木展销会");
        click(form, R.id.btn_submit);
        waitFor("the update", form::isFinishing);
        assertEquals("发布成功", toast());
        JsonObject stored = storedEvent(vid);
        assertEquals("秋季苗木展销会", stored.get("subject").getAsString());
        assertEquals("<p>秋季苗木展</p>", stored.get("description").getAsString()); // the description is kept
        // The resent event is counted as version 2.
        assertEquals(2, stored.get("version").getAsInt());
        assertEquals(0, stored.get("state").getAsInt()); // back in review

        // back on my events, the list is loaded again and shows the new subject
        shadowOf(list).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // The list must reload after the result arrives. Waiting on the new subject, not just on
        // the row count, proves that it did.
        waitFor("my events", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount()
                && "秋季苗木展销会".equals(rowText(rows, 0, R.id.item_live_title)));
    }

    @Test
    public void myEvents_aRefusedEventIsSwipedOpenAndDeleted() throws Exception {
        signIn("13800000513");
        // Two refused events, so one row is left after the delete.
        server.reviewEvent(event(myToken, "冬季苗木展", 100, 0, 0, 3 * 24 * 60), 2, "封面不清晰");
        server.reviewEvent(event(myToken, "夏季苗木展", 100, 0, 0, 3 * 24 * 60), 2, "封面不清晰");
        MyCreatedEventActivity list = open(MyCreatedEventActivity.class);
        ListView rows = list.findViewById(R.id.xlv_my_created_event);
        // Waits for exactly two data rows.
        waitFor("my events", () -> rows.getAdapter().getCount() == rows.getHeaderViewsCount() + rows.getFooterViewsCount() + 2);
        // The swipe uncovers the delete button without counting as a tap on the row.
        swipeOpen(row(rows, 0));
        assertNull(shadowOf(list).peekNextStartedActivityForResult()); // the swipe opens no form
        touch(row(rows, 0).findViewById(R.id.item_tv_delete));
        waitFor("the delete", () -> "删除活动成功".equals(toast()));
        // One data row is left on screen and one event is left on the server.
        assertEquals(rows.getHeaderViewsCount() + rows.getFooterViewsCount() + 1, rows.getAdapter().getCount());
        assertEquals(1, myEvents().size());
        assertFalse(((LovelyScroller) row(rows, 0).findViewById(R.id.item_dsd_scroller)).isOpened()); // the row left is not drawn open
    }

    @Test
    public void sendEvent_theTimesAndTheCoverAreRequired_nothingIsSent() throws Exception {
        signIn("13800000507");
        SendEventActivity form = open(SendEventActivity.class);
        ((EditText) form.findViewById(R.id.et_event_subject)).setText("苗木交流会");
        click(form, R.id.btn_submit);
        // With the subject filled in, the checks follow the form's order: start, end, cover. Each
        // one is met in turn to reach the next.
        assertEquals("活动开始时间不能为空", toast());
        click(form, R.id.tv_event_start);
        popup().findViewById(R.id.tv_pop_submit).performClick();
        click(form, R.id.btn_submit);
        assertEquals("活动结束时间不能为空", toast());
        click(form, R.id.tv_event_end);
        popup().findViewById(R.id.tv_pop_submit).performClick();
        click(form, R.id.btn_submit);
        assertEquals("封面不能为空", toast());
        // The form stays open after every refusal.
        assertTrue(!form.isFinishing());
        // No event reached the server.
        assertEquals(0, myEvents().size());
    }

    @Test
    public void runMyEvent_approveASignUp() throws Exception {
        signIn("13800000502");
        // A free event with sign value 2, two days ahead. Another account signs up directly on the
        // server, so there is one sign-up to approve.
        int vid = event(myToken, "红枫品鉴会", 100, 2, 0, 2 * 24 * 60);
        call(token("13800000602"), "/event/sign", "vid", "" + vid);

        MyEventDetailActivity detail = openMyEvent();
        waitFor("the event", () -> "红枫品鉴会".equals(text(detail, R.id.tv_event_subject)));
        assertEquals("报名中", text(detail, R.id.tv_event_state));
        bottom(detail, "报名成员").performClick();
        SignedOrPaidUsersActivity users = next(detail, SignedOrPaidUsersActivity.class);
        ListView rows = users.findViewById(R.id.xlv_users);
        waitFor("the sign-ups", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        // The approve button shows on a sign-up that is still waiting.
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.item_tv_pass_though).getVisibility());
        row(rows, 0).findViewById(R.id.item_tv_pass_though).performClick();
        waitFor("the review", () -> "通过成功".equals(toast()));
        assertEquals("报名成功", rowText(rows, 0, R.id.item_tv_state));
        JsonObject sign = call(myToken, "/event/sign/users", "vid", "" + vid).getAsJsonArray("event_sign_users").get(0).getAsJsonObject();
        // State 1 is how the server stores an approved sign-up, and the sign-up must belong to the
        // other account.
        assertEquals(1, sign.get("state").getAsInt());
        assertEquals("13800000602", sign.getAsJsonObject("user").get("telephone").getAsString());
    }

    @Test
    public void runMyEvent_goLiveWithTheEventsStream_andASecondUserWatchesIt() throws Exception {
        signIn("13800000503");
        recorder(true);
        // A type 200 event starting in 10 minutes offers the go-live button once the screen has
        // loaded.
        int vid = event(myToken, "苗圃直播", 200, 0, 0, 10);
        MyEventDetailActivity detail = openMyEvent();
        waitFor("the event", () -> hasBottom(detail, "立即直播"));
        tap(bottom(detail, "立即直播"));
        LiveCameraActivity live = room(detail, LiveCameraActivity.class);
        // The push address is read from the server after the room has opened, and the camera
        // screen must show exactly that address.
        String stream = storedEvent(vid).get("live_push_url").getAsString();
        assertEquals("直播中 " + stream, text(live, R.id.tv_camera_state));

        // the stream reaches the live service: the stand-in hears of it as the room loads its chat
        waitFor("the live service", () -> server.records("event").get(0).get("live_state").getAsInt() == 1);
        tap(live, R.id.riv_event_chat); // the organiser opens the chat panel
        assertTrue(onScreen(live.findViewById(R.id.et_message)));
        tap(live, R.id.riv_event_close);
        // Back on the detail screen, it reloads and now offers to end the live.
        backTo(detail);
        waitFor("the live state", () -> hasBottom(detail, "结束直播"));
        assertEquals("直播中", text(detail, R.id.tv_event_state));

        // Signs in as a second user. The organiser's room stays in rooms and is ended after the
        // test.
        signIn("13800000613");
        EventDetailActivity viewer = openEventLink(vid);
        waitFor("the live event", () -> hasBottom(viewer, "观看直播"));
        tap(bottom(viewer, "观看直播"));
        // The room is started only after an answer from the server, so the intent is awaited
        // before room() takes it.
        waitFor("the live room", () -> shadowOf(viewer).peekNextStartedActivity() != null);
        EventPlayActivity play = room(viewer, EventPlayActivity.class);
        assertEquals("正在播放 " + storedEvent(vid).get("live_url").getAsString(), text(play, R.id.tv_player_state));
    }

    @Test
    public void runMyEvent_muteAViewerFromTheLiveRoomChat() throws Exception {
        signIn("13800000511");
        recorder(true);
        int vid = event(myToken, "银杏基地直播", 200, 0, 0, 10);
        // The viewer joins and sends a message directly on the server, so the room's first chat
        // load shows one line.
        String viewer = token("13800000611");
        call(viewer, "/event/join", "vid", "" + vid);
        call(viewer, "/event/message/create", "vid", "" + vid, "msg", "能看看根系吗");

        MyEventDetailActivity detail = openMyEvent();
        waitFor("the event", () -> hasBottom(detail, "立即直播"));
        bottom(detail, "立即直播").performClick();
        LiveCameraActivity live = room(detail, LiveCameraActivity.class);
        ListView messages = live.findViewById(R.id.lv_event_message);
        waitFor("the chat", () -> messages.getAdapter().getCount() == 1);
        TextView line = messages.getAdapter().getView(0, null, messages).findViewById(R.id.item_event_message);
        // A chat line reads name, colon, message, so only the ending is checked.
        assertTrue(line.getText().toString().endsWith(":能看看根系吗"));

        // the viewer's name in the chat opens their card, where the organiser mutes them
        ((Spanned) line.getText()).getSpans(0, line.length(), ClickableSpan.class)[0].onClick(line);
        // Clicking the name span opens the viewer's card as a popup.
        View card = popup();
        TextView mute = card.findViewById(R.id.tv_pop_forbidden);
        Object cardWindow = shadowOf(mute).getOnClickListener(); // the card's 禁言 reads its word before the viewer's record is loaded
        // The card's listener object holds eventJoinUser. Waiting for it ensures the viewer's
        // record is loaded before mute is pressed.
        waitFor("the viewer's card", () -> ReflectionHelpers.getField(cardWindow, "eventJoinUser") != null);
        assertEquals("禁言", mute.getText().toString());
        mute.performClick();
        // After the mute, the same button switches to the undo wording.
        waitFor("the mute", () -> "解除禁言".equals(mute.getText().toString()));
        assertEquals("禁言成功", toast());
        String viewerId = call(viewer, "/user").getAsJsonObject("user").get("userid").getAsString();
        // Join state 2 is how the server stores a muted viewer.
        assertEquals(2, call(myToken, "/event/join/users", "vid", "" + vid, "userid", viewerId)
                .getAsJsonObject("event_join_user").get("state").getAsInt());
    }

    @Test
    public void runMyEvent_cancelIt() throws Exception {
        signIn("13800000508");
        // A free event with sign value 2, two days ahead, offers the cancel button.
        int vid = event(myToken, "月季品种发布会", 100, 2, 0, 2 * 24 * 60);
        MyEventDetailActivity detail = openMyEvent();
        waitFor("the event", () -> hasBottom(detail, "取消活动"));
        bottom(detail, "取消活动").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both the dialog title and the toast use the live wording, even for this type 100 event.
        assertEquals("取消直播", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the cancel", () -> "取消直播成功".equals(toast()));
        // State 6 is the stored cancelled state.
        assertEquals(6, storedEvent(vid).get("state").getAsInt());
    }

    @Test
    public void runMyEvent_withoutCameraOrMicrophone_cannotGoLive() throws Exception {
        signIn("13800000509");
        recorder(false);
        event(myToken, "苗圃直播", 200, 0, 0, 10);
        MyEventDetailActivity detail = openMyEvent();
        waitFor("the event", () -> hasBottom(detail, "立即直播"));
        bottom(detail, "立即直播").performClick();
        assertEquals("您的手机暂不支持直播", toast());
        // The failed start opened no screen.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void runMyEvent_aCancelLeftUndone_thenEndingTheLiveEndsIt() throws Exception {
        signIn("13800000510");
        int vid = event(myToken, "海棠基地直播", 200, 0, 0, 40);
        MyEventDetailActivity detail = openMyEvent();
        waitFor("the event", () -> hasBottom(detail, "取消活动"));
        bottom(detail, "取消活动").performClick();
        // The negative button leaves the event as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // later the same screen shows the event live (start moved closer, the stream reported)
        call(myToken, "/event/update", "vid", "" + vid, "notice_start_time", inMinutes(10));
        call(myToken, "/event/live", "vid", "" + vid, "live_state", "1");
        backTo(detail);
        // After backTo, the screen reloads and sees the live state reported on the server.
        waitFor("the live state", () -> hasBottom(detail, "结束直播"));
        bottom(detail, "结束直播").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("结束直播", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the end", () -> "结束直播成功".equals(toast()));
        JsonObject stored = storedEvent(vid);
        // live_state 3 is how the server stores an ended live.
        assertEquals(3, stored.get("live_state").getAsInt());
        assertEquals(1, stored.get("state").getAsInt()); // not cancelled
    }

    /** The event page a shared link (weltario://event?vid=) opens. */
    private EventDetailActivity openEventLink(int vid) {
        // The link is set as the intent's data, as opening a shared link would set it.
        return open(EventDetailActivity.class, new Intent(app, EventDetailActivity.class).setData(Uri.parse("weltario://event?vid=" + vid)));
    }

    @Test
    public void attend_signUpForAPaidLiveEventAndPay_thenItIsAmongMyEvents() throws Exception {
        String organiser = token("13800000604");
        // A paid event by another account: type 200, sign 3, 500 hundredths = ￥5.00, starting in
        // ten minutes.
        int vid = event(organiser, "嫁接技术直播课", 200, 3, 500, 10);
        signIn("13800000504");
        EventDetailActivity detail = openEventLink(vid);
        // The button text carries the fee: 500 / 100 = 5.00.
        waitFor("the event", () -> hasBottom(detail, "立即报名 ￥5.00"));
        assertEquals("嫁接技术直播课", text(detail, R.id.tv_event_subject));
        assertEquals("报名中", text(detail, R.id.tv_event_state));

        bottom(detail, "立即报名 ￥5.00").performClick();
        // The pay screen is started only after the sign-up has been created on the server.
        waitFor("the pay screen", () -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent payIntent = shadowOf(detail).peekNextStartedActivityForResult().intent;
        PayForActivity pay = next(detail, PayForActivity.class);
        assertEquals("5.00", text(pay, R.id.tv_pay_price_all));
        JsonObject sign = call(myToken, "/user/event/signs").getAsJsonArray("event_signs").get(0).getAsJsonObject();
        // The pay number handed to the pay screen is the sign-up's sid.
        assertEquals(sign.get("sid").getAsString(), pay.getIntent().getStringExtra("STRING_PAY_NO"));
        assertEquals(0, sign.get("state").getAsInt()); // waits for its payment

        // the order is paid (the test's own call, as the gateway's notice would), WeChat reports back
        click(pay, R.id.ll_pay_way_3);
        click(pay, R.id.btn_pay_now);
        waitFor("the order", () -> "您没有安装微信".equals(toast()));
        server.markPaid(ReflectionHelpers.getField(pay, "outTradeNo"));
        // errCode 0 is the WeChat SDK's success code. It is handed to the entry screen the way
        // WeChat's callback would hand it.
        PayResp ok = new PayResp();
        ok.errCode = 0;
        open(WXPayEntryActivity.class).onResp(ok);
        waitFor("the paid answer", pay::isFinishing);
        shadowOf(detail).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // With about ten minutes to the start, the countdown shows 0 days 0 hours.
        waitFor("the paid sign-up", () -> hasBottom(detail, "报名成功，活动将于0天0小时后开始"));
        // State 3 is a paid sign-up.
        assertEquals(3, call(myToken, "/user/event/signs").getAsJsonArray("event_signs").get(0).getAsJsonObject().get("state").getAsInt());

        MyJoinedEventActivity mine = open(MyJoinedEventActivity.class);
        ListView rows = mine.findViewById(R.id.xlv_joined_event);
        waitFor("my events", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        assertEquals("嫁接技术直播课", rowText(rows, 0, R.id.item_live_title));
    }

    @Test
    public void anOwnEventNotYetStartedIsDeletedFromTheListItShowsIn() throws Exception {
        signIn("13800000514");
        // The user signs up for their own event, an hour ahead, so it also shows in their joined
        // list.
        int vid = event(myToken, "春季苗木展", 100, 1, 0, 60);
        call(myToken, "/event/sign", "vid", "" + vid);
        MyJoinedEventActivity mine = open(MyJoinedEventActivity.class);
        ListView rows = mine.findViewById(R.id.xlv_joined_event);
        waitFor("my events", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        row(rows, 0).findViewById(R.id.item_tv_delete).performClick();
        waitFor("the delete", () -> "删除活动成功".equals(toast()));
        // No data rows are left after the delete.
        assertEquals(rows.getHeaderViewsCount() + rows.getFooterViewsCount(), rows.getAdapter().getCount());

        // A second event is tagged on the server, so the tag list holds only that one.
        call(myToken, "/event/update", "vid", "" + event(myToken, "秋季苗木展", 100, 0, 0, 60), "tag", "苗交会");
        EventLiveTagActivity list = open(EventLiveTagActivity.class,
                new Intent(app, EventLiveTagActivity.class).setData(Uri.parse("weltario://events?eventtag=苗交会")));
        ListView tagged = list.findViewById(R.id.xlv_event_lives);
        waitFor("the tag's events", () -> tagged.getAdapter().getCount() > tagged.getHeaderViewsCount() + tagged.getFooterViewsCount());
        row(tagged, 0).findViewById(R.id.item_tv_delete).performClick();
        // Deleted from the tag list as well, it leaves no data rows.
        waitFor("the delete", () -> tagged.getAdapter().getCount() == tagged.getHeaderViewsCount() + tagged.getFooterViewsCount());
    }

    @Test
    public void find_theEventsOfATagFromItsLink_andOpenOne() throws Exception {
        String organiser = token("13800000606");
        int vid = event(organiser, "苗交会开幕直播", 200, 0, 0, 60);
        call(organiser, "/event/update", "vid", "" + vid, "tag", "苗交会"); // as the back office tags it
        // This event is untagged, so the tag list must leave it out.
        event(organiser, "樱花品种讲座", 100, 0, 0, 60);
        signIn("13800000507");
        EventLiveTagActivity list = open(EventLiveTagActivity.class,
                new Intent(app, EventLiveTagActivity.class).setData(Uri.parse("weltario://events?eventtag=苗交会")));
        ListView rows = list.findViewById(R.id.xlv_event_lives);
        waitFor("the tag's events", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        // Exactly one data row must show.
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        assertEquals("苗交会开幕直播", rowText(rows, 0, R.id.item_live_title));
        rows.performItemClick(row(rows, 0), rows.getHeaderViewsCount(), 0);
        EventDetailActivity detail = next(list, EventDetailActivity.class);
        // The start was 60 minutes ahead when created. Time has passed since then, so less than an
        // hour remains and the whole hours show as 0.
        waitFor("the event", () -> hasBottom(detail, "活动将于0天0小时后开始"));
        assertEquals("苗交会开幕直播", text(detail, R.id.tv_event_subject));
    }

    @Test
    public void attend_anEndedVideoEvent_playItAndReadItsReview() throws Exception {
        String organiser = token("13800000607");
        // A type 300 event that started three hours ago. Another account posts a message, and the
        // organiser marks the live ended with 3.
        int vid = event(organiser, "紫薇修剪示范", 300, 0, 0, -180);
        call(token("13800000608"), "/event/message/create", "vid", "" + vid, "msg", "修剪时间选在冬季");
        call(organiser, "/event/live", "vid", "" + vid, "live_state", "3");
        signIn("13800000512");
        EventDetailActivity detail = openEventLink(vid);
        waitFor("the event", () -> hasBottom(detail, "活动回顾"));

        // The video play screen opens without the live controls.
        bottom(detail, "视频播放").performClick();
        EventPlayActivity play = next(detail, EventPlayActivity.class);
        assertEquals("正在播放 " + storedEvent(vid).get("live_url").getAsString(), text(play, R.id.tv_player_state));
        assertEquals(View.GONE, play.findViewById(R.id.rl_live_operator).getVisibility());

        bottom(detail, "活动回顾").performClick();
        EventReturnActivity review = next(detail, EventReturnActivity.class);
        RecyclerView messages = review.findViewById(R.id.rv_session_list);
        // Waits until the recap list has laid out at least one message.
        waitFor("the messages", () -> messages.getChildCount() > 0);
        assertEquals("修剪时间选在冬季", ((TextView) messages.getChildAt(0).findViewById(R.id.item_xtv_message)).getText().toString());
    }

    @Test
    public void attend_watchALiveEvent_chatAndSeeTheMembers() throws Exception {
        String organiser = token("13800000605");
        int vid = event(organiser, "红叶石楠基地直播", 200, 0, 0, 10);
        // Reported before the viewer opens the page, so the detail screen offers to watch live.
        call(organiser, "/event/live", "vid", "" + vid, "live_state", "1"); // the live service reports the stream
        signIn("13800000505");
        EventDetailActivity detail = openEventLink(vid);
        waitFor("the event", () -> hasBottom(detail, "观看直播"));
        assertEquals("直播中", text(detail, R.id.tv_event_state));
        tap(bottom(detail, "观看直播"));
        waitFor("the live room", () -> shadowOf(detail).peekNextStartedActivity() != null);
        EventPlayActivity play = room(detail, EventPlayActivity.class);
        assertEquals("正在播放 " + storedEvent(vid).get("live_url").getAsString(), text(play, R.id.tv_player_state));

        tap(play, R.id.riv_event_chat);
        assertTrue(onScreen(play.findViewById(R.id.et_message)));
        ((EditText) play.findViewById(R.id.et_message)).setText("这批苗什么价？");
        click(play, R.id.tv_send);
        // The input clears once the message has been sent.
        waitFor("the message", () -> ((EditText) play.findViewById(R.id.et_message)).getText().length() == 0);
        JsonObject msg = call(myToken, "/event/messages", "vid", "" + vid).getAsJsonArray("event_msgs").get(0).getAsJsonObject();
        assertEquals("这批苗什么价？", msg.get("msg").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the room polls every 3 s
        ListView messages = play.findViewById(R.id.lv_event_message);
        // After the poll, the chat shows the one message.
        waitFor("the chat", () -> messages.getAdapter().getCount() == 1);
        assertTrue(((TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.item_event_message))
                .getText().toString().endsWith(":这批苗什么价？"));
        // The count shows one participant, the viewer who joined the room.
        waitFor("the count", () -> "1 参与".equals(text(play, R.id.tv_event_count)));

        click(play, R.id.tv_event_count);
        EventMembersActivity members = next(play, EventMembersActivity.class);
        ListView rows = members.findViewById(R.id.xlv_watch_me_list);
        waitFor("the members", () -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        // The single member must be the signed-in viewer, matched by nickname.
        assertEquals(call(myToken, "/user").getAsJsonObject("user").get("nickname").getAsString(), rowText(rows, 0, R.id.item_tv_title));
    }
}
