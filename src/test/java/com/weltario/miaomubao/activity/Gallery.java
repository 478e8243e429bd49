package com.weltario.miaomubao.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's photo gallery for the picture screens: real JPEG files on disk, listed by the media
 * provider (authority "media") that PickMultiPictureActivity queries, one row per file (_data, _id).
 */
final class Gallery {

    static final List<String> paths = new ArrayList<>();
    /** Whether the media provider was ever asked on the main thread, which a large library would freeze. */
    static volatile boolean queriedOnMainThread;
    private static final List<byte[]> contents = new ArrayList<>();

    /** Writes count photos (solid colours, 80x48) and makes the media provider list them. */
    static List<File> photos(File dir, int count) throws Exception {
        paths.clear();
        contents.clear();
        queriedOnMainThread = false;
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(dir, "DCIM_" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF208040 + i * 0x101010);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths.add(file.getPath());
            contents.add(java.nio.file.Files.readAllBytes(file.toPath()));
            files.add(file);
        }
        Robolectric.setupContentProvider(Provider.class, "media");
        return files;
    }

    /** Whether every photo of the gallery still holds what was written (attaching one leaves it as it is). */
    static boolean untouched() throws Exception {
        for (int i = 0; i < paths.size(); i++) {
            if (!java.util.Arrays.equals(contents.get(i), java.nio.file.Files.readAllBytes(new File(paths.get(i)).toPath()))) return false;
        }
        return true;
    }

    /**
     * Picks photos in the multi-pick screen the caller started (request 7101): taps the given cells
     * of its grid, then its "完成" button; returns the picker, finished with its result.
     */
    static PickMultiPictureActivity pick(Activity caller, int... cells) throws InterruptedException {
        Intent started = shadowOf(caller).getNextStartedActivity();
        PickMultiPictureActivity picker = Robolectric.buildActivity(PickMultiPictureActivity.class, started).setup().get();
        GridView grid = picker.findViewById(com.weltario.miaomubao.R.id.gv_pictures);
        LoggedInScreens.waitFor(() -> grid.getAdapter().getCount() == paths.size());
        for (int cell : cells) {
            grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        }
        picker.findViewById(com.weltario.miaomubao.R.id.tv_setting1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Hands the picker's result back to the screen that started it, as the system does. */
    static void returnTo(Activity caller, PickMultiPictureActivity picker) {
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media provider's image table: the photos written above, oldest first by _id. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) return null;
            queriedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            for (int i = 0; i < paths.size(); i++) cursor.addRow(new Object[]{paths.get(i), i + 1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
