/*
 * Robolectric tests of ToastUtils' date, phone-number and image-URL helpers and of Supply's
 * remaining days. Server times in ISO form ending in Z are read as UTC, and other date texts as
 * local time. formatTime labels a past time by how long before a given now it was, and with two
 * times and a gap in seconds it leaves out the label for a message close to the one before.
 */
package com.weltario.miaomubao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.weltario.miaomubao.beans.Supply;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToastUtilsTest {

    @Test
    public void remainingDaysOfASupplyComeFromServerTimes() throws Exception {
        // 36 hours left rounds up to 2 days; the times are the server's UTC form.
        JSONObject json = new JSONObject().put("state", 1).put("expire_time", "2024-03-06T21:00:00Z");
        assertEquals(2, new Supply(json, "2024-03-05T09:00:00Z").calculateValid());
    }

    @Test
    public void serverTimesAreUtcAndLocalTextsAreLocal() {
        // The expected value is the UTC instant of the text, so the local time zone of the machine
        // running the test does not change it.
        assertEquals(1709629620000L, ToastUtils.parseDate("2024-03-05T09:07:00Z").getTime());
        Calendar local = Calendar.getInstance();
        local.setTime(ToastUtils.parseDate("2024-03-05 09:07"));
        assertEquals(9, local.get(Calendar.HOUR_OF_DAY));
        local.setTime(ToastUtils.parseDate("2024-03-05"));
        assertEquals(5, local.get(Calendar.DAY_OF_MONTH));
        assertNull(ToastUtils.parseDate("next week"));
        assertNull(ToastUtils.parseDate(""));
    }

    @Test
    public void listTimesSayHowLongAgo() {
        Date now = ToastUtils.parseDate("2024-03-05 12:00:00");
        assertEquals("刚刚", ToastUtils.formatTime(ToastUtils.parseDate("2024-03-05 11:59:30"), now));
        assertEquals("5分钟前", ToastUtils.formatTime(ToastUtils.parseDate("2024-03-05 11:55:00"), now));
        assertEquals("3小时前", ToastUtils.formatTime(ToastUtils.parseDate("2024-03-05 09:00:00"), now));
        // A time on the day before now shows 昨天 with the clock time; a time in an earlier year
        // shows only its date.
        assertEquals("昨天 20:15", ToastUtils.formatTime(ToastUtils.parseDate("2024-03-04 20:15:00"), now));
        assertEquals("2023-12-31", ToastUtils.formatTime(ToastUtils.parseDate("2023-12-31 20:15:00"), now));
    }

    @Test
    public void messagesCloseTogetherShareOneTimeLabel() {
        // 300 is the gap in seconds: 4 minutes apart gives no label and 6 minutes apart gives one.
        // A null earlier time with -1 gives one as well.
        assertEquals("", ToastUtils.formatTime("2024-03-05 12:00:00", "2024-03-05 12:04:00", 300));
        assertFalse(ToastUtils.formatTime("2024-03-05 12:00:00", "2024-03-05 12:06:00", 300).isEmpty());
        assertFalse(ToastUtils.formatTime(null, "2024-03-05 12:00:00", -1).isEmpty());
    }

    @Test
    public void phoneNumbersAreElevenDigitMobiles() {
        assertTrue(ToastUtils.isPhoneNumber("13812345678"));
        // Surrounding spaces are trimmed before the check. A number starting 12 fails, and so do
        // 10 or 12 digits.
        assertTrue(ToastUtils.isPhoneNumber(" 19912345678 "));
        assertFalse(ToastUtils.isPhoneNumber("12812345678"));
        assertFalse(ToastUtils.isPhoneNumber("1381234567"));
        assertFalse(ToastUtils.isPhoneNumber("138123456789"));
        assertFalse(ToastUtils.isPhoneNumber(null));
    }

    @Test
    public void thumbnailAndFullSizeUrls() {
        // getImageUrl inserts -320 before the extension, leaves a URL that already has it
        // unchanged, and leaves a URL whose last segment has no extension as it is, even though
        // its host has a dot. toFullUrl removes the mark.
        assertEquals("http://h/u/a-320.jpg", ToastUtils.getImageUrl("http://h/u/a.jpg"));
        assertEquals("http://h/u/a-320.jpg", ToastUtils.getImageUrl("http://h/u/a-320.jpg"));
        assertEquals("http://h.cn/u/a", ToastUtils.getImageUrl("http://h.cn/u/a"));
        assertEquals("http://h/u/a.jpg", ToastUtils.toFullUrl("http://h/u/a-320.jpg"));
    }
}
