/*
 * An unchanging value that carries a chosen plant's id, name and unit back from the search; it is
 * Serializable, so it fits in an Intent or Bundle result.
 */
package com.weltario.miaomubao.beans;

import java.io.Serializable;

/**
 * A plant picked in the plant search: its dictionary id, name and unit.
 */
public class SearchPlant implements Serializable {

    private int id;
    private String name;
    private String unit;

    public SearchPlant(int id, String name, String unit) {
        this.id = id;
        this.name = name;
        this.unit = unit;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }
}
