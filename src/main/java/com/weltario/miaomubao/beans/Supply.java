/*
 * Holds one supply listing read from a JSON object: its measurements, location, price, state and
 * expiry, plus two flags for checked and refreshed status. The JSON constructor fills every field
 * through JsonUtils and keeps an optional reference time, which calculateValid later compares
 * against expire_time. The nested SupplyFilter collects query clauses in insertion order, each
 * tagged with and or or, together with an order-by string and a page counter. It renders them as a
 * JSON string with parameters, values, orderby and page keys. The filter is mutable, and its page
 * counter can advance each time it is rendered.
 */
package com.weltario.miaomubao.beans;

import android.text.TextUtils;

import com.weltario.miaomubao.interfaces.Checkable;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Supply implements Serializable, Checkable {
    private long seq;//编号
    private long height;//苗高
    private long chest_diameter;//胸径
    private long ground_diameter;//地径
    private long crown_range;//冠幅
    private String create_time;//发布时间
    private String plant_name;//名称
    private String unit;//规格
    private String city;//市
    private String district;//区
    private String media;//媒体
    private String last_time;//最近出现时间
    private String sid;//编号
    private String province;//省/市
    private String create_ip;//ip
    private String remark;//备注
    private int plant_state;//苗木状态
    private int plantid;//苗木id
    private int id;//id
    private int favorite_state;//是否被收藏
    private int version;//版本
    private int quantity;//数量
    private int price;//价格
    private XUser create_user;//创建人
    private String postcode;//邮编
    private String py;//拼音
    private int digital;//数据标识
    private int favorite_id;
    private int name_type;//名称类型
    private int plant_type_id;//种类id
    private int state;//状态
    private String review;//检验
    private String plant_type;//种类/苗木类型
    private String plant_type_media;//种类媒体
    private String expire_time;//到期时间
    private String tags;//标签
    private int view_count;//查看数量

    /**
     * The checked and refreshed flags are set only through these accessors, never from JSON, and
     * both start false. They are not transient, so they are serialized together with the listing
     * data.
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    public void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    private boolean checked = false;//通知当前是否选中的状态
    private boolean refreshed = false;//通知当前是否更新的状态

    /**
     * Returns the days left before expire_time, counted from the time value given to the
     * constructor or to setTime (now when there is none, as the one-argument constructor leaves
     * it), and rounded up. For state 2 or 4 it returns -1 without looking at either date.
     * expire_time must parse, since it is dereferenced with no null check.
     */
    public int calculateValid() {//剩余有效天数
        if (state != 2 && state != 4) {
            Date date = TextUtils.isEmpty(time) ? new Date() : ToastUtils.parseDate(time);
            Date date2 = ToastUtils.parseDate(expire_time);
            long diff = date2.getTime() - date.getTime();
            // The millisecond difference is turned into days in float and cast to int, which
            // truncates toward zero. A gap of 36 hours gives 1.5 + 0.99 = 2.49, so 2. Exactly 24
            // hours gives 1.99, so 1. An expiry 12 hours in the past gives -0.5 + 0.99 = 0.49, so
            // 0.
            return (int) (diff / 1000f / 60 / 60 / 24 + 0.99f);
        } else {
            return -1;
        }
    }

    public long getChest_diameter() {
        return chest_diameter;
    }

    public String getCity() {
        return city;
    }

    public String getCreate_ip() {
        return create_ip;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public long getCrown_range() {
        return crown_range;
    }

    public int getDigital() {
        return digital;
    }

    public String getDistrict() {
        return district;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public int getFavorite_id() {
        return favorite_id;
    }

    public int getFavorite_state() {
        return favorite_state;
    }

    public long getGround_diameter() {
        return ground_diameter;
    }

    public long getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getLast_time() {
        return last_time;
    }

    public String getMedia() {
        return media;
    }

    /**
     * Parses the stored media text through Media_ on every call and keeps no parsed copy, so a
     * later setMedia is reflected on the next call.
     */
    public List<Media_> getMediaList() {
        return Media_.parseJsonArray(this.media);
    }

    public int getName_type() {
        return name_type;
    }

    public String getPlant_name() {
        return plant_name;
    }

    public int getPlant_state() {
        return plant_state;
    }

    public String getPlant_type() {
        return plant_type;
    }

    public int getPlant_type_id() {
        return plant_type_id;
    }

    public String getPlant_type_media() {
        return plant_type_media;
    }

    public int getPlantid() {
        return plantid;
    }

    public String getPostcode() {
        return postcode;
    }

    public int getPrice() {
        return price;
    }

    public String getProvince() {
        return province;
    }

    public String getPy() {
        return py;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getRemark() {
        return remark;
    }

    public String getReview() {
        return review;
    }

    public long getSeq() {
        return seq;
    }

    public String getSid() {
        return sid;
    }

    public int getState() {
        return state;
    }

    public String getTags() {
        return tags;
    }

    public String getTime() {
        return time;
    }

    public String getUnit() {
        return unit;
    }

    public int getVersion() {
        return version;
    }

    public int getView_count() {
        return view_count;
    }

    public void setChest_diameter(long chest_diameter) {
        this.chest_diameter = chest_diameter;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCreate_ip(String create_ip) {
        this.create_ip = create_ip;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    public void setCrown_range(long crown_range) {
        this.crown_range = crown_range;
    }

    public void setDigital(int digital) {
        this.digital = digital;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }

    public void setFavorite_id(int favorite_id) {
        this.favorite_id = favorite_id;
    }

    public void setFavorite_state(int favorite_state) {
        this.favorite_state = favorite_state;
    }

    public void setGround_diameter(long ground_diameter) {
        this.ground_diameter = ground_diameter;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLast_time(String last_time) {
        this.last_time = last_time;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setName_type(int name_type) {
        this.name_type = name_type;
    }

    public void setPlant_name(String plant_name) {
        this.plant_name = plant_name;
    }

    public void setPlant_state(int plant_state) {
        this.plant_state = plant_state;
    }

    public void setPlant_type(String plant_type) {
        this.plant_type = plant_type;
    }

    public void setPlant_type_id(int plant_type_id) {
        this.plant_type_id = plant_type_id;
    }

    public void setPlant_type_media(String plant_type_media) {
        this.plant_type_media = plant_type_media;
    }

    public void setPlantid(int plantid) {
        this.plantid = plantid;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setPy(String py) {
        this.py = py;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setView_count(int view_count) {
        this.view_count = view_count;
    }

    public Supply() {
    }

    public Supply(JSONObject jsonObject) {
        this(jsonObject, null);
    }

    /**
     * Reads every field from the JSON through JsonUtils. Missing keys fall back to the helper
     * defaults. City and plant_state pass explicit defaults: an empty string for city and 1 for
     * plant_state. The time argument is stored as given and is not taken from the JSON. It may be
     * null, as the one-argument constructor passes, and calculateValid then counts from now.
     */
    public Supply(JSONObject jsonObject, String time) {
        this.seq = JsonUtils.getLong(jsonObject, "seq");
        this.height = JsonUtils.getLong(jsonObject, "height");
        this.chest_diameter = JsonUtils.getLong(jsonObject, "chest_diameter");
        this.ground_diameter = JsonUtils.getLong(jsonObject, "ground_diameter");
        this.crown_range = JsonUtils.getLong(jsonObject, "crown_range");
        this.create_time = JsonUtils.getString(jsonObject, "create_time");
        this.plant_name = JsonUtils.getString(jsonObject, "plant_name");
        this.unit = JsonUtils.getString(jsonObject, "unit");
        this.city = JsonUtils.getString(jsonObject, "city", "");
        this.district = JsonUtils.getString(jsonObject, "district");
        this.media = JsonUtils.getString(jsonObject, "media");
        this.last_time = JsonUtils.getString(jsonObject, "last_time");
        this.sid = JsonUtils.getString(jsonObject, "sid");
        this.province = JsonUtils.getString(jsonObject, "province");
        this.create_ip = JsonUtils.getString(jsonObject, "create_ip");
        this.remark = JsonUtils.getString(jsonObject, "remark");
        this.plant_state = JsonUtils.getInt(jsonObject, "plant_state", 1);
        this.plantid = JsonUtils.getInt(jsonObject, "plantid");
        this.id = JsonUtils.getInt(jsonObject, "id");
        this.favorite_state = JsonUtils.getInt(jsonObject, "favorite_state");
        this.version = JsonUtils.getInt(jsonObject, "version");
        this.quantity = JsonUtils.getInt(jsonObject, "quantity");
        this.price = JsonUtils.getInt(jsonObject, "price");
        // An XUser is built here even when the create_user key is absent, so create_user is never
        // null after this constructor. It receives the raw string value, and what it makes of that
        // is up to XUser.
        this.create_user = new XUser(JsonUtils.getString(jsonObject, "create_user"));
        this.postcode = JsonUtils.getString(jsonObject, "postcode");
        this.py = JsonUtils.getString(jsonObject, "py");
        this.digital = JsonUtils.getInt(jsonObject, "digital");
        this.favorite_id = JsonUtils.getInt(jsonObject, "favorite_id");
        this.name_type = JsonUtils.getInt(jsonObject, "name_type");
        this.plant_type_id = JsonUtils.getInt(jsonObject, "plant_type_id");
        this.state = JsonUtils.getInt(jsonObject, "state");
        this.review = JsonUtils.getString(jsonObject, "review");
        this.plant_type = JsonUtils.getString(jsonObject, "plant_type");
        this.plant_type_media = JsonUtils.getString(jsonObject, "plant_type_media");
        this.expire_time = JsonUtils.getString(jsonObject, "expire_time");
        this.tags = JsonUtils.getString(jsonObject, "tags");
        this.view_count = JsonUtils.getInt(jsonObject, "view_count");
        this.time = time;
    }

    //发布 / 审核时间
    private String time;

    /**
     * Builds a query description as an ordered set of clauses. Each clause has a parameter
     * expression, the logic that joins it to the clause before it, and a value. A sort string and
     * a 1-based page number go with the clauses. The sort string and page are kept in final
     * one-element arrays, so their single slot can be rewritten while the field itself stays
     * final.
     */
    public static class SupplyFilter {
        public Object mTag = null;
        /**
         * Insertion order matters: toJsonObjectString walks the keys in this order, which keeps
         * the clause text and the values array aligned. A key is identified by its logic and
         * parameter text, so putting the same parameter with the same logic again replaces its
         * value in place. The clause keeps its first position in that case.
         */
        private final LinkedHashMap<SupplyFilter.WithLogic, Object> mExpressionValues = new LinkedHashMap<>();
        private final String[] mOrderBy = {""};
        private final int[] mPage = {1};

        /**
         * 内部使用 要注意复写equal方法 否则使用(HashMap).put时每次都要做remove操作 mExpressionValues.remove(p);
         */
        private static class WithLogic {
            /**
             * The connectors carry their surrounding spaces so they can be appended directly
             * between two clause texts.
             */
            private static final String AND = " and ";
            private static final String OR = " or ";
            private String parameters;
            private String logic;

            /**
             * A new key is AND until or() or logic() changes it. This default is why
             * getAndParameter and removeAndParameter can look keys up without calling and().
             */
            public WithLogic(String parameters) {
                this.parameters = parameters;
                this.logic = WithLogic.AND;
            }

            SupplyFilter.WithLogic and() {
                logic = WithLogic.AND;
                return this;
            }

            @Override
            public boolean equals(Object obj) {
                // Two keys are equal when they are the same instance or their hash codes match.
                // Because hashCode is built from the logic and parameter text, a freshly built key
                // finds the stored entry.
                return super.equals(obj) || (!(obj == null) && (obj.hashCode() == this.hashCode()));
            }

            @Override
            public int hashCode() {
                // For parameter "price > ?" as AND, the hashed text is " and  price > ?", and as
                // OR it is " or  price > ?". The same parameter under the two connectors is
                // therefore stored as two separate entries.
                String and = this.logic + " " + this.parameters;
                return and.hashCode();
            }

            SupplyFilter.WithLogic logic(String logic) {
                // Only the text "or", trimmed and in any case, selects OR: " OR " gives or, while
                // null, "and" or "xor" give and.
                return (logic == null) || (!"or".equalsIgnoreCase(logic.trim())) ? this.and() : this.or();
            }

            SupplyFilter.WithLogic or() {
                logic = WithLogic.OR;
                return this;
            }
        }

        /**
         * All pairs share the single logic argument, and parameters are used untrimmed. When
         * either array is null or the lengths differ, no clause is added, but the sort string is
         * still stored. A null orderby is left out when rendering, because TextUtils.isEmpty
         * treats null as empty. When a parameter name repeats, only its last value is kept.
         */
        public static SupplyFilter parser(String[] parameters, String[] values, String logic, String orderby) {
            SupplyFilter input = new SupplyFilter();
            if (parameters != null && values != null && parameters.length == values.length) {
                int length = parameters.length;
                for (int i = 0; i < length; i++) {
                    SupplyFilter.WithLogic p = new SupplyFilter.WithLogic(parameters[i]).logic(logic);
                    input.mExpressionValues.put(p, values[i]);
                }
            }
            input.mOrderBy[0] = orderby;
            return input;
        }

        public SupplyFilter andParameter(String parameter, Object... value) {
            // The cast hands over the varargs array itself, so parameter sees the caller's values
            // rather than a one-element array wrapping them.
            return parameter(parameter, false, (Object[]) value);
        }

        public SupplyFilter clear() {
            mPage[0] = 1;
            mOrderBy[0] = "";
            mExpressionValues.clear();
            return this;
        }

        /**
         * Looks up the AND entry for the trimmed parameter. It returns null when the parameter is
         * blank, has no AND entry, or was stored with a null value.
         */
        public Object getAndParameter(String parameter) {
            if ((parameter != null) && (parameter = parameter.trim()).length() != 0) {
                SupplyFilter.WithLogic p = new SupplyFilter.WithLogic(parameter);
                return mExpressionValues.get(p);
            }
            return null;
        }

        public Object getOrParameter(String parameter) {
            if ((parameter != null) && (parameter = parameter.trim()).length() != 0) {
                SupplyFilter.WithLogic p = new SupplyFilter.WithLogic(parameter).or();
                return mExpressionValues.get(p);
            }
            return null;
        }

        public String getOrderBy() {
            return mOrderBy[0];
        }

        public int getPage() {
            return mPage[0];
        }

        /**
         * Returns the current page and then advances it: on page 1 it returns 1 and leaves 2.
         */
        public int getPageAndRise() {
            return mPage[0]++;
        }

        public SupplyFilter orParameter(String parameter, Object... value) {
            return parameter(parameter, true, (Object[]) value);
        }

        public SupplyFilter pagePlus() {
            mPage[0]++;
            return this;
        }

        /**
         * A call with no values, or a parameter that is blank after trimming, leaves the filter
         * unchanged. A single value is stored as is. Several values are gathered into one
         * JSONArray: parameter("price between ? and ?", false, 10, 20) stores [10,20] under one
         * clause.
         */
        public SupplyFilter parameter(String parameter, boolean isOr, Object... value) {
            if (value == null || value.length == 0) {
                return this;
            }

            if ((parameter == null) || (parameter = parameter.trim()).length() == 0) {
                return this;
            }
            SupplyFilter.WithLogic p = new SupplyFilter.WithLogic(parameter);
            if (isOr) {
                p.or();
            }

            if (value.length > 1) {
                JSONArray json = new JSONArray();
                for (Object v : value) {
                    JsonUtils.appendToArray(json, v);
                }
                mExpressionValues.put(p, json);
            } else {
                mExpressionValues.put(p, value[0]);
            }
            return this;
        }

        /**
         * Only the AND entry for the trimmed parameter is removed. An OR entry with the same text
         * stays in place.
         */
        public SupplyFilter removeAndParameter(String parameter) {
            if ((parameter != null) && (parameter = parameter.trim()).length() != 0) {
                SupplyFilter.WithLogic p = new SupplyFilter.WithLogic(parameter);
                mExpressionValues.remove(p);
            }
            return this;
        }

        public SupplyFilter removeOrParameter(String parameter) {
            if ((parameter != null) && (parameter = parameter.trim()).length() != 0) {
                SupplyFilter.WithLogic p = new SupplyFilter.WithLogic(parameter).or();
                mExpressionValues.remove(p);
            }
            return this;
        }

        public SupplyFilter setOrderBy(String orderby) {
            mOrderBy[0] = orderby;
            return this;
        }

        /**
         * Pages start at 1, so 0 or -3 resets to 1.
         */
        public SupplyFilter setPage(int page) {
            if (page <= 0) {
                mPage[0] = 1;
            } else {
                mPage[0] = page;
            }
            return this;
        }

        /**
         * Clause text is joined in insertion order. The first clause is not given its connector,
         * and every later clause is prefixed with its own. Adding "a = ?" as AND and then "b = ?"
         * as OR gives "a = ? or b = ?" with values holding the two values in that order.
         */
        public String toJsonObjectString(boolean isAutoAddPage) {
            JSONObject json = new JSONObject();
            StringBuilder parameters = new StringBuilder();
            JSONArray values = new JSONArray();
            Iterator<SupplyFilter.WithLogic> iter = mExpressionValues.keySet().iterator();
            int index = 0;
            while (iter.hasNext()) {
                SupplyFilter.WithLogic p = iter.next();
                if (index > 0) {
                    parameters.append(p.logic);
                }
                parameters.append(p.parameters);
                JsonUtils.appendToArray(values, mExpressionValues.get(p));
                index++;
            }

            // With no clauses, a fixed "id > ?" clause with value 0 is sent, so parameters and
            // values are never empty.
            if (index == 0) {
                parameters.append("id > ?");
                JsonUtils.appendToArray(values, 0);
            }

            JsonUtils.put(json, "parameters", parameters);
            JsonUtils.put(json, "values", values);

            String orderby = mOrderBy[0];
            if (!TextUtils.isEmpty(orderby)) {
                JsonUtils.put(json, "orderby", orderby);
            }

            int page;
            // With auto-advance, the current page is sent and the counter moves on, so repeated
            // calls send pages 1, 2, 3 and so on. Without it the page is only read.
            if (isAutoAddPage) {
                page = mPage[0]++;
            } else {
                page = mPage[0];
            }

            JsonUtils.put(json, "page", page);
            return json.toString();
        }

        @Override
        public String toString() {
            // Renders without advancing the page, so logging or printing the filter leaves paging
            // unchanged.
            return toJsonObjectString(false);
        }
    }
}
