/*
 * Robolectric tests of the album screen and the multi or single photo picker, uploading through
 * the shared HTTP client and reading results back from the server. Gallery seeds image files and
 * drives the picker, while albums() fetches the current user's id and then that user's stored
 * albums. download fetches a stored photo so its size can be checked, and shown reads the bitmap
 * width of a grid cell so a test can wait until a loaded image replaces the placeholder. The sizes
 * tell images apart: stored gallery photos decode at 80 pixels wide and the camera shot at 120.
 * Each album test opens the add cell's popup, picks or takes photos, then checks the grid count,
 * the server's album list and the images.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import android.os.Looper;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** The photo album and attaching photos (gallery multi-pick, camera, preview), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest extends LoggedInScreens {

    private JSONArray albums() throws Exception {
        // Two requests: the first reads the logged-in user's id, the second lists that user's
        // albums.
        return new JSONObject(get("/user/albums", "userid", new JSONObject(get("/user", "x", "")).getJSONObject("user").getString("userid"))).getJSONArray("albums");
    }

    private static byte[] download(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails; readAllBytes needs Java 9
        // or later.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The width of the image a grid cell shows (0 while it shows none). */
    private static int shown(GridView grid, int cell) {
        // getChildAt counts visible children, not adapter positions; the two match here because
        // the grid is never scrolled.
        android.view.View child = grid.getChildAt(cell);
        if (child == null) return 0;
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) child.findViewById(R.id.item_rec_riv_image)).getDrawable();
        // 0 covers a cell with no drawable or with a non-bitmap placeholder.
        return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    @Test
    public void album_photosPickedFromTheGalleryAreUploadedShownAndDeleted() throws Exception {
        // Read permission is granted so the picker can scan the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Gallery.photos(app.getCacheDir(), 3);
        EnterprisePhoto2Activity album = Robolectric.buildActivity(EnterprisePhoto2Activity.class,
                new Intent(app, EnterprisePhoto2Activity.class)).setup().get();
        GridView grid = album.findViewById(R.id.gv_pictures);
        // With no photos the grid holds one cell, the add cell, which opens the pick or take
        // popup.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pickImage).performClick();
        // The picker started from the popup is driven by Gallery, which selects photos and hands
        // the result back to the album.
        PickMultiPictureActivity picker = Gallery.pick(album, 0, 2);
        assertFalse("the gallery was scanned on the main thread", Gallery.queriedOnMainThread);
        Gallery.returnTo(album, picker);

        // 3 cells are the two uploaded photos plus the add cell, while the server holds 2 albums.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals(3, grid.getAdapter().getCount());
        JSONArray stored = albums();
        assertEquals(2, stored.length());
        byte[] photo = download(stored.getJSONObject(0).getString("url"));
        // The stored copy decodes 80 pixels wide, and the grid cell must show the same width once
        // loaded.
        assertEquals(80, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        waitFor(() -> shown(grid, 0) == 80);
        assertEquals(80, shown(grid, 0));

        // Deleting asks for confirmation in an AlertDialog, whose positive button is pressed here.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_rec_iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        // After deletion, one photo plus the add cell remain, and the server holds 1 album.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, albums().length());
    }

    @Test
    public void camera_thePhotoIsUploadedToTheAlbum_thePreviewShowsItAndSavesItToPictures() throws Exception {
        // Camera and write permission and mounted external storage are needed for the capture and
        // for saving later to Pictures.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EnterprisePhoto2Activity album = Robolectric.buildActivity(EnterprisePhoto2Activity.class,
                new Intent(app, EnterprisePhoto2Activity.class)).setup().get();
        GridView grid = album.findViewById(R.id.gv_pictures);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_takeImage).performClick();

        // the camera app writes its photo where the intent says, then answers OK
        Intent camera = shadowOf(album).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 120 by 90 shot, whose width tells it apart from the 80-wide gallery photos.
        Bitmap shot = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        // (through the descriptor: closing the ParcelFileDescriptor itself needs java.io opened to reflection)
        ParcelFileDescriptor target = app.getContentResolver().openFileDescriptor((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
        try (OutputStream out = new FileOutputStream(target.getFileDescriptor())) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app must read the photo from the uri it
        // supplied.
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> shown(grid, 0) == 120);
        assertEquals(120, shown(grid, 0));
        assertEquals(1, albums().length());

        // Cell 0 now shows the photo, so a tap opens the viewer instead of the popup.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent preview = shadowOf(album).getNextStartedActivity();
        ShowImageActivity show = Robolectric.buildActivity(ShowImageActivity.class, preview).setup().get();
        // "1/1" shows the first of one image.
        assertEquals("1/1", ((TextView) show.findViewById(R.id.tv_current_page)).getText().toString());
        ViewPager pager = show.findViewById(R.id.bivp_images);
        // shown, and loaded: the grid's cached copy shows first, the viewer keeps the one it loads itself
        waitFor(() -> pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ImageLoader.getInstance().getLoadingUriForView((ImageView) pager.getChildAt(0)) == null);
        // A long press opens the panel with the save entry.
        pager.getChildAt(0).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_more_pop_save).performClick();
        // Idling runs the save and posts its toast.
        shadowOf(Looper.getMainLooper()).idle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("图片已到保存"));
        // The toast text after its fixed prefix is the saved file's path.
        File saved = new File(toast.substring("图片已到保存".length()));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MiaoMuBao"), saved.getParentFile());
        // A width of 120 shows that the saved file is the camera shot.
        assertEquals(120, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void picker_aFullSelectionRefusesMore_singlePickAnswersAtOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Gallery.photos(app.getCacheDir(), 3);
        // PICK_PICTURE_COUNTS caps the selection at 2.
        PickMultiPictureActivity multi = Robolectric.buildActivity(PickMultiPictureActivity.class,
                new Intent(app, PickMultiPictureActivity.class).putExtra("PICK_PICTURE_COUNTS", 2)).setup().get();
        GridView grid = multi.findViewById(R.id.gv_pictures);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        // The third tap exceeds the cap, which gives the toast below and leaves two photos
        // selected.
        for (int cell = 0; cell < 3; cell++) {
            grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        }
        assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
        TextView done = multi.findViewById(R.id.tv_setting1);
        assertEquals("(2/2)完成", done.getText().toString());
        done.performClick();
        // newest first: the grid lists the gallery from its last photo back
        assertEquals(java.util.Arrays.asList(Gallery.paths.get(2), Gallery.paths.get(1)),
                shadowOf(multi).getResultIntent().getStringArrayListExtra("RESULT_MULTI_PICTURES"));

        // Without a count extra the picker works in single mode: the first tap ends it with a
        // result.
        PickMultiPictureActivity single = Robolectric.buildActivity(PickMultiPictureActivity.class,
                new Intent(app, PickMultiPictureActivity.class)).setup().get();
        GridView singleGrid = single.findViewById(R.id.gv_pictures);
        waitFor(() -> singleGrid.getAdapter().getCount() == 3);
        singleGrid.performItemClick(singleGrid.getAdapter().getView(0, null, singleGrid), 0, 0);
        assertTrue(single.isFinishing());
        // Cell 0 is the newest photo, the last one Gallery wrote.
        assertEquals(Gallery.paths.get(2), shadowOf(single).getResultIntent().getStringExtra("RESULT_SINGLE_PICTURE"));
    }

    @Test
    public void anotherUsersAlbum_showsTheirPhotosWithNoAddCellAndNoDelete() throws Exception {
        // my album holds one photo, uploaded and added as the album screen does
        java.io.File photo = Gallery.photos(app.getCacheDir(), 1).get(0);
        HttpRequest client = HttpClientManager.getClient();
        client.post(app, ApiRequestParams.apiUrl("/user/image/upload"), ApiRequestParams.uploadFilePathParams(photo.getPath()), callback);
        String url = new JSONObject(await()).getString("image");
        client.post(app, ApiRequestParams.apiUrl("/user/album/create"), ApiRequestParams.urlTitleParams(url, "企业相册"), callback);
        await();
        String myId = new JSONObject(get("/user", "x", "")).getJSONObject("user").getString("userid");

        // another user opens it from my home page
        client.post(app, ApiRequestParams.apiUrl("/sms/login/code"), HttpClientManager.newRequestWithParam("moblie", "13800000002"), callback);
        await();
        client.post(app, ApiRequestParams.apiUrl("/sms/login"), HttpClientManager.newRequest().put("moblie", "13800000002").put("code", server.smsCode("13800000002")), callback);
        HttpClientManager.saveLogin(app, new JSONObject(await()).getString("token"), "13800000002");
        HttpClientManager.refreshHeaders(app);
        // STRING_USER_ID opens the first account's album instead of the viewer's own.
        EnterprisePhoto2Activity album = Robolectric.buildActivity(EnterprisePhoto2Activity.class,
                new Intent(app, EnterprisePhoto2Activity.class).putExtra("STRING_USER_ID", myId)).setup().get();
        GridView grid = album.findViewById(R.id.gv_pictures);
        waitFor(() -> shown(grid, 0) == 80);
        assertEquals(80, shown(grid, 0));
        // One cell only: another user's album has no add cell.
        assertEquals(1, grid.getAdapter().getCount());
        // The delete icon is hidden but still takes up its space.
        assertEquals(android.view.View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.item_rec_iv_delete).getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(ShowImageActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
    }
}
