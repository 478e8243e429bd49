/*
 * Reads the bundled region data through AreaDatabase, walking from province to city to district as
 * a region picker would. The test checks the province count, that Zhejiang's first city is
 * Hangzhou, and that Hangzhou lists West Lake district.
 */
package com.weltario.miaomubao.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.weltario.miaomubao.beans._City;
import com.weltario.miaomubao.beans._District;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.utils.AssetsDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AreaDatabaseTest {

    @Test
    public void regionPickerListsProvincesCitiesAndDistricts() {
        // AssetsDatabaseManager is initialised with the test's application before AreaDatabase is
        // fetched.
        AssetsDatabaseManager.init(RuntimeEnvironment.getApplication());
        AreaDatabase area = AreaDatabase.getInstance();
        List<_Province> provinces = area.getProvinces();
        assertEquals(34, provinces.size());
        _Province zhejiang = null;
        for (_Province p : provinces) {
            if ("浙江省".equals(p.getName())) {
                zhejiang = p;
            }
        }
        // If no province is named 浙江省, zhejiang stays null and this line throws a
        // NullPointerException rather than failing an assertion.
        List<_City> cities = area.getCities(zhejiang.getId());
        assertEquals("杭州市", cities.get(0).getName());
        boolean westLake = false;
        for (_District d : area.getDistricts(cities.get(0).getId())) {
            // With |=, the flag stays true once any district matches, so the order of districts
            // does not matter.
            westLake |= "西湖区".equals(d.getName());
        }
        assertTrue(westLake);
    }
}
