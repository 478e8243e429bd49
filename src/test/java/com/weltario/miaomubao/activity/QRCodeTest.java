/*
 * Drives the scanning screen end to end under Robolectric. A QR bitmap is either taken from a
 * screen that shows one or made with ZXingUtils. It is painted into a camera preview frame and
 * handed to the camera's preview callback, and each test then checks which screen or toast the
 * decoded text leads to. Each test gets a fresh SupplyScreens harness with camera permission
 * granted, and stops it afterwards.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.frame.zxing.camera.CameraManager;
import com.weltario.miaomubao.utils.ZXingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A code the app shows (my card, a supply's) is scanned from a camera frame and routed; a points card is redeemed. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    /**
     * Rebuilt in setUp for every test and stopped in tearDown; the helpers and tests all go
     * through it.
     */
    private SupplyScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new SupplyScreens();
        // Granted up front because every test here ends by opening the scanner, which uses the
        // camera.
        shadowOf(screens.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** Opens the scanner, lets the camera's surface appear and shows the camera one frame holding the bitmap. */
    private QRCodeCaptureActivity scan(Bitmap code) {
        // Robolectric creates the activity from the intent without a real window, so no surface is
        // ever created on its own.
        QRCodeCaptureActivity scanner = SupplyScreens.open(QRCodeCaptureActivity.class, new Intent());
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The holder's registered callbacks are fired by hand; the camera field is read only after
        // they have run.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // CameraManager keeps its Camera in a field named camera. The frame is built to the
        // preview size that camera reports, so the decoder reads it with the right dimensions.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // ShadowCamera delivers the bytes to whatever preview callback the scanner registered, as
        // one live frame.
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        return scanner;
    }

    /** A YUV420sp frame whose luminance plane shows the bitmap, centred on a white field. */
    private static byte[] frame(Bitmap code, int width, int height) {
        // YUV420sp holds a full-size luminance plane followed by a half-size chroma plane, so the
        // buffer is width*height*3/2; 640x480 gives 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // All 255 turns the luminance plane white around the code, which gives it a quiet border;
        // only the first width*height bytes carry the picture.
        java.util.Arrays.fill(data, (byte) 255);
        // The code fills three quarters of the shorter side, centred: for 640x480, side is 360,
        // left is 140 and top is 60.
        int side = Math.min(width, height) * 3 / 4;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Nearest-neighbour scaling: target pixel x samples bitmap column
                // x*bitmapWidth/side, which stays below bitmapWidth because x < side.
                int c = code.getPixel(x * code.getWidth() / side, y * code.getHeight() / side);
                // Luminance is the plain mean of the three channels, so black modules give 0 and
                // white ones 255.
                data[(top + y) * width + left + x] = (byte) ((Color.red(c) + Color.green(c) + Color.blue(c)) / 3);
            }
        }
        return data;
    }

    @Test
    public void myCodeScannedOpensMyHome() throws Exception {
        XUser me = screens.login("13800000001");
        MyQRCodeActivity mine = SupplyScreens.open(MyQRCodeActivity.class,
                new Intent(screens.app, MyQRCodeActivity.class).putExtra("myUser", new XUser()));
        assertEquals(me.getNickname(), SupplyScreens.text(mine, R.id.tv_user_name));
        // The test scans exactly the bitmap this screen put in its ImageView, so the app's own
        // encoding is what gets checked.
        Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();

        QRCodeCaptureActivity scanner = scan(code);
        // Routing does not finish synchronously with the frame, so the test polls until the
        // scanner closes itself.
        SupplyScreens.waitFor(() -> scanner.isFinishing());
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(OtherUserHomeActivity.class.getName(), opened.getComponent().getClassName());
        // Only the scanned user's id is passed, under the extra USER_ID_ONLY_HAVE_NOT_USER_INFO.
        assertEquals(me.getUserid(), opened.getStringExtra("USER_ID_ONLY_HAVE_NOT_USER_INFO"));
    }

    @Test
    public void pointsCardCodeIsRedeemedOnceThenOpensMyScore() throws Exception {
        screens.login("13800000002");
        QRCodeCaptureActivity scanner = scan(ZXingUtils.createQRCode("300|MMB-0001"));
        SupplyScreens.waitFor(() -> "积分兑换成功！".equals(SupplyScreens.toast()));
        // MyScoreActivity is started from the application context, not the scanner, so the
        // application's shadow is the one asked.
        Intent opened = shadowOf(screens.app).getNextStartedActivity();
        assertEquals(MyScoreActivity.class.getName(), opened.getComponent().getClassName());
        // The unsupported-code toast must not appear, because this plain text is recognised as a
        // points card.
        assertFalse(ShadowToast.showedToast("目前仅支持本应用内二维码"));

        // Feeding the same text straight to the static handler, without the camera, shows that a
        // second redemption of the same card ends in the failure toast.
        QRCodeCaptureActivity.handleScanResult(screens.app, "300|MMB-0001");
        SupplyScreens.waitFor(() -> "积分兑换失败，请重试！".equals(SupplyScreens.toast()));
    }

    @Test
    public void aSupplysCodeScannedOpensTheSupply() throws Exception {
        screens.login("13800000003");
        String sid = screens.publish("紫薇", "株", 300, 1999, 3).getString("sid");
        SupplyDetailActivity detail = SupplyScreens.open(SupplyDetailActivity.class,
                new Intent(screens.app, SupplyDetailActivity.class).putExtra("ID", sid));
        SupplyScreens.waitFor(() -> "紫薇".equals(SupplyScreens.text(detail, R.id.tv_plant_name)));
        SupplyScreens.click(detail, R.id.iv_more);
        // The menu is a popup, which Robolectric tracks on the application rather than on the
        // activity.
        shadowOf(screens.app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_pop_supply_code).performClick();
        SupplyQRCodeActivity shown = SupplyScreens.open(SupplyQRCodeActivity.class, shadowOf(detail).getNextStartedActivity());
        Bitmap code = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.riv_qr_code)).getDrawable()).getBitmap();

        QRCodeCaptureActivity scanner = scan(code);
        SupplyScreens.waitFor(() -> scanner.isFinishing());
        Intent link = shadowOf(scanner).getNextStartedActivity();
        assertEquals("weltario://supply?sid=" + sid, link.getDataString());
        // Resolving through the package manager proves the manifest routes such links to
        // SupplyDetailActivity.
        android.content.pm.ActivityInfo target = screens.app.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(SupplyDetailActivity.class.getName(), target.name);
        // The resolved component is set explicitly, and the detail screen must load the supply
        // from the link alone.
        SupplyDetailActivity opened = SupplyScreens.open(SupplyDetailActivity.class, link.setClassName(target.packageName, target.name));
        SupplyScreens.waitFor(() -> "紫薇".equals(SupplyScreens.text(opened, R.id.tv_plant_name)));
    }

    @Test
    public void aCodeFromAnotherSiteOpensNothing() {
        // A foreign link that merely contains the app's scheme inside its query must still be
        // refused.
        QRCodeCaptureActivity scanner = scan(ZXingUtils.createQRCode("https://elsewhere.example/x?action=weltario://supply"));
        SupplyScreens.waitFor(() -> scanner.isFinishing());
        assertEquals("目前仅支持本应用内二维码", SupplyScreens.toast());
        // Nothing at all is started for it, not even a viewer for the link.
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }
}
