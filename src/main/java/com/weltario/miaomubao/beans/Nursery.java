/*
 * Holds a user's nursery location, either read from a server JSON object or built from a map pick,
 * and derives two strings from it: a latitude,longitude key for the map marker and the joined
 * region name. The map-pick constructor sets only the coordinates and address parts. So id and
 * area stay 0, and name, postcode, media and create_userid stay null, until a full record is read
 * from JSON.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A nursery (苗圃) location of a user, as listed by /user/nurserys.
 */
public class Nursery implements Serializable {

    private int id;
    private String name, province, city, district, postcode, address, create_userid, media;
    private double longitude, latitude;
    private float area;

    public Nursery(JSONObject json) {
        id = JsonUtils.getInt(json, "id");
        name = JsonUtils.getString(json, "name");
        province = JsonUtils.getString(json, "province");
        city = JsonUtils.getString(json, "city");
        district = JsonUtils.getString(json, "district");
        postcode = JsonUtils.getString(json, "postcode");
        address = JsonUtils.getString(json, "address");
        create_userid = JsonUtils.getString(json, "create_userid");
        media = JsonUtils.getString(json, "media");
        longitude = JsonUtils.getDouble(json, "longitude");
        latitude = JsonUtils.getDouble(json, "latitude");
        area = JsonUtils.getFloat(json, "area");
    }

    /**
     * A place picked on the map: the district and the rest of the address, no id yet.
     */
    public Nursery(double longitude, double latitude, String province, String city, String district, String address) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.province = province;
        this.city = city;
        this.district = district;
        this.address = address;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getAddress() {
        return address;
    }

    public String getCreate_userid() {
        return create_userid;
    }

    public String getMedia() {
        return media;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public float getArea() {
        return area;
    }

    /** Key of the map marker: "latitude,longitude". */
    public String getLatLngString() {
        // Doubles are joined in Java's default format; for example, latitude 30.25 and longitude
        // 120.1 give "30.25,120.1". Two keys match only if they were built from the same double
        // values.
        return latitude + "," + longitude;
    }

    /** Province, city and district, the ones present, joined. */
    public String getPCD() {
        StringBuilder builder = new StringBuilder();
        // Null and empty parts are skipped, with no separator between parts. For example, province
        // "P", city null and district "D" give "PD"; if all three are missing, the result is an
        // empty string.
        for (String s : new String[]{province, city, district}) {
            if (s != null && s.length() > 0) {
                builder.append(s);
            }
        }
        return builder.toString();
    }
}
