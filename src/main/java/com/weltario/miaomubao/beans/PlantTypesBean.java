/*
 * Gson fills the id, the category name and the image field by name; there are no setters, and
 * missing keys leave 0 or null.
 */
package com.weltario.miaomubao.beans;

/**
 * One plant category of the plant_types list: its id, name and image.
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
