/*
 * Saves bitmaps as JPEG files into a pictures directory and has the system media scanner index
 * them. resolveDirectory prefers a named folder under the shared Pictures directory and falls back
 * to the app's own external Pictures directory. Either lookup returns null when external storage
 * is not mounted or the folder cannot be created. saveBitmap writes into that directory and then
 * starts a SingleMediaScanner, which connects, scans the one file and disconnects.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaUtil {

    /**
     * 优先使用公共储存 Pictures/[saveFolderName]
     *
     * 不可用时使用应用内存储 Android/data/[应用包名]/files/Pictures
     *
     * @param saveFolderName
     * @return
     */

    //目录获取规范
    public static File resolveDirectory(Context context,String saveFolderName) {
        File file = getPublicPicturesDir(saveFolderName);
        // The fallback ignores saveFolderName, so files land directly in the app's Pictures
        // directory.
        if (file == null) file = getExternalPicturesDir(context);
        return file;
    }

    //应用外部存储目录
    public static File getExternalPicturesDir(Context context) {
        if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        // getExternalFilesDir may itself return null, which is passed through to the caller.
        File file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (file != null && !file.exists()) {
            if (!file.mkdirs()) {
                LogUtils.error("failed to create directory");
                return null;
            }
        }
        return file;
    }

    //共享目录
    public static File getPublicPicturesDir(String saveFolderName) {
        if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(root, saveFolderName);
        // An existing folder is reused; mkdirs also creates any missing parent directories.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtils.error("failed to create directory");
                return null;
            }
        }
        return file;
    }


    /**
     * 通知媒体库扫描文件
     *
     * @param context
     * @param file
     */
    public static void scanMedia(Context context, File file) {
        new SingleMediaScanner(context.getApplicationContext(), file);
    }

    /**
     * 保存bitmap文件
     *
     * @param bitmap
     * @param filename
     * @return
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String saveFolder, String filename) {
        File dir = MediaUtil.resolveDirectory(context, saveFolder);
        if (dir == null) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // An existing file with this name is truncated and overwritten.
        File file = new File(dir + File.separator + filename);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file.getPath());
            // Quality 100 is the highest JPEG setting; a false return from compress is reported to
            // the caller as null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                return null;
            }
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early returns inside the try; a close failure is
            // only printed.
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Scans and returns the path only when the bitmap was written.
        MediaUtil.scanMedia(context, file);
        return file.getPath();
    }

    /**
     * Each instance scans a single file: it connects in the constructor, scans once connected and
     * disconnects on completion.
     */
    private static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context.getApplicationContext(), this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
        }

    }

}
