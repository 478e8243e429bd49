/*
 * Wraps a list of PlantTypesBean entries, which is null until setPlant_types is called.
 */
package com.weltario.miaomubao.beans;

import java.util.List;

public class PlantTypeEntity {
    private List<PlantTypesBean> plant_types;

    public List<PlantTypesBean> getPlant_types() {
        return plant_types;
    }

    public void setPlant_types(List<PlantTypesBean> plant_types) {
        this.plant_types = plant_types;
    }
}
