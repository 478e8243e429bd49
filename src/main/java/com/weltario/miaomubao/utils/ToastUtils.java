/*
 * Everything is static except getWeekDay, which is reached through getInstance(). Many methods are
 * aliases that only forward to one implementation, so changing that one changes every alias. Two
 * pieces of state are shared. loadingDialogs keeps at most one loading dialog per activity.
 * appContext is set by createImagePath and read by getCameraIntent, so on API 24 and up a path
 * must be made before its camera intent. The date helpers create a new SimpleDateFormat on every
 * call.
 */
package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.weltario.miaomubao.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * The small helpers most screens share: toasts, the loading dialog, image urls, camera intents
 * and temporary image files, bitmap decoding and saving, the pick-image popup, date text, input
 * and phone checks and the package info.
 */
public class ToastUtils {

    /**
     * Passed to FileProvider.getUriForFile; it must match the authority of the FileProvider the
     * app declares, or getUriForFile throws IllegalArgumentException.
     */
    private static final String FILE_PROVIDER = "com.weltario.miaomubao.fileProvider";
    /** Server times are ISO-8601 UTC, e.g. "2024-03-05T09:07:00Z". */
    private static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /** Local texts the app builds itself, longest first. */
    private static final String[] LOCAL_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
    /**
     * Anchored at both ends, so the whole trimmed text must be the number; inner spaces or a
     * leading +86 fail.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern LINK = Pattern.compile("(https?://|www\\.)\\S+|[a-zA-Z0-9-]+\\.(com|cn|net|org|cc|top|xyz)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Sunday comes first to line up with Calendar.DAY_OF_WEEK, where Sunday is 1.
     */
    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * An entry lives from the first showLoading for an activity until its dialog is dismissed by
     * any route.
     */
    private static final Map<Activity, ProgressDialog> loadingDialogs = new WeakHashMap<>();
    /** Kept by createImagePath, whose files getCameraIntent hands to the camera app. */
    private static Context appContext;
    private static final ToastUtils INSTANCE = new ToastUtils();

    public static ToastUtils getInstance() {
        return INSTANCE;
    }

    // ---- toasts ----

    public static void show(Context context, String msg) {
        // showToast, showMessage and showTextToast below all forward here, so they behave the
        // same.
        ToastUtil.showToast(context, msg);
    }

    public static void showToast(Context context, String msg) {
        show(context, msg);
    }

    public static void showMessage(Context context, String msg) {
        show(context, msg);
    }

    public static void showTextToast(Context context, String msg) {
        show(context, msg);
    }

    // ---- loading dialog, one per activity ----

    public static void showLoading(Activity activity, String msg) {
        // A null or finishing activity gets no dialog, since its window may be going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A dialog already kept for this activity is reused, so a second call only changes the
        // message.
        ProgressDialog dialog = loadingDialogs.get(activity);
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            // Touches outside don't close it, but Back still cancels it, which runs the dismiss
            // listener below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // The entry is removed only if it still points to this dialog, so a late
                    // dismissal never drops a newer dialog kept for the same activity.
                    if (loadingDialogs.get(activity) == d) {
                        loadingDialogs.remove(activity);
                    }
                }
            });
            loadingDialogs.put(activity, dialog);
        }
        dialog.setMessage(msg);
        // show runs only when the dialog is hidden, so repeated calls keep a single visible
        // dialog.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismissLoading(Activity activity) {
        // Removed before dismissing, so the listener above finds nothing to remove; when no dialog
        // is kept, the call does nothing.
        ProgressDialog dialog = loadingDialogs.remove(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * hideLoading, dismiss and dismissProgress are other names for dismissLoading.
     */
    public static void hideLoading(Activity activity) {
        dismissLoading(activity);
    }

    public static void dismiss(Activity activity) {
        dismissLoading(activity);
    }

    public static void dismissProgress(Activity activity) {
        dismissLoading(activity);
    }

    // ---- image urls: lists load the "-320" thumbnail, full views the original ----

    /** The thumbnail url: "-320" before the extension, e.g. ".../a.jpg" gives ".../a-320.jpg". */
    public static String getImageUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int dot = url.lastIndexOf('.');
        // The dot must fall after the last "/", or the last segment has no extension and the url
        // is returned unchanged. A name already ending in "-320" isn't suffixed twice. A dot under
        // index 4 gives a negative offset, for which startsWith is false.
        if (dot <= url.lastIndexOf('/') || url.startsWith("-320", dot - 4)) {
            return url;
        }
        return url.substring(0, dot) + "-320" + url.substring(dot);
    }

    public static String getImageUrl(int id) {
        // A number has no dot, so the id text comes back unchanged: 15 gives "15".
        return getImageUrl(String.valueOf(id));
    }

    /** The original-size url, without a "-320" thumbnail suffix. */
    public static String toFullUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int dot = url.lastIndexOf('.');
        // dot > 4 keeps the offset from going negative. For example, ".../a-320.jpg" gives
        // ".../a.jpg", and a url without "-320" comes back unchanged.
        if (dot > 4 && url.startsWith("-320", dot - 4)) {
            return url.substring(0, dot - 4) + url.substring(dot);
        }
        return url;
    }

    // ---- camera and temporary image files ----

    /** An intent that has the camera write a photo to path, a file made by createImagePath. */
    public static Intent getCameraIntent(String path) {
        File file = new File(path);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(appContext, FILE_PROVIDER, file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app gets write access to the uri it must fill, and read access too.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * getCaptureIntent, cameraIntent and getTakePhotoIntent are other names for getCameraIntent.
     */
    public static Intent getCaptureIntent(String path) {
        return getCameraIntent(path);
    }

    public static Intent cameraIntent(String path) {
        return getCameraIntent(path);
    }

    public static Intent getTakePhotoIntent(String path) {
        return getCameraIntent(path);
    }

    /** The path of the temporary image file number index in the app's cache folder. */
    public static String createImagePath(Context context, int index) {
        // Kept for getCameraIntent; as the application context, it outlives the calling screen.
        appContext = context.getApplicationContext();
        // getExternalCacheDir is null when external storage is unavailable, so the internal cache
        // is used instead.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The same index always gives the same path, so 2 gives "tmp_image_2.jpg" and a new photo
        // in a slot replaces the old one.
        return new File(dir, "tmp_image_" + index + ".jpg").getAbsolutePath();
    }

    /**
     * The first camera slot (a createImagePath file) whose saved copy, as copies maps it, is not
     * among the held images; with every slot held, the one at the held count.
     */
    public static String freeCameraSlot(String[] slots, Map<String, String> copies, List<String> held) {
        for (String slot : slots) {
            // A slot never copied maps to null, which held doesn't contain, so it counts as free.
            // For example, with slot 0's copy held and slot 1 never copied, slot 1 is returned.
            if (!held.contains(copies.get(slot))) return slot;
        }
        return slots[held.size()];
    }

    /**
     * Another name for createImagePath, including its setting of appContext.
     */
    public static String imageFilePath(Context context, int index) {
        return createImagePath(context, index);
    }

    // ---- bitmaps ----

    /** Decodes the image at path, halved until neither side exceeds 1280 pixels. */
    public static Bitmap decodeBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles until both sides fit. A 4000x3000 photo goes 1, 2, 4, since 4000/2 is 2000 but
        // 4000/4 is 1000, giving about 1000x750. Powers of two suit inSampleSize, which the
        // decoder rounds down to one anyway.
        while (options.outWidth / sample > 1280 || options.outHeight / sample > 1280) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSmallerFromFile(String path) {
        return decodeBitmap(path);
    }

    /** Scales bitmap down so its longer side is at most maxSide; recycle frees the original. */
    public static Bitmap shrinkImage(Bitmap bitmap, int maxSide, boolean recycle) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Already small enough: the same bitmap comes back and recycle is ignored.
        if (w <= maxSide && h <= maxSide) {
            return bitmap;
        }
        // The longer side sets the scale: 2000x1000 with maxSide 1000 gives 0.5 and 1000x500.
        float scale = (float) maxSide / Math.max(w, h);
        // Math.max stops a thin side from rounding to 0: 4000x1 with maxSide 1000 gives 1000x1
        // instead of 1000x0.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        if (recycle && small != bitmap) {
            bitmap.recycle();
        }
        return small;
    }

    /**
     * Writes bitmap as a JPEG of the given quality to a file of the app's cache folder named after
     * path, the picture it was decoded from (a gallery original stays as it is), and returns that
     * file's path, or null on failure.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String path, int quality) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return null;
        }
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // Named by the hash of path, so saving again from the same source overwrites the same
        // file.
        File file = new File(dir, "compressed_" + Integer.toHexString(path.hashCode()) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * compressBitmap, compressImage, compressBitmapToFile, saveThumbnail and saveBitmapToFile all
     * forward to saveBitmap unchanged.
     */
    public static String compressBitmap(Context context, Bitmap bitmap, String path, int quality) {
        return saveBitmap(context, bitmap, path, quality);
    }

    public static String compressImage(Context context, Bitmap bitmap, String path, int quality) {
        return saveBitmap(context, bitmap, path, quality);
    }

    public static String compressBitmapToFile(Context context, Bitmap bitmap, String path, int quality) {
        return saveBitmap(context, bitmap, path, quality);
    }

    public static String saveThumbnail(Context context, Bitmap bitmap, String path, int quality) {
        return saveBitmap(context, bitmap, path, quality);
    }

    public static String saveBitmapToFile(Context context, Bitmap bitmap, String path, int quality) {
        return saveBitmap(context, bitmap, path, quality);
    }

    // ---- popups ----

    /**
     * The "take photo / pick from album / cancel" popup at the bottom of the screen; its views
     * tv_takeImage, tv_pickImage, tv_cancel and the blank area v_pick_img_pop_blank report their
     * clicks to listener.
     */
    public static PopupWindow createPickImagePopup(Activity activity, View.OnClickListener listener) {
        // Inflated with no parent, so the popup's size comes from createPopupWindow rather than
        // the layout root.
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_pick_image, null);
        view.findViewById(R.id.tv_takeImage).setOnClickListener(listener);
        view.findViewById(R.id.tv_pickImage).setOnClickListener(listener);
        view.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        view.findViewById(R.id.v_pick_img_pop_blank).setOnClickListener(listener);
        // Full screen, so the blank area covers the rest of the screen and a tap there reaches
        // listener, which decides whether to dismiss.
        return createPopupWindow(view, true);
    }

    /** A focusable popup of view: the whole screen when fullScreen, else the view's own size. */
    public static PopupWindow createPopupWindow(View view, boolean fullScreen) {
        return createPopupWindow(view, fullScreen, 0);
    }

    public static PopupWindow createPopupWindow(View view, boolean fullScreen, int animationStyle) {
        int size = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        // A transparent background lets the view's own layout show; outside touches are enabled in
        // the overload below.
        return createPopupWindow(view, size, size, animationStyle, new ColorDrawable(0x00000000), true);
    }

    public static PopupWindow createPopupWindow(View view, int width, int height, int animationStyle, Drawable background, boolean focusable) {
        PopupWindow popup = new PopupWindow(view, width, height, focusable);
        popup.setBackgroundDrawable(background);
        popup.setOutsideTouchable(true);
        // 0 leaves the popup's default animation in place.
        if (animationStyle != 0) {
            popup.setAnimationStyle(animationStyle);
        }
        return popup;
    }

    // ---- dates ----

    /**
     * Reads a server time ("2024-03-05T09:07:00Z", UTC) or a local text ("2024-03-05 09:07:00",
     * "2024-03-05 09:07", "2024-03-05"). Returns null for null, empty or unreadable text.
     */
    public static Date parseDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Trimmed so surrounding spaces don't break the strict patterns.
        text = text.trim();
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps state and isn't
            // thread-safe. Non-lenient parsing rejects values such as month 13 instead of rolling
            // them over.
            SimpleDateFormat server = new SimpleDateFormat(SERVER_PATTERN, Locale.CHINA);
            // The 'Z' in the pattern is a literal letter, so the UTC zone has to be set here.
            server.setTimeZone(TimeZone.getTimeZone("UTC"));
            server.setLenient(false);
            return server.parse(text);
        } catch (ParseException ignored) {
        }
        // Longest first, because parse reads a prefix and ignores the rest: "yyyy-MM-dd" tried
        // first would accept "2024-03-05 09:07" and lose the time. These texts are read in the
        // device's time zone.
        for (String pattern : LOCAL_PATTERNS) {
            try {
                SimpleDateFormat local = new SimpleDateFormat(pattern, Locale.CHINA);
                local.setLenient(false);
                return local.parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public static Date getDateFromNormalString(String text) {
        return parseDate(text);
    }

    /** "yyyy-MM-dd" of the date. */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /** "yyyy-MM-dd" of a server time or a date text; text that can't be read comes back as it is. */
    public static String formatDate(String text) {
        Date date = parseDate(text);
        // Unreadable text is returned as it is, and null as "".
        return date == null ? (text == null ? "" : text) : formatDate(date);
    }

    /**
     * How long ago a server time was, for lists: "刚刚" under a minute, "n分钟前" under an hour,
     * "n小时前" the same day, "昨天 HH:mm", "MM-dd" this year, else "yyyy-MM-dd".
     */
    public static String formatTime(String text) {
        Date date = parseDate(text);
        return date == null ? (text == null ? "" : text) : formatTime(date);
    }

    public static String formatTime(Date date) {
        return formatTime(date, new Date());
    }

    /**
     * now is a parameter so labels can be computed for a fixed moment; the public overload passes
     * the current time.
     */
    static String formatTime(Date date, Date now) {
        // Negative for a future date, which skips the two minute branches below.
        long seconds = (now.getTime() - date.getTime()) / 1000;
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        today.setTime(now);
        boolean sameYear = then.get(Calendar.YEAR) == today.get(Calendar.YEAR);
        // The day-of-year difference is only meaningful within one year, so each use checks
        // sameYear. A time from 31 December seen on 1 January more than an hour later falls
        // through to "yyyy-MM-dd".
        int dayDiff = today.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
        if (seconds >= 0 && seconds < 60) {
            return "刚刚";
        }
        // For example, now 10:00 and date 09:15 give 2700 s, which is "45分钟前".
        if (seconds >= 0 && seconds < 3600) {
            return seconds / 60 + "分钟前";
        }
        // For example, date 06:00 with now 10:00 gives 14400 s, which is "4小时前"; seconds > 0 keeps
        // later times today out of this branch.
        if (sameYear && dayDiff == 0 && seconds > 0) {
            return seconds / 3600 + "小时前";
        }
        // Checked after the hour branch, so 23:00 yesterday seen at 00:30 (5400 s) gives "昨天
        // 23:00".
        if (sameYear && dayDiff == 1) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        if (sameYear) {
            return new SimpleDateFormat("MM-dd", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /**
     * The time label of a message in a conversation: empty when the previous message (last, may
     * be null) is at most gapSeconds older, so close messages share one label; otherwise
     * "HH:mm" for today, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(String last, String current, int gapSeconds) {
        Date date = parseDate(current);
        if (date == null) {
            return "";
        }
        Date lastDate = parseDate(last);
        // The * 1000L keeps the product in long arithmetic. With gap 300, messages at 09:00 and
        // 09:04 (240 s) give "". A current time before last also gives "", and a negative gap
        // turns grouping off.
        if (lastDate != null && gapSeconds >= 0 && date.getTime() - lastDate.getTime() <= gapSeconds * 1000L) {
            return "";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        String pattern;
        // Compared against the device's current time. The year is checked first because
        // day-of-year alone would match the same date in another year.
        if (then.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (then.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /** "MM月dd日 HH:mm开始" for the start time of an event. */
    public static String formatStartTime(Date date) {
        return new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(date) + "开始";
    }

    /** The local time now, "yyyy-MM-dd HH:mm:ss" (parseDate reads it back). */
    public static String getCurrentTime() {
        // Uses the local time zone, whereas server times parse as UTC.
        return new SimpleDateFormat(LOCAL_PATTERNS[0], Locale.CHINA).format(new Date());
    }

    /** The day of the week of a time in milliseconds, e.g. "星期一". */
    public String getWeekDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
        // WEEK_DAYS: a Monday gives index 1, "星期一".
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    // ---- input ----

    /**
     * True (and a toast naming the field) when the text of input is empty or shorter than
     * minLength characters once trimmed.
     */
    public static boolean isInputInvalid(Context context, EditText input, String name, int minLength) {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            show(context, name + "不能为空");
            return true;
        }
        // length counts UTF-16 units, so an emoji outside the basic plane counts as two
        // characters.
        if (text.length() < minLength) {
            show(context, name + "不能少于" + minLength + "个字");
            return true;
        }
        return false;
    }

    public static boolean checkInput(Context context, EditText input, String name, int minLength) {
        // Same result as isInputInvalid: true means the input failed and a toast was shown.
        return isInputInvalid(context, input, name, minLength);
    }

    /** A mainland mobile number: 11 digits starting with 13 to 19. */
    public static boolean isPhoneNumber(String phone) {
        // null is never a number, and surrounding spaces are trimmed before matching.
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    /** True when the text holds a web address. */
    public static boolean containsLink(String text) {
        // Uses find rather than matches, so a link anywhere in the text counts.
        return text != null && LINK.matcher(text).find();
    }

    /** The text, or "" for null. */
    public static String safeText(String text) {
        return text == null ? "" : text;
    }

    // ---- misc ----

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns an empty PackageInfo rather than null, so callers read a null versionName
            // and versionCode 0 instead of failing on the object itself.
            return new PackageInfo();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Any connected network counts, unlike NetworkUtil.isWifi.
        return info != null && info.isConnected();
    }

    /** The last path segment of a url, without its query; "" when there is none. */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * The hex SHA-1 of a file's bytes (the upload's vcode). A file that can't be read throws, as
     * the callers expect (FileNotFoundException for a missing one).
     */
    public static String getFileSha1(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file; the fixed buffer keeps memory flat for large
            // files.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x prints a byte unsigned with a leading zero, so 0x0A gives "0a" and the
                // result is always 40 hex digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }
    }

    /** The string resource resId, or "" when there is none (resId 0). */
    public static String getString(Context context, int resId) {
        // getString(0) would throw Resources.NotFoundException, so 0 is answered with "" first.
        if (resId == 0) {
            return "";
        }
        return context.getString(resId);
    }
}
