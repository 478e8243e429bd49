package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.GridView;

import com.weltario.miaomubao.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/** C3 the photo album and U1 attaching photos (gallery multi-pick, camera, preview), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest extends LoggedInScreens {

    private JSONArray albums() throws Exception {
        return new JSONObject(get("/user/albums", "userid", new JSONObject(get("/user", "x", "")).getJSONObject("user").getString("userid"))).getJSONArray("albums");
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The width of the image a grid cell shows (0 while it shows none). */
    private static int shown(GridView grid, int cell) {
        android.view.View child = grid.getChildAt(cell);
        if (child == null) return 0;
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) child.findViewById(R.id.item_rec_riv_image)).getDrawable();
        return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    @Test
    public void album_photosPickedFromTheGalleryAreUploadedShownAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Gallery.photos(app.getCacheDir(), 3);
        EnterprisePhoto2Activity album = Robolectric.buildActivity(EnterprisePhoto2Activity.class,
                new Intent(app, EnterprisePhoto2Activity.class)).setup().get();
        GridView grid = album.findViewById(R.id.gv_pictures);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pickImage).performClick();
        PickMultiPictureActivity picker = Gallery.pick(album, 0, 2);
        Gallery.returnTo(album, picker);

        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals(3, grid.getAdapter().getCount());
        JSONArray stored = albums();
        assertEquals(2, stored.length());
        byte[] photo = download(stored.getJSONObject(0).getString("url"));
        assertEquals(80, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        waitFor(() -> shown(grid, 0) == 80);
        assertEquals(80, shown(grid, 0));

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_rec_iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, albums().length());
    }
}
