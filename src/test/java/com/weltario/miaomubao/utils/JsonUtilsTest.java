/*
 * Robolectric tests of reading JSON. A Supply built from a sparse object gets the default city and
 * plant state and reads a price given as text as a number. JsonUtils' getters fall back on
 * missing, null or unparsable values and follow dotted paths into nested objects. isSuccess is
 * true only for a message of exactly OK.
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilsTest {

    @Test
    public void aSupplyWithoutCityOrPlantStateGetsTheDefaults() throws Exception {
        Supply supply = new Supply(new JSONObject().put("sid", "s1").put("price", "12"));
        assertEquals("", supply.getCity());
        assertEquals(1, supply.getPlant_state());
        assertEquals(12, supply.getPrice());
    }

    @Test
    public void missingAndNullValuesFallBack() throws Exception {
        JSONObject json = new JSONObject("{\"n\":\"1.5\",\"s\":null,\"user\":{\"name\":\"a\"}}");
        // "1.5" given as text reads as 0, the fallback, not as 1 by truncation.
        assertEquals(0, (int) JsonUtils.getInt(json, "n"));
        assertEquals(7, (int) JsonUtils.getInt(json, "missing", 7));
        assertNull(JsonUtils.getString(json, "missing"));
        // A JSON null reads as empty text, while a missing key reads as null; a given fallback
        // replaces the null value.
        assertEquals("", JsonUtils.getString(json, "s"));
        assertEquals("x", JsonUtils.getString(json, "s", "x"));
        assertEquals("a", JsonUtils.getString(json, "user.name"));
        assertEquals(0, JsonUtils.length(JsonUtils.getArray(json, "missing")));
        assertNull(JsonUtils.getObject(json, "missing"));
    }

    @Test
    public void onlyMessageOkIsSuccess() {
        assertTrue(JsonUtils.isSuccess("{\"message\":\"OK\"}"));
        assertFalse(JsonUtils.isSuccess("{\"message\":\"ok\"}"));
        assertFalse(JsonUtils.isSuccess("not json"));
        assertFalse(JsonUtils.isSuccess(null));
    }
}
