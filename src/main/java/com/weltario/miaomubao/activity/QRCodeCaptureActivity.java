/*
 * Runs a camera-based code scanner and acts on the decoded text. Once the preview surface exists,
 * the camera is opened and a CaptureActivityHandler is created to drive decoding. Results come
 * back through handleDecode, which routes the text through handleScanResult and closes the screen.
 * Camera permission is requested at start, and a refusal leads to a dialog that either opens this
 * app's system settings or finishes. handleScanResult and exchangeScore are static, so they act
 * only through the Context they are given.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.frame.zxing.camera.CameraManager;
import com.weltario.miaomubao.frame.zxing.decoding.CaptureActivityHandler;
import com.weltario.miaomubao.frame.zxing.decoding.InactivityTimer;
import com.weltario.miaomubao.zxing.view.ViewfinderView;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

/**
 * 扫描二维码
 */
public class QRCodeCaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Null until the camera has opened, and null again after onPause. getHandler hands out this
     * value, so its callers can receive null.
     */
    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * Tracks whether the preview surface currently exists, so onResume knows whether to open the
     * camera now or wait for surfaceCreated.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    protected String[] requiredPermissions = {Manifest.permission.CAMERA};

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("扫一扫");
        // The shared CameraManager is set up here with the application context; onResume and
        // onPause later reach it through CameraManager.get().
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        // Asks only when camera access is not yet granted. The answer arrives in
        // onRequestPermissionsResult under request code 4.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(requiredPermissions);
        }
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }

    /**
     * 请求权限
     *
     * @param permissions 权限数组
     */
    private void requestPermissions(String... permissions) {
        // Only permissions still needing a request are asked for, and nothing is shown when that
        // list is empty.
        List<String> deniedPermissions = getDeniedPermissions8(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 4);
        }
    }

    /**
     * 获取拒绝的权限
     *
     * @param permissions 权限数组
     * @return 被拒绝权限的集合
     */
    private List<String> getDeniedPermissions8(String[] permissions) {
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            // A permission counts as denied when it is not granted, or when the system says a
            // rationale should be shown because the user refused it before.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                permissionList.add(permission);
            }
        }
        return permissionList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            boolean all = allGranted(grantResults);
            // Any refusal, or an empty result, shows the dialog. Button 1 opens the settings page,
            // button 0 closes the scanner, and other values do nothing.
            if (!all) {
                ShowMissingPermission.show(this, "温馨提示", "绿景通请求获取扫码权限!", "取消", "确定");
                ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        switch (which) {
                            case 1:
                                openAppSettings();
                                break;
                            case 0:
                                finish();
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * An empty result array, as when a request is cancelled, counts as not granted.
     */
    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void openAppSettings() {
        // The action string opens the system application-details settings screen, and the package:
        // URI points it at this app so the user can grant the camera there.
        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(localIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface survived a pause, the camera is reopened at once. Otherwise this activity
        // registers as the holder's callback, and surfaceCreated opens the camera.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            if (Build.VERSION.SDK_INT < 11) {
                surfaceHolder.setType(3);
            }
        }
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Quitting and dropping the handler before closing the camera means the next initCamera
        // creates a fresh handler instead of keeping a stopped one.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        CameraManager.get().close();
    }

    @Override
    protected void onDestroy() {
        // Stops the inactivity timer created in initBasic so it does not outlive the activity.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // If opening the camera throws, the method returns before creating a handler, so no
        // decoding starts and getHandler stays null.
        try {
            CameraManager.get().open(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera only when hasSurface is still false. surfaceDestroyed resets the flag,
        // so a new surface triggers this again.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * 扫码得到结果
     *
     * @param rawResult 包含扫条码返回的文本
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // The inactivity timer is reset on each decode, and the screen finishes after any result,
        // empty or not.
        inactivityTimer.reset();
        String msg = rawResult.getText();
        if (TextUtils.isEmpty(msg)) {
            Toast.makeText(QRCodeCaptureActivity.this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            handleScanResult(activity, msg);
        }
        finish();
    }

    public static void exchangeScore(final Context context, String cardId) {
        String url = ApiRequestParams.apiUrl("/card/exchange");
        HttpRequest.RequestParams params = ApiRequestParams.cardNoParams(cardId);
        // The card id goes to /card/exchange. Only a JSON message equal to OK counts as success
        // and opens MyScoreActivity; any other message or a failed request shows the same retry
        // toast.
        HttpClientManager.getClient().post(context, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                JSONObject json = JsonUtils.parseObject(responseString);
                String message = JsonUtils.getString(json, "message");
                if ("OK".equals(message)) {
                    ToastUtils.show(context, "积分兑换成功！");
                    context.startActivity(new Intent(context, MyScoreActivity.class));
                } else {
                    ToastUtils.show(context, "积分兑换失败，请重试！");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.show(context, "积分兑换失败，请重试！");
            }
        });
    }

    /**
     * 处理扫描结果
     *
     * @param result 结果
     */
    public static void handleScanResult(Context context, String result) {
        Intent intent = null;
        boolean crrent = true;
        // Prefixes pick the target, and the text after the four-character prefix is the payload.
        // For example, 100|abc opens the profile of user abc, 200|42 opens group 42, and 300|
        // codes redeem points without opening a screen.
        if (result.startsWith("100|")) {
            intent = new Intent(context, OtherUserHomeActivity.class);
            intent.putExtra("USER_ID_ONLY_HAVE_NOT_USER_INFO",
                    result.substring(4, result.length()));
        } else if (result.startsWith("200|")) {
            intent = new Intent(context, GroupActivity.class);
            int id = 0;
            try {
                // A non-numeric group payload, such as 200|abc, is logged, and GroupActivity still
                // opens with GROUP_ID 0.
                id = Integer.valueOf(result.substring(4, result.length()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            intent.putExtra("GROUP_ID", id);
        } else if (result.startsWith("300|")) {
            exchangeScore(context, result.substring(4, result.length()));
            // Cleared so no unsupported-code toast follows the exchange request.
            crrent = false;
        } else {
            // Any other text is treated as a URI. A missing host, or one that isAppHost rejects,
            // leaves intent null, which ends in the unsupported-code toast.
            Uri uri = Uri.parse(result);
            if (uri != null) {
                String host = uri.getHost();
                if (isAppHost(host)) {
                    String action = uri.getQueryParameter("action");
                    if (action != null) {
                        // The action parameter is opened as its own URI with ACTION_VIEW, handled
                        // only by this app. Without one, the whole scanned text is loaded in
                        // WebActivity.
                        Uri data = Uri.parse(action);
                        intent = new Intent(Intent.ACTION_VIEW, data);
                        intent.setPackage(context.getPackageName());
                    } else {
                        intent = new Intent(context, WebActivity.class);
                        intent.putExtra("URL_", result);
                    }
                }
            }
        }
        // crrent stays true, so the toast is shown, whenever no code of this app was found or no
        // activity could handle it.
        if (intent != null) {
            try {
                context.startActivity(intent);
                crrent = false;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (crrent) {
            ToastUtils.show(context, "目前仅支持本应用内二维码");
        }
    }

    /**
     * Matches the host exactly or as a subdomain, ignoring case. The leading dot keeps names like
     * "xnursery-market.example" from matching.
     */
    static boolean isAppHost(String host) {
        if (host == null) {
            return false;
        }
        // Lower-casing with Locale.US keeps the comparison independent of the device language, so
        // SHOP.Nursery-Market.Example matches as a subdomain.
        String lower = host.toLowerCase(Locale.US);
        return lower.equals("nursery-market.example") || lower.endsWith(".nursery-market.example");
    }
}
