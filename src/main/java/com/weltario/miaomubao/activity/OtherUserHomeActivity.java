/*
 * Shows a user's profile page: header, follow state, certification, up to three supplies, three
 * album photos, the newest post and a static map of the user's nurseries. initBasic works out the
 * user id from the intent or a deep-link query, binds the views and sets up the map. initListener
 * then calls loadHomeData, whose callback fills the shared arrays and the nursery list and runs
 * refreshViews, which repaints every section from those fields. Follow, praise and remark changes
 * edit the same user and post objects in place and repaint only the affected section. When the
 * viewed user is the signed-in user, tapping the cover opens a picker whose image is uploaded and
 * then saved as the profile cover.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.MyScrollView;
import com.weltario.components.grid.DuGrid;
import com.weltario.components.grid.ImageGridAdapter;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.api.ImageOptions;
import com.weltario.miaomubao.beans.Album;
import com.weltario.miaomubao.models.BlackList;
import com.weltario.miaomubao.beans.Discover;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Nursery;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.PhoneUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class OtherUserHomeActivity extends BaseActivity implements TitleClickListener{

    /**
     * Padding in pixels around the nursery bounds when the map camera is fitted. initBasic
     * replaces the default with a dimension resource before any markers are placed.
     */
    private int mapPadding = 180;
    // ----- title bar
    private DuTitleNormal titleBar;
    // ----- data
    private XUser currentUser = new XUser();
    /**
     * Id of the user being viewed. It is compared with currentUser's id to decide between own-page
     * and other-user behaviour, and it is the key sent to every home, follow and supply request.
     */
    private String userId;
    /**
     * Either passed in through the intent or built from the first home response. After that it is
     * updated in place, so every screen it was handed to still holds the same instance.
     */
    private XUser user;
    /**
     * Rebuilt on every load; only its display address is shown.
     */
    private XUserInfo userDetail;
    /**
     * One slot per supply row in the layout. loadHomeData overwrites only as many slots as the
     * response carries, so slots beyond that count keep whatever they held before.
     */
    private final Supply[] supplies = new Supply[3];
    /**
     * Cleared and refilled on every load with no size limit; each entry becomes a map marker.
     */
    private final ArrayList<Nursery> nurseries = new ArrayList<>();
    /**
     * One slot per album thumbnail. Filled the same way as supplies, overwriting only as many
     * slots as the response carries.
     */
    private final Album[] albums = new Album[3];
    /**
     * A single slot: only the first post in the response is kept and shown.
     */
    private final Discover[] discovers = new Discover[1];
    // ----- used views
    private SwipeRefreshLayout refreshLayout;
    private MyScrollView scrollView;
    private ImageView backgroundImage;
    private RoundedImageView avatarImage;
    /**
     * Shown when either the personal or the enterprise certification flag is set. Otherwise it is
     * made invisible, which keeps its space in the layout.
     */
    private ImageView cerStateImage;
    private TextView nicknameView;
    private TextView followCountView;
    private TextView fansCountView;

    /**
     * When both certification flags are set, this ends up with the enterprise text, because that
     * assignment runs second in showUserInfo.
     */
    private TextView cerInfoView;
    private LinearLayout supplyLayout0;
    private ImageView supplyImage0;
    private TextView supplyName0;
    private TextView supplyPrice0;
    private TextView supplyUnit0;
    private LinearLayout supplyLayout1;
    private ImageView supplyImage1;
    private TextView supplyName1;
    private TextView supplyPrice1;
    private TextView supplyUnit1;
    private LinearLayout supplyLayout2;
    private ImageView supplyImage2;
    private TextView supplyName2;
    private TextView supplyPrice2;
    private TextView supplyUnit2;
    /**
     * Opens the searchable supply list, filtered to this user's id.
     */
    private TextView allSuppliesView;

    /**
     * The message and call actions do nothing when the viewed user is the signed-in user.
     */
    private TextView sendMessageView;
    private TextView callPhoneView;

    private TextView enterpriseNameView;
    private TextView phoneNoView;
    private TextView addressView;
    private TextView nameView;
    private TextView cerNameView;
    private TextView cerEnterpriseView;
    private RoundedImageView albumImage0;
    private RoundedImageView albumImage1;
    private RoundedImageView albumImage2;
    private TextView allPhotosView;

    private TextView allDiscoveriesView;
    private LinearLayout discoverLayout;
    private ImageView goUpView;
    // --- map
    private MapView mapView;
    /**
     * Taken from mapView after mapView.onCreate. All gestures are turned off, so the map only
     * displays markers and reports marker taps.
     */
    private AMap aMap;
    /**
     * Built once from a drawable and shared by every nursery marker.
     */
    private BitmapDescriptor nurseryMarkerIcon;
    /**
     * Markers keyed by the nursery's lat/lng string, kept across refreshes. A nursery whose
     * coordinate string already has a marker gets no new one, and two nurseries with the same
     * string share one marker.
     */
    private Map<String, Marker> markerMap = new HashMap<>();

    // --- grid
    private RoundedImageView itemAvatarView;
    private TextView itemNameView;
    private TextView itemTimeView;
    private TextView itemContentView;
    private TextView itemLocationView;
    /**
     * Grid of the newest post's images. Its column count is set from the number of images.
     */
    private DuGrid imageGrid;
    /**
     * Wraps the imageUrls list instance itself, so refilling that list and calling
     * notifyDataSetChanged is how the grid is updated. Assigning a new list to the field would
     * leave the adapter on the old one.
     */
    private ImageGridAdapter imageGridAdapter;
    private List<String> imageUrls = new ArrayList<>();
    private LinearLayout praiseLayout;
    private LinearLayout commentLayout;
    private ImageView praiseImageView;
    private TextView praiseTextView;
    private TextView commentTextView;
    // --- follow view
    private LinearLayout followLayout;
    private ImageView followIcon;
    private TextView followText;
    /**
     * Mirrors the user's follow_state and decides whether tapping the follow button follows or
     * unfollows. showUserInfo recomputes it from user, so user.follow_state is the value that
     * lasts.
     */
    private boolean isFollowed = false;
    // --- 上传图片
    private PopupWindow imagePickPopup;
    /**
     * File path handed to the camera intent. onActivityResult reads the photo back from here for
     * any OK result not sent by the gallery picker.
     */
    private String cameraImagePath;
    // --- permissions
    protected String[] cameraPermissions = {"android.permission.CAMERA"};
    /**
     * Asked for with request code 2 when dialing; the result arrives in
     * onRequestPermissionsResult.
     */
    protected String[] callPermissions = {"android.permission.CALL_PHONE"};
    // ----- used functions
    private Marker addNurseryMarker(Nursery nursery) {
        MarkerOptions options = new MarkerOptions();
        // The bottom-centre anchor (0.5, 1) puts the tip of the pin icon on the nursery's
        // coordinate, not the icon's centre. Markers cannot be dragged.
        options.anchor(0.5f, 1f)
                .position(new LatLng(nursery.getLatitude(), nursery.getLongitude()))
                .title(nursery.getName())
                .draggable(false);
        options.icon(nurseryMarkerIcon);
        Marker marker = aMap.addMarker(options);
        // The nursery is attached to its marker so the marker click listener can pass it on to the
        // map screen.
        marker.setObject(nursery);
        // Recording the marker under the coordinate string is what stops showNurseryMarkers from
        // adding it again on the next refresh.
        markerMap.put(nursery.getLatLngString(), marker);
        return marker;
    }

    /**
     * Posts a follow request for userId. Only a response whose message is OK changes state; any
     * other reply and any failure are ignored without feedback.
     */
    private void followUser() {
        HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(userId);
        String url = ApiRequestParams.apiUrl("/discover/followed/create");
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // Stop when the base class's activity reference is gone, because the reply can
                // arrive after the screen has been torn down.
                if (activity == null) { return; }
                JSONObject object = JsonUtils.parseObject(content);
                if (object == null) { return; }
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.showToast(activity, "关注成功");
                    isFollowed = true;
                    // showUserInfo rebuilds isFollowed from user.getFollow_state. Without this
                    // update the button would flip back to its old state on the repaint below.
                    if (user != null){ user.setFollow_state(1); }
                    // Broadcasts on the EventBus default bus so that any subscriber to
                    // GROUP_USER_LIST can reload its user list after the follow change.
                    EventMessage eventMessage = new EventMessage<String>("GROUP_USER_LIST");
                    EventBus.getDefault().post(eventMessage);
                    showUserInfo();
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {}
        });
    }

    /**
     * Sends a full profile update for the signed-in user: nickname, signature and avatar are
     * resent unchanged, with the new cover url. On an OK reply the cover is saved to currentUser
     * and persisted asynchronously to shared preferences.
     */
    private void updateCover(final String url) {
        String signature = currentUser.getSignature();
        // A null signature is sent as an empty string so the parameter is always present.
        if (signature == null) { signature = ""; }
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        params.put("nickname", currentUser.getNickname());
        params.put("signature", signature);
        params.put("avatar", currentUser.getAvatar());
        params.put("cover", url);
        presenter.post(activity, ApiRequestParams.apiUrl("/user/update"), params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {
                ToastUtils.showToast(activity, "修改头像失败！请稍后再试");
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) { return; }
                JSONObject object = JsonUtils.parseObject(content);
                if (object == null) { return; }
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.showToast(activity, "修改成功！");
                    // The local copy changes only after the server accepts it, so a rejected
                    // update leaves the stored profile as it was.
                    currentUser.setCover(url);
                    SharedPrefsUtil.saveObjectAsync(activity, currentUser);
                }
            }
        });
    }

    // ----------  Activity  ----------
    private void openCamera(@NonNull String... permissions){
        // Builds the list of camera permissions still needed. If any are listed, the request goes
        // out with code 0 and the camera is opened later from onRequestPermissionsResult.
        // Otherwise the camera opens now with request code 17.
        List<String> mDeniedPermissions = getDeniedPermissions7(permissions);
        if (mDeniedPermissions != null && mDeniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, mDeniedPermissions.toArray(new String[mDeniedPermissions.size()]), 0);
        } else {
            // Request code 17 is not tested by name in onActivityResult: any OK result that is
            // neither 312 nor 7101 is read from cameraImagePath.
            startActivityForResult(ToastUtils.getCameraIntent(cameraImagePath), 17);
        }
    }

    /**
     * Same flow as openCamera but for the phone permission. It uses request code 2, and once
     * granted it dials the viewed user's telephone number.
     */
    private void dialPhone(@NonNull String... permissions){
        List<String> mDeniedPermissions = getDeniedPermissions7(permissions);
        if (mDeniedPermissions != null && mDeniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, mDeniedPermissions.toArray(new String[mDeniedPermissions.size()]), 2);
        } else {
            PhoneUtils.call(activity, user.getTelephone());
        }
    }

    /**
     * Mirror of followUser for the delete endpoint. On an OK reply it clears isFollowed, sets
     * follow_state to 0, posts the same list event and repaints.
     */
    private void unfollowUser() {
        HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(userId);
        String url = ApiRequestParams.apiUrl("/discover/followed/delete");
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) { return; }
                JSONObject object = JsonUtils.parseObject(content);
                if (object == null) { return; }
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.showToast(activity, "关注成功");
                    isFollowed = false;
                    if (user != null){ user.setFollow_state(0); }
                    EventMessage eventMessage = new EventMessage<String>("GROUP_USER_LIST");
                    EventBus.getDefault().post(eventMessage);
                    showUserInfo();
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {}
        });
    }

    /**
     * Removes this user's like from the post. The local count goes down only when praise_state is
     * still 1, so a second OK reply does not count twice. Example: state 1 with count 5 becomes
     * state 0 with count 4. A non-OK reply shows an error toast; a transport failure is ignored.
     */
    private void cancelPraise(final Discover discover){
        HttpRequest.RequestParams params = ApiRequestParams.idIfNonNegativeParams(discover.getId());
        presenter.post(activity, ApiRequestParams.apiUrl("/discover/praise/delete"), params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject object = JsonUtils.parseObject(content);
                if (activity == null) { return; }
                if (object == null) { return; }
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.showToast(activity, "成功取消点赞");
                    if (discover.getPraise_state() == 1){
                        discover.setPraise_state(0);
                        discover.setPraise_count(discover.getPraise_count() - 1);
                        showDiscover();
                    }
                } else {
                    ToastUtils.showToast(activity, "取消点赞失败，请稍后再试");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {}
        });
    }

    /**
     * Returns the permissions to ask for. A permission is listed when it is not granted, or when
     * the system says a rationale should be shown. The result is never null; an empty list means
     * the action can go ahead.
     */
    private List<String> getDeniedPermissions7(@NonNull String[] permissions){
        List<String> mPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                mPermissionList.add(permission);
            }
        }
        return mPermissionList;
    }

    /**
     * Fetches the whole home payload for userId. Without an id it only stops the pull-to-refresh
     * spinner, so the page keeps its current content.
     */
    private void loadHomeData() {
        if (TextUtils.isEmpty(userId)) {
            refreshLayout.setRefreshing(false);
            return;
        }
        // A GET whose reply bundles the user, supplies, albums, nurseries, posts and the extra
        // user info in one object.
        presenter.get(activity, ApiRequestParams.apiUrl("/user/other/home"), ApiRequestParams.userIdValueParams(userId), new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // The spinner is stopped before parsing, so it also clears when the body cannot be
                // parsed or the screen is gone.
                refreshLayout.setRefreshing(false);
                LogUtils.debug("----------  " + content);
                JSONObject object = JsonUtils.parseObject(content);
                if (activity == null) { return; }
                if (object == null) { return; }
                JSONObject userJson = JsonUtils.getObject(object, "user");
                // An existing user object is updated in place, not replaced, so the instance from
                // the intent stays in use.
                if (user == null) {
                    user = new XUser(userJson);
                } else {
                    user.updateFromJson(userJson);
                }
                JSONArray supplies_json = JsonUtils.getArray(object, "supplys");
                JSONArray albums_json = JsonUtils.getArray(object, "albums");
                JSONArray nurserys_json = JsonUtils.getArray(object, "nurserys");
                JSONArray discovers_json = JsonUtils.getArray(object, "discovers");
                JSONObject userInfoJson = JsonUtils.getObject(object, "userinfo");
                int size1 = JsonUtils.length(supplies_json), size2 = JsonUtils.length(albums_json),
                        size3 = JsonUtils.length(nurserys_json), size4 = JsonUtils.length(discovers_json);
                // Caps the count at the number of slots. Example: 5 supplies in the reply fill
                // slots 0 to 2; a reply with 2 fills slots 0 and 1 and leaves slot 2 as it was.
                if (size1 >= supplies.length) { size1 = supplies.length; }
                for (int position = 0; position < size1; position++) {
                    supplies[position] = new Supply(JsonUtils.getObjectAt(supplies_json, position));
                }
                // Same three-slot cap for album photos.
                if (size2 >= albums.length) { size2 = albums.length; }
                for (int position = 0; position < size2; position++) {
                    albums[position] = new Album(JsonUtils.getObjectAt(albums_json, position));
                }
                // The list is emptied, but markerMap is not. showNurseryMarkers therefore adds
                // markers only for coordinates it has not seen, and markers from earlier loads
                // stay on the map.
                nurseries.clear();
                for (int position = 0; position < size3; position++) {
                    Nursery nursery = new Nursery(JsonUtils.getObjectAt(nurserys_json, position));
                    nurseries.add(nursery);
                }
                // Only the first post is kept, because discovers has a single slot.
                if (size4 >= discovers.length) { size4 = discovers.length; }
                for (int position = 0; position < size4; position++) {
                    discovers[position] = new Discover(JsonUtils.getObjectAt(discovers_json, position));
                }
                // Rebuilt from the userinfo object on every successful load.
                userDetail = new XUserInfo(userInfoJson);
                // Repaints every section once all fields hold the new data.
                refreshViews();
            }

            @Override
            public void onFailure(int statusCode, String content) {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Likes the post. The local state moves from 0 to 1 and the count goes up by one only when the
     * post was not already liked. Example: count 4 becomes 5. A non-OK reply shows an error toast.
     */
    private void praiseDiscover(final Discover discover){
        HttpRequest.RequestParams params = ApiRequestParams.idIfNonNegativeParams(discover.getId());
        presenter.post(activity, ApiRequestParams.apiUrl("/discover/praise/create"), params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                JSONObject object = JsonUtils.parseObject(content);
                if (activity == null) { return; }
                if (object == null) { return; }
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.showToast(activity, "点赞成功");
                    if (discover.getPraise_state() == 0){
                        discover.setPraise_state(1);
                        discover.setPraise_count(discover.getPraise_count() + 1);
                        showDiscover();
                    }
                } else {
                    ToastUtils.showToast(activity, "点赞失败，请稍后再试");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {}
        });
    }

    /**
     * Fades the title bar as the page scrolls; top is the scroll fraction worked out in the scroll
     * listener. Above 0.99 the bar becomes solid white with fully opaque controls.
     */
    private void updateTitleAlpha(float top) {
        if (top > 0.99f) {
            titleBar.getLeftIcon().setAlpha(1f);
            titleBar.getRightestText().setAlpha(1f);
            int color = Color.rgb(255, 255, 255);
            titleBar.getLayout().setBackgroundColor(color);
        } else {
            // Control alpha runs from 1 at top 0 down to 0 at top 0.5 and back to 1 near top 1.
            // Example: top 0.25 gives 0.5 and top 0.75 gives 0.5. The icon colour swap happens
            // near the midpoint, where the controls are almost invisible.
            float alpha = (float) Math.abs(0.5 - top) * 2;
            titleBar.getLeftIcon().setAlpha(alpha);
            titleBar.getRightestText().setAlpha(alpha);
            // Past the midpoint the background is mostly white, so the dark back icon and the
            // green text are used. Below it the white variants are used over the cover image.
            if (top > 0.49f) {
                titleBar.getLeftIcon().setImageResource(R.drawable.icon_back);
                titleBar.getRightestText().setTextColor(getResources().getColor(R.color.green_g155_main));
            }else {
                titleBar.getLeftIcon().setImageResource(R.drawable.icon_back_white);
                titleBar.getRightestText().setTextColor(getResources().getColor(R.color.white));
            }
            // Background alpha grows in step with the scroll. Example: top 0.5 gives 127, a
            // half-transparent white bar; the highest value this branch reaches is about 252.
            alpha = top * 255;
            int color = Color.argb((int) alpha, 0xFF, 0xFF, 0xFF);
            titleBar.getLayout().setBackgroundColor(color);
        }
    }

    /**
     * Loads each album photo that has data. An empty slot leaves its image view showing whatever
     * it had before.
     */
    private void showAlbums() {
        if (albums[0] != null) {
            imageLoader.displayImage(albums[0].getUrl(), albumImage0);
        }
        if (albums[1] != null) {
            imageLoader.displayImage(albums[1].getUrl(), albumImage1);
        }
        if (albums[2] != null) {
            imageLoader.displayImage(albums[2].getUrl(), albumImage2);
        }
    }

    /**
     * Fills the post card from discovers[0] and hides the whole card when there is no post.
     * praiseDiscover and cancelPraise also call it to repaint the like icon and count.
     */
    private void showDiscover() {
        Discover discover = discovers[0];
        if (discover != null) {
            discoverLayout.setVisibility(View.VISIBLE);
            itemTimeView.setText(ToastUtils.formatTime(discover.getCreate_time()));
            final String msgText = discover.getWmsg();
            if (!TextUtils.isEmpty(msgText)){
                itemContentView.setText(msgText);
                itemContentView.setVisibility(View.VISIBLE);
            } else {
                itemContentView.setVisibility(View.GONE);
            }
            if (discover.getPraise_state() == 1){
                praiseImageView.setImageResource(R.drawable.dynamic_praise_green);
            } else{
                praiseImageView.setImageResource(R.drawable.dynamic_praise_normal);
            }
            praiseTextView.setText("赞 " + discover.getPraise_count());
            commentTextView.setText("评论 " + discover.getComment_count());

            // The media field is a JSON array string. An empty or malformed string leaves images
            // null; the error is only logged and the image grid is hidden.
            JSONArray images = null;
            String mediaString = discover.getMedia();
            try {
                LogUtils.debug("---" + mediaString);
                if (!TextUtils.isEmpty(mediaString)){
                    images = new JSONArray(mediaString);
                }
            } catch (Exception e){
                LogUtils.error("Media Error: " + e.getMessage());
            }
            // The shared imageUrls list is cleared and refilled in place because the grid adapter
            // holds that same list.
            if (!JsonUtils.isEmpty(images)){
                imageGrid.setVisibility(View.VISIBLE);
                imageUrls.clear();
                for (int position = 0; position < images.length(); position++) {
                    JSONObject imageJson = JsonUtils.getObjectAt(images, position);
                    final String mediaUrl = JsonUtils.getString(imageJson, "url");
                    imageUrls.add(mediaUrl);
                }
                // Three or more images use a three-column grid; one or two images use two columns.
                if (images.length() > 2){
                    imageGrid.setGridColumn(3);
                } else {
                    imageGrid.setGridColumn(2);
                }
                imageGridAdapter.notifyDataSetChanged();
            } else {
                imageGrid.setVisibility(View.GONE);
            }

            // The location line is shown only when the post has an address.
            if (TextUtils.isEmpty(discover.getAddress())) {
                itemLocationView.setVisibility(View.GONE);
            } else {
                itemLocationView.setVisibility(View.VISIBLE);
                itemLocationView.setText(discover.getAddress());
            }
        } else {
            discoverLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds markers for nurseries whose coordinates are not in markerMap yet, and fits the camera
     * only to those new points. A refresh that adds no markers leaves the camera where it is.
     */
    private void showNurseryMarkers() {
        int add_num = 0;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Nursery nursery : nurseries) {
            Marker marker = markerMap.get(nursery.getLatLngString());
            if (marker == null) {
                builder.include(new LatLng(nursery.getLatitude(), nursery.getLongitude()));
                addNurseryMarker(nursery);
                add_num++;
            }
        }
        if (add_num > 0) {
            LatLngBounds latLngBounds = builder.build();
            LatLng netLatLng = latLngBounds.northeast, swLatLng = latLngBounds.southwest;
            // Each bound is pushed out by 0.0625 degrees so a single nursery still gives an area
            // with size. Example: one nursery at 30.0, 120.0 gives bounds from 29.9375, 119.9375
            // to 30.0625, 120.0625.
            double ne_lat = netLatLng.latitude + 0.0625,
                    ne_lng = netLatLng.longitude + 0.0625;
            double sw_lat = swLatLng.latitude - 0.0625,
                    sw_lng = swLatLng.longitude - 0.0625;
            netLatLng = new LatLng(ne_lat, ne_lng);
            swLatLng = new LatLng(sw_lat, sw_lng);
            LatLngBounds.Builder boundBuild = new LatLngBounds.Builder();
            boundBuild.include(netLatLng).include(swLatLng);
            LatLngBounds bounds = boundBuild.build();
            // The camera is fitted to the widened bounds with mapPadding pixels kept clear on each
            // side.
            CameraUpdate up = CameraUpdateFactory.newLatLngBounds(bounds, mapPadding);
            aMap.moveCamera(up);
        }
    }

    /**
     * Fills the three supply rows from their slots; empty slots are skipped and keep their old
     * content. The image is the first media url, or an empty string when the supply has no media.
     */
    private void showSupplies() {
        if (supplies[0] != null) {
            final List<Media_> mediaList = supplies[0].getMediaList();
            String mediaUrl = "";
            if (mediaList.size() > 0){ mediaUrl = mediaList.get(0).getUrl(); }
            imageLoader.displayImage(mediaUrl, supplyImage0);
            supplyName0.setText(supplies[0].getPlant_name());
            // The price is stored in hundredths and divided by 100 before formatting. Example:
            // 12345 is shown as 123.45 through AppConstants.priceFormat.
            supplyPrice0.setText(AppConstants.priceFormat.format((float)supplies[0].getPrice() / 100f));
            supplyUnit0.setText("元/" + supplies[0].getUnit());
        }
        if (supplies[1] != null) {
            final List<Media_> mediaList = supplies[1].getMediaList();
            String mediaUrl = "";
            if (mediaList.size() > 0){ mediaUrl = mediaList.get(0).getUrl(); }
            imageLoader.displayImage(mediaUrl, supplyImage1);
            supplyName1.setText(supplies[1].getPlant_name());
            supplyPrice1.setText(AppConstants.priceFormat.format((float)supplies[1].getPrice() / 100f));
            supplyUnit1.setText("元/" + supplies[1].getUnit());
        }
        if (supplies[2] != null) {
            final List<Media_> mediaList = supplies[2].getMediaList();
            String mediaUrl = "";
            if (mediaList.size() > 0){ mediaUrl = mediaList.get(0).getUrl(); }
            imageLoader.displayImage(mediaUrl, supplyImage2);
            supplyName2.setText(supplies[2].getPlant_name());
            supplyPrice2.setText(AppConstants.priceFormat.format((float)supplies[2].getPrice() / 100f));
            supplyUnit2.setText("元/" + supplies[2].getUnit());
        }
    }

    /**
     * Repaints every section from the current fields; called after each successful home load.
     */
    private void refreshViews() {
        showUserInfo();
        showSupplies();
        showAlbums();
        showDiscover();
        showNurseryMarkers();
    }

    /**
     * Paints the header, follow button, certification and contact fields from user and userDetail.
     * The follow handlers and the remark event call it again to repaint after local changes.
     */
    private void showUserInfo() {
        if (userDetail != null){
            addressView.setText(userDetail.displayAddress());
        }
        if (user != null) {
            try {
                // This avatar goes into the post card header. An OutOfMemoryError while loading it
                // is caught, a GC is requested and the rest of the header is still painted.
                imageLoader.displayImage(ToastUtils.getImageUrl(user.getAvatar()), itemAvatarView, AppConstants.meHeadOptions);
            } catch (OutOfMemoryError e){
                System.gc();
                e.printStackTrace();
            }
            itemNameView.setText(user.getNickname());
            imageLoader.displayImage(ToastUtils.getImageUrl(user.getAvatar()), avatarImage, AppConstants.meHeadOptions);
            imageLoader.displayImage(user.getCover(), backgroundImage, ImageOptions.buildOptions(R.drawable.dynamic_bg_default, false));


            nicknameView.setText(user.displayNickName());

            followCountView.setText("关注 " + user.getFolloweds_count());
            fansCountView.setText("被关注 " + user.getBeingfolloweds_count());

            // Recomputed here so any change to user.follow_state, from the server or from the
            // follow handlers, decides the button.
            isFollowed = (user.getFollow_state() != 0);

            // The action bar is made visible first, then hidden again below when the page is the
            // signed-in user's own.
            View operaLayout = findViewById(R.id.ll_opera_layout);
            operaLayout.setVisibility(View.VISIBLE);
            // Own page: no follow, message or call actions, the title action reads as edit, and
            // the cover gets a click listener that opens the image picker. The listener is
            // attached only on this branch.
            if (userId.equals(currentUser.getUserid())){
                operaLayout.setVisibility(View.GONE);
                titleBar.setRightestText("编辑");
                backgroundImage.setOnClickListener(this);
            } else if (isFollowed) {
                followText.setText("已关注");
                followText.setTextColor(getResources().getColor(R.color.rgb_a5a5a5));
                followIcon.setImageResource(R.drawable.personal_foused);
                followLayout.setBackgroundResource(R.drawable.shape_gray_round);
                titleBar.setRightestText("更多");
            } else {
                titleBar.setRightestText("更多");
                followText.setText("关注");
                followText.setTextColor(getResources().getColor(R.color.green_g155_main));
                followIcon.setImageResource(R.drawable.personal_addfouse);
                followLayout.setBackgroundResource(R.drawable.shape_green_round);
            }
            String nameString = user.getFamily_name();
            String enterpriseString = user.getEnterprise();
            // Each certification counts only when its flag equals exactly 1.
            boolean isPersonalCer = user.getCer_id() == 1;
            boolean isEnterpriseCer = user.getCer_enterprise() == 1;
            if (isPersonalCer){
                cerInfoView.setText("认证信息：" + nameString);
                cerNameView.setVisibility(View.VISIBLE);
            } else {
                cerNameView.setVisibility(View.GONE);
            }
            // Runs after the personal branch, so with both flags set the info line shows the
            // enterprise name.
            if (isEnterpriseCer){
                cerInfoView.setText("认证信息：" + enterpriseString);
                cerEnterpriseView.setVisibility(View.VISIBLE);
            } else {
                cerEnterpriseView.setVisibility(View.GONE);
            }
            enterpriseNameView.setText(enterpriseString);
            nameView.setText(nameString);
            phoneNoView.setText(user.getTelephone());
            // With neither certification the badge is hidden with INVISIBLE, keeping its place in
            // the layout.
            if (!isPersonalCer && !isEnterpriseCer){
                cerStateImage.setVisibility(View.INVISIBLE);
            } else {
                cerStateImage.setVisibility(View.VISIBLE);
                cerStateImage.setImageResource(R.drawable.icon_cer_vip);
            }
        }
    }

    /**
     * Uploads the picked or captured image under a loading indicator. On success the server's
     * image path is passed to updateCover, which saves it as the profile cover.
     */
    private void uploadAvatarImage(String path) {
        ToastUtils.showLoading(activity, "图片上传中……");
        HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(path);
        presenter.post(activity, ApiRequestParams.apiUrl("/user/image/upload"), params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {
                ToastUtils.showToast(activity, "图片上传失败！请稍后再试");
                ToastUtils.dismissProgress(activity);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) { return; }
                JSONObject object = JsonUtils.parseObject(content);
                if (object == null) { return; }
                String uploadedImagePath = JsonUtils.getString(object, "image");
                updateCover(uploadedImagePath);
                ToastUtils.dismissProgress(activity);
            }
        });
    }

    /**
     * Shared by the camera (code 0) and phone (code 2) permission results.
     */
    private boolean isAllGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        for (int grant : grantResults) {
            // Any non-zero result is treated as denied, because PERMISSION_GRANTED is 0. An empty
            // array counts as not granted.
            if (grant != 0) {
                return false;
            }
        }
        return true;
    }

    // ----------  Lifecycle  ----------

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_other_user_home;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // The title bar's click callback is onDuTitleClicked on this activity; the divider is
        // hidden so the bar blends into the cover.
        titleBar = DuTitleNormal.create(this, this);
        titleBar.setDividerVisible(false);

        // Lets ImmersionBar place the title bar under the status bar.
        ImmersionBar.setTitleBar(activity, new View[]{titleBar.getLayout()});
        // Loads the signed-in user from shared preferences. Own-page checks, messaging and cover
        // updates depend on its id and profile fields.
        SharedPrefsUtil.loadObject(activity, currentUser);

        Intent getDiscoverIntent = getIntent();
        // USER_INFO may hold a full user or a blacklist entry; for a blacklist entry the blocked
        // user inside it is shown.
        Serializable serializable = getDiscoverIntent.getSerializableExtra("USER_INFO");

        if (serializable != null){
            if (serializable instanceof XUser){
                user = (XUser) serializable;
                userId = user.getUserid();
            } else if (serializable instanceof BlackList){
                BlackList blackList = (BlackList) serializable;
                user = blackList.getBlock_user();
                userId = user.getUserid();
            }
            // The starting follow state comes from the passed user until the first load replaces
            // it.
            isFollowed = (user != null && user.getFollow_state() != 0);
        } else {
            // Without a serialized user, the id comes from a plain string extra. The userid query
            // parameter of the intent's data uri is used only when that extra is missing.
            userId = getDiscoverIntent.getStringExtra("USER_ID_ONLY_HAVE_NOT_USER_INFO");
            // 获取跳转URL   如果需要
            Uri data = getDiscoverIntent.getData();
            if (data != null && userId == null){
                userId = data.getQueryParameter("userid");
            }
        }

        // Binding every view here, before initListener runs loadHomeData, is what lets the load
        // callback and the show methods write to them.
        refreshLayout = findViewById(R.id.srl_refresh);

        followLayout = findViewById(R.id.ll_care);
        followIcon = findViewById(R.id.iv_care);
        followText = findViewById(R.id.tv_care);

        scrollView = findViewById(R.id.msv_other_user_home);
        backgroundImage = findViewById(R.id.iv_background);
        avatarImage = findViewById(R.id.riv_avatar);
        cerStateImage = findViewById(R.id.iv_cer_state);
        nicknameView = findViewById(R.id.tv_nickname);
        followCountView = findViewById(R.id.tv_follow_count);
        fansCountView = findViewById(R.id.tv_fans_count);
        cerInfoView = findViewById(R.id.tv_cer_info);
        supplyLayout0 = findViewById(R.id.ll_supply_lay0);
        supplyImage0 = findViewById(R.id.iv_supply_img0);
        supplyName0 = findViewById(R.id.tv_supply_name0);
        supplyPrice0 = findViewById(R.id.tv_supply_price0);
        supplyUnit0 = findViewById(R.id.tv_supply_unit0);
        supplyLayout1 = findViewById(R.id.ll_supply_lay1);
        supplyImage1 = findViewById(R.id.iv_supply_img1);
        supplyName1 = findViewById(R.id.tv_supply_name1);
        supplyPrice1 = findViewById(R.id.tv_supply_price1);
        supplyUnit1 = findViewById(R.id.tv_supply_unit1);
        supplyLayout2 = findViewById(R.id.ll_supply_lay2);
        supplyImage2 = findViewById(R.id.iv_supply_img2);
        supplyName2 = findViewById(R.id.tv_supply_name2);
        supplyPrice2 = findViewById(R.id.tv_supply_price2);
        supplyUnit2 = findViewById(R.id.tv_supply_unit2);
        allSuppliesView = findViewById(R.id.tv_all_supplies);
        sendMessageView = findViewById(R.id.tv_send_message);
        callPhoneView = findViewById(R.id.tv_call_phone);

        enterpriseNameView = findViewById(R.id.tv_enterprise_name);
        phoneNoView = findViewById(R.id.tv_phone_no);
        addressView = findViewById(R.id.tv_address);
        nameView = findViewById(R.id.tv_name);
        cerNameView = findViewById(R.id.tv_cer_name);
        cerEnterpriseView = findViewById(R.id.tv_cer_enterprise);
        albumImage0 = findViewById(R.id.riv_img0);
        albumImage1 = findViewById(R.id.riv_img1);
        albumImage2 = findViewById(R.id.riv_img2);
        allPhotosView = findViewById(R.id.tv_all_photos);
        allDiscoveriesView = findViewById(R.id.tv_all_discoveries);
        discoverLayout = findViewById(R.id.item_ll_state);
        goUpView = findViewById(R.id.iv_go_up);
        // ----- map view
        mapView = findViewById(R.id.mv_map);
        // ----- discover view
        itemAvatarView = findViewById(R.id.item_siv_avatar);
        itemNameView = findViewById(R.id.item_tv_name);
        itemTimeView = findViewById(R.id.item_tv_time);
        itemContentView = findViewById(R.id.item_tv_content);
        itemLocationView = findViewById(R.id.item_tv_location);
        imageGrid = findViewById(R.id.item_cg_images);
        praiseLayout = findViewById(R.id.ll_praise_lay);
        commentLayout = findViewById(R.id.ll_comment_lay);
        praiseImageView = findViewById(R.id.iv_praise_image);
        praiseTextView = findViewById(R.id.tv_praise_text);
        commentTextView = findViewById(R.id.tv_comment_text);

        // The adapter keeps a reference to imageUrls, which showDiscover later refills in place.
        imageGridAdapter = new ImageGridAdapter<>(activity, imageUrls);

        // MapView needs its onCreate with the saved state before getMap is used. The rest of its
        // lifecycle is forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);

        aMap = mapView.getMap();
        UiSettings settings = aMap.getUiSettings();
        // All gestures and map buttons are off so the small map only displays the nurseries;
        // marker taps still reach the listener set in initData.
        settings.setLogoPosition(2);
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setAllGesturesEnabled(false);

        nurseryMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.me_nursery_map);
        // Replaces the default padding with a density-scaled size from resources.
        mapPadding = getResources().getDimensionPixelOffset(R.dimen.x180);

        // The page opens unscrolled, so the bar starts transparent with white controls over the
        // cover.
        updateTitleAlpha(0);

        // Reserves the file path the camera will write to before any photo is taken.
        cameraImagePath = ToastUtils.createImagePath(activity, 0);

        // The popup's buttons are wired to this activity's onClick.
        imagePickPopup = ToastUtils.createPickImagePopup(activity, this);

        // Pull-to-refresh reloads the whole home payload.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHomeData();
            }
        });
    }

    @Override
    protected void initListener() {
        // The adapter is attached before the first load so the grid can show images as soon as
        // showDiscover fills the list.
        imageGrid.setAdapter(imageGridAdapter);

        loadHomeData();
    }

    @Override
    protected void initData() {
        // Every tappable view here goes to onClick, which switches on the view id.
        goUpView.setOnClickListener(this);
        supplyLayout0.setOnClickListener(this);
        supplyLayout1.setOnClickListener(this);
        supplyLayout2.setOnClickListener(this);
        allSuppliesView.setOnClickListener(this);
        sendMessageView.setOnClickListener(this);
        callPhoneView.setOnClickListener(this);
        albumImage0.setOnClickListener(this);
        albumImage1.setOnClickListener(this);
        albumImage2.setOnClickListener(this);
        allPhotosView.setOnClickListener(this);
        allDiscoveriesView.setOnClickListener(this);
        discoverLayout.setOnClickListener(this);
        followLayout.setOnClickListener(this);

        scrollView.setOnScrollListener(new MyScrollView.ScrollListener() {
            @Override
            public void onScrolled(int scrollY) {
                // Scroll distance is measured against the cover height minus the title bar height.
                // Example: cover 600 px and bar 150 px gives 450; scrollY 225 then gives top 0.5,
                // where the bar controls are fully faded.
                final int maxScrollHeight = backgroundImage.getHeight() - titleBar.getLayout().getHeight();
                final int realTop = scrollY >= 0 ? scrollY : 0;
                // A zero or negative range is replaced by 1 so the division cannot give infinity.
                // Negative overscroll was already clamped to 0 above.
                final float alpha = realTop * 1f / (maxScrollHeight > 0 ? maxScrollHeight : 1);
                updateTitleAlpha(alpha);
            }
        });
        // Handles the post card's content text, comment row and like row; nothing happens while
        // there is no post.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Discover discover = discovers[0];
                if (discover == null) { return; }
                switch (v.getId()){
                    case R.id.item_tv_content:
                    case R.id.ll_comment_lay:
                        // Content and comment both open the post detail. The extra flag is true
                        // only for the comment row, telling the detail screen to start in comment
                        // mode.
                        startActivity(new Intent(activity, DiscoverDetailActivity.class)
                                .putExtra(DiscoverDetailActivity.CREATE_USER_EXTRA, user)
                                .putExtra(DiscoverDetailActivity.DISCOVER_INFO_EXTRA, discover)
                                .putExtra(DiscoverDetailActivity.DIRECT_COMMENT_EXTRA, v.getId() == R.id.ll_comment_lay));
                        break;
                    // The like row toggles: an unliked post gets a like, a liked one has its like
                    // removed.
                    case R.id.ll_praise_lay:
                        if (discover.getPraise_state() == 0){
                            praiseDiscover(discover);
                        } else {
                            cancelPraise(discover);
                        }
                        break;
                }
            }
        };
        // A tap on a grid image rebuilds the url list from the post's media and opens the image
        // viewer at the tapped position.
        DuGrid.OnItemClickListener itemClickListener = new DuGrid.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Discover discover = discovers[0];
                if (discover == null) { return; }
                JSONArray images = null;
                List<String> imageUrls = new ArrayList<>();
                String mediaString = discover.getMedia();
                try {
                    if (!TextUtils.isEmpty(mediaString)){
                        images = new JSONArray(mediaString);
                    }
                } catch (Exception e){
                    LogUtils.error("Media Error: " + e.getMessage());
                }
                for (int index = 0; index < images.length(); index++) {
                    JSONObject imageJson = JsonUtils.getObjectAt(images, index);
                    final String mediaUrl = JsonUtils.getString(imageJson, "url");
                    imageUrls.add(mediaUrl);
                }
                // The url list reaches ShowImageActivity through the static MyApp.tokenStore
                // field, not through the intent; only the position travels as an extra.
                MyApp.tokenStore = imageUrls;
                startActivity(new Intent(activity, ShowImageActivity.class)
                        .putExtra(ShowImageActivity.EXTRA_POSITION, position));
            }
        };
        praiseLayout.setOnClickListener(clickListener);
        commentLayout.setOnClickListener(clickListener);
        itemContentView.setOnClickListener(clickListener);

        // Long-pressing the post text copies it.
        TextUtil.setCopyOnLongClick(activity, itemContentView);

        imageGrid.setOnItemClickListener(itemClickListener);
        // A marker tap opens the plant map for this user's nurseries with the tapped nursery, or
        // null if the marker has no nursery attached. Returning true marks the tap as handled.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Object object = marker.getObject();
                Nursery nursery = null;
                if (object instanceof Nursery) {
                    nursery = (Nursery) object;
                }
                Intent intent = new Intent(activity, PlantMapActivity.class);
                intent.putExtra("INTENT_IS_FROM_USER_HOME", true);
                intent.putExtra("INTENT_MAP_CLICKED_NURSERY", nursery);
                intent.putExtra("INTENT_MAP_WHOSE_NURSERY", user.displayNickName());
                startActivity(intent);
                return true;
            }
        });
    }

    // ----------  Activity lifecycle  ----------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 312 comes from the more-options page; result code 1204 there triggers a reload of
        // the home data.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 312){
            if (resultCode == 1204){
                loadHomeData();
            }
        } else if (resultCode == Activity.RESULT_OK) {
            String imagePath;
            // 7101 is the gallery picker, which returns the chosen path as an extra. Any other OK
            // result is treated as the camera and read from cameraImagePath.
            if (requestCode == 7101) {
                imagePath = data.getStringExtra("RESULT_SINGLE_PICTURE");
                LogUtils.debug("----------------   path = " + imagePath);
            } else {
                imagePath = cameraImagePath;
                LogUtils.debug("----------------   path = " + imagePath);
            }
            // The image is shown on the cover at once. The bitmap is then written out with
            // ToastUtils.saveBitmap and the returned path is uploaded; if decoding gives null,
            // nothing happens.
            Bitmap image = ToastUtils.decodeBitmap(imagePath);
            if (image != null) {
                backgroundImage.setImageBitmap(image);
                uploadAvatarImage(ToastUtils.saveBitmap(activity, image, imagePath, 87));
            }
        }
    }
    // ----------  View click  ----------
    @Override
    public void onClick(View v) {
        // Single click handler for the page views and the image picker popup; ids it does not know
        // are passed to the base class.
        switch (v.getId()) {
            case R.id.iv_go_up:
                scrollView.scrollTo(0, 0);
                break;
            // The follow button's action is chosen by isFollowed, which showUserInfo keeps in line
            // with the user's follow_state.
            case R.id.ll_care:
                if (isFollowed) {
                    unfollowUser();
                } else {
                    followUser();
                }
                break;
            // Each supply row opens its detail only when its slot has data, passing the supply and
            // the owner.
            case R.id.ll_supply_lay0:
                if (supplies[0] != null) {
                    startActivity(new Intent(activity, SupplyDetailActivity.class)
                            .putExtra("SUPPLY_INFO", supplies[0])
                            .putExtra("SUPPLY_CREATE_USER_UNNECESSARY", user));
                }
                break;
            case R.id.ll_supply_lay1:
                if (supplies[1] != null) {
                    startActivity(new Intent(activity, SupplyDetailActivity.class)
                            .putExtra("SUPPLY_INFO", supplies[1])
                            .putExtra("SUPPLY_CREATE_USER_UNNECESSARY", user));
                }
                break;
            case R.id.ll_supply_lay2:
                if (supplies[2] != null) {
                    startActivity(new Intent(activity, SupplyDetailActivity.class)
                            .putExtra("SUPPLY_INFO", supplies[2])
                            .putExtra("SUPPLY_CREATE_USER_UNNECESSARY", user));
                }
                break;
            // The supply list reads its filter from the static
            // SearchableSupplyActivity.supplyFilter, so the filter is set before the activity
            // starts. The title uses the user's display name only when user is loaded.
            case R.id.tv_all_supplies:
                if (!TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(activity, SearchableSupplyActivity.class);
                    if (user != null) {
                        intent.putExtra("INTENT_SUPPLY_TITLE_STRING",
                                user.displayNickName() + "的供应");
                    }
                    intent.putExtra("INTENT_DO_NOT_EDIT_BOOL", true);
                    Supply.SupplyFilter filter = new Supply.SupplyFilter();
                    filter.andParameter("create_userid = ?", userId);
                    SearchableSupplyActivity.supplyFilter = filter;
                    startActivity(intent);
                }
                break;
            case R.id.tv_send_message:
                // Messaging yourself is blocked; the chat screen receives the viewed user.
                if (currentUser != null && userId != null && !userId.equals(currentUser.getUserid())) {
                    startActivity(new Intent(activity, SessionActivity.class)
                                .putExtra("CURRENT_TALKING_USER", user));
                }
                break;
            case R.id.tv_call_phone:
                if (currentUser != null && userId != null && !userId.equals(currentUser.getUserid())) {
                    // Dials at once when the phone permission is already granted; otherwise
                    // dialPhone asks for it with request code 2.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        dialPhone(callPermissions);
                    } else {
                        PhoneUtils.call(activity, user.getTelephone());
                    }
                }
                break;
            // Each album thumbnail opens the viewer with its single url, but only when its slot
            // has data.
            case R.id.riv_img0:
                if (albums[0] != null) {
                    startActivity(new Intent(activity, ShowImageActivity.class)
                            .putExtra(ShowImageActivity.EXTRA_URL, albums[0].getUrl()));
                }
                break;
            case R.id.riv_img1:
                if (albums[1] != null) {
                    startActivity(new Intent(activity, ShowImageActivity.class)
                            .putExtra(ShowImageActivity.EXTRA_URL, albums[1].getUrl()));
                }
                break;
            case R.id.riv_img2:
                if (albums[2] != null) {
                    startActivity(new Intent(activity, ShowImageActivity.class)
                            .putExtra(ShowImageActivity.EXTRA_URL, albums[2].getUrl()));
                }
                break;
            // Tapping the post card opens the detail screen without the comment flag.
            case R.id.item_ll_state:
                Discover discover = discovers[0];
                if (discover != null) {
                    startActivity(new Intent(activity, DiscoverDetailActivity.class)
                            .putExtra(DiscoverDetailActivity.DISCOVER_INFO_EXTRA, discover)
                            .putExtra(DiscoverDetailActivity.CREATE_USER_EXTRA, user));
                }
                break;
            // The full album screen is keyed by user id only.
            case R.id.tv_all_photos:
                if (!TextUtils.isEmpty(userId)) {
                    startActivity(new Intent(activity, EnterprisePhoto2Activity.class)
                            .putExtra("STRING_USER_ID", userId));
                }
                break;
            // The full post list needs the loaded user object, not just its id.
            case R.id.tv_all_discoveries:
                if (user != null) {
                    startActivity(new Intent(activity, UserStateActivity.class)
                            .putExtra("INTENT_USER_INFO_ONLY_FROM_OTHER", user));
                }
                break;
            // for upload images
            case R.id.iv_background:
                // Only reachable on the signed-in user's own page, because showUserInfo attaches
                // the cover listener only there.
                if (imagePickPopup != null && !imagePickPopup.isShowing()) {
                    imagePickPopup.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
                }
                break;
            // Tapping outside the popup's options or on cancel closes it.
            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                if (imagePickPopup.isShowing()) {
                    imagePickPopup.dismiss();
                }
                break;
            case R.id.tv_takeImage:
                if (imagePickPopup.isShowing()) {
                    imagePickPopup.dismiss();
                }
                // The camera opens at once when permitted; otherwise openCamera asks with request
                // code 0 and onRequestPermissionsResult continues.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    openCamera(cameraPermissions);
                } else {
                    startActivityForResult(ToastUtils.getCameraIntent(cameraImagePath), 17);
                }
                break;
            case R.id.tv_pickImage:
                // Request code 7101 is the value onActivityResult uses to read the chosen picture
                // path.
                startActivityForResult(new Intent(activity, PickMultiPictureActivity.class),
                        7101);
                if (imagePickPopup.isShowing()) {
                    imagePickPopup.dismiss();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }
    // ----------------  Map  ----------------
    @Override
    protected void onDestroy() {
        // Releases the map view's resources together with the activity.
        super.onDestroy();
        mapView.onDestroy();
    }
    // ----------------  interface  ----------------
    @Override
    public void onDuTitleClicked(View view) {
        // On another user's page the title action opens the more-options page for a result (code
        // 312), which may ask for a reload. On your own page it opens the profile editor.
        if (!currentUser.getUserid().equals(userId)) {
            startActivityForResult(new Intent(activity, OtherUserIndexMoreActivity.class)
                    .putExtra("USER_INFO", user),
                    312);
        } else {
            startActivity(new Intent(activity, UserInfosActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    // opens this app's system settings page
    @Override
    protected void openAppSettings() {
        // Opens the system application-details settings page for this package.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 is the camera request. If it is denied, a dialog offers to cancel (choice 0
        // closes the picker popup) or to open settings (choice 1). If granted, the camera starts
        // with request code 17.
        if (requestCode == 0) {
            if (!isAllGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int choice) {
                        switch (choice) {
                            case 0:
                                if (imagePickPopup.isShowing()) {
                                    imagePickPopup.dismiss();
                                }
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                //全部权限通过，可以进行下一步操作……
                startActivityForResult(ToastUtils.getCameraIntent(cameraImagePath), 17);
            }
        }
        // Code 2 is the phone request. Here cancelling the dialog (choice 0) finishes the whole
        // activity; choice 1 opens settings; if granted, the number is dialed.
        if (requestCode == 2) {
            if (!isAllGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求电话权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int choice) {
                        switch (choice) {
                            case 0:
                                finish();
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                //全部权限通过，可以进行下一步操作……
                PhoneUtils.call(activity, user.getTelephone());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume to the map view, as the map library requires.
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the map view's state into the same bundle that mapView.onCreate receives on
        // re-creation.
        mapView.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onEvent(com.weltario.miaomubao.startup.Event event) {
        // A remark change from UpdateUserRemarkActivity is written into the shown user and the
        // header is repainted; other events go to the base class.
        if (event instanceof UpdateUserRemarkActivity.RemarkData) {
            UpdateUserRemarkActivity.RemarkData data = (UpdateUserRemarkActivity.RemarkData) event;
            String remark = data.getRemark();
            user.setRemark(remark);
            showUserInfo();
        } else {
            super.onEvent(event);
        }
    }
}
