package com.weltario.miaomubao.beans;

/**
 * A plant category of /plant/types: id, name and image url.
 */
public class PlantTypesBean {

    private int id;
    private String plant_type;
    private String media;

    public int getId() {
        return id;
    }

    public String getPlant_type() {
        return plant_type;
    }

    public String getMedia() {
        return media;
    }
}
