/*
 * Feeds data-log entries to PlantDatabaseOperator and reads its plant table back with raw SQL.
 * Flag 1 with a full plant in msg adds the plant, and flag 4 with only its plantid removes it.
 * withoutPlant is public and static so that other tests can clear a plant before they start.
 */
package com.weltario.miaomubao.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.weltario.miaomubao.beans.DataLog;
import com.weltario.miaomubao.utils.AssetsDatabaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlantDatabaseOperatorTest {

    /**
     * Builds a DataLog from a JSON object in which id and obj are fixed at 1, flag picks the
     * operation, and msg holds the plant as a nested JSON string.
     */
    private static DataLog log(int flag, String msg) throws Exception {
        return new DataLog(new JSONObject().put("id", 1).put("flag", flag).put("obj", 1).put("msg", msg));
    }

    /**
     * The plant dictionary outlives a test: AssetsDatabaseManager (with the application it was first given) and
     * PlantDatabaseOperator (with its open database) are process-wide across Robolectric's per-test applications,
     * so a test that needs a plant absent removes it through the operator.
     */
    public static void withoutPlant(int plantid) throws Exception {
        AssetsDatabaseManager.init(RuntimeEnvironment.getApplication());
        // For plantid 7 the message is {"plantid":7} with flag 4, the same removal that the test
        // checks at its end.
        PlantDatabaseOperator.getInstance().processLog(log(4, "{\"plantid\":" + plantid + "}"));
    }

    @Test
    public void plantLogsFillAndPruneTheLocalDictionary() throws Exception {
        // The plant is removed first so that the insert starts from its absence, since the
        // dictionary kept from earlier tests may already hold plant 7.
        withoutPlant(7);
        PlantDatabaseOperator plants = PlantDatabaseOperator.getInstance();
        plants.processLog(log(1, "{\"plantid\":7,\"name\":\"银杏\",\"seq\":1,\"py\":\"yx\",\"unit\":\"株\"}"));
        // The operator's own rawQuery reads the table that processLog just wrote. Each cursor is
        // closed before the next query.
        Cursor cursor = plants.rawQuery("SELECT name, unit FROM plant WHERE plantid = ?", new String[]{"7"});
        assertTrue(cursor.moveToFirst());
        assertEquals("银杏", cursor.getString(0));
        assertEquals("株", cursor.getString(1));
        cursor.close();

        plants.processLog(log(4, "{\"plantid\":7}"));
        cursor = plants.rawQuery("SELECT name FROM plant WHERE plantid = ?", new String[]{"7"});
        // No row means the flag 4 entry deleted plant 7.
        assertFalse(cursor.moveToFirst());
        cursor.close();
    }
}
