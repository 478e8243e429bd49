/*
 * Holds a record of plant, size, quantity, location, creator and trade-term fields. The fields are
 * filled either from a JSON object by update, which the JSON constructor calls, or one by one
 * through setters. The numeric invoice, payment and price-term codes become display text by
 * matching them against the static INVOICE, PAY and QUOTE tables, with 无 as the fallback. The time
 * and close_time strings are parsed with ToastUtils.parseDate to count days to the close and to
 * test whether the close is still ahead. The checked flag serves Checkable selection and is kept
 * apart from the JSON data.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.interfaces.Checkable;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Purchase implements Serializable, Checkable {
    private int chest_diameter;
    private String city;
    private String close_time;
    private String create_time;
    private XUser create_user;
    private String create_userid;
    private int crown_range;
    private String deliver_time;
    private int digital;
    private String district;
    private int ground_diameter;
    private int height;
    private int id;
    /**
     * Code matched against the no values in INVOICE by getInvoiceTypeText; 0, the value an unset
     * field keeps, matches no entry.
     */
    private int invoice_type;
    /**
     * Raw media text kept as received; getMedia_s parses it into Media_ items on every call, and
     * nothing parsed is stored back here.
     */
    private String media;
    private int name_type;
    private int payment;
    private String pid;
    private String plant_name;
    private int plant_state;
    private int plantid;
    private int price;
    private int price_terms;
    private String project;
    private int project_item_count;
    private String province;
    private String py;
    private int quantity;
    private int quote_count;
    private String remark;
    private int seq;
    private String sid;
    /**
     * Start instant for calculateIntervalTime and isValid; update never reads it from JSON, so it
     * changes only through setTime.
     */
    private String time;
    private String unit;
    private int unread;
    private int unread_quote_count;
    private int version;

    /**
     * Selection flag for Checkable; update leaves it alone, so refreshing a record from JSON keeps
     * its current selection.
     */
    private boolean checked = false;

    /**
     * Returns whole days from time to close_time, rounding a partial day up by adding 0.99 before
     * truncating: 36 hours is 1.5 days, 1.5 + 0.99 = 2.49, so 2; exactly 48 hours gives 2.99, so
     * 2; a gap under 0.01 day (14.4 minutes) gives 0.
     */
    public int calculateIntervalTime() {
        // Until the local float below is declared, time here still means the field; after that
        // declaration the local shadows it for the rest of the method.
        Date sDate = ToastUtils.parseDate(time);
        LogUtils.d("-------server date is  " + time);
        Date eDate = ToastUtils.parseDate(close_time);
        LogUtils.d("-------close date is  " + close_time);

        // The millisecond gap is held in a float and then reused as seconds; a float keeps about
        // seven significant digits, so the gap is approximate but close at day scale.
        float time = eDate.getTime() - sDate.getTime();
        time = time / 1000f;

        float min = time / 60f;
        float hour = min / 60f;
        float day = hour / 24f;

        // The cast truncates toward zero, so any day value between -1.99 and 0.01 yields 0, and a
        // close three days in the past gives -3 + 0.99 = -2.01, so -2.
        return (int) (day + 0.99f);
    }

    public int getChest_diameter() {
        return chest_diameter;
    }

    public String getCity() {
        return city;
    }

    public String getClose_time() {
        return close_time;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public String getCreate_userid() {
        return create_userid;
    }

    public int getCrown_range() {
        return crown_range;
    }

    public String getDeliver_time() {
        return deliver_time;
    }

    public int getDigital() {
        return digital;
    }

    public String getDistrict() {
        return district;
    }

    public int getGround_diameter() {
        return ground_diameter;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans INVOICE in order and returns the text of the first entry whose no equals invoice_type;
     * with no match, such as the default 0, it returns 无.
     */
    public String getInvoiceTypeText() {
        String text = "无";
        for (_StringInt obj : INVOICE) {
            if (obj.no == invoice_type) {
                text = obj.text;
                break;
            }
        }
        return text;
    }

    public int getInvoice_type() {
        return invoice_type;
    }

    public String getMedia() {
        return media;
    }

    /**
     * Parses media afresh on each call, so code that needs the list more than once should keep the
     * returned list.
     */
    public List<Media_> getMedia_s() {
        return Media_.parseJsonArray(media);
    }

    public int getName_type() {
        return name_type;
    }

    public int getPayment() {
        return payment;
    }

    /**
     * Same lookup as getInvoiceTypeText but over PAY, keyed by payment; codes outside 1 to 5 give
     * 无.
     */
    public String getPaymentText() {
        String text = "无";
        for (_StringInt obj : PAY) {
            if (obj.no == payment) {
                text = obj.text;
                break;
            }
        }
        return text;
    }

    public String getPid() {
        return pid;
    }

    public String getPlant_name() {
        return plant_name;
    }

    public int getPlant_state() {
        return plant_state;
    }

    public int getPlantid() {
        return plantid;
    }

    public int getPrice() {
        return price;
    }

    /**
     * Looks price_terms up in QUOTE; only codes 1 to 4 have text, and anything else returns 无.
     */
    public String getPriceTermsText() {
        String text = "无";
        for (_StringInt obj : QUOTE) {
            if (obj.no == price_terms) {
                text = obj.text;
                break;
            }
        }
        return text;
    }

    public int getPrice_terms() {
        return price_terms;
    }

    public String getProject() {
        return project;
    }

    public int getProject_item_count() {
        return project_item_count;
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

    public int getQuote_count() {
        return quote_count;
    }

    public String getRemark() {
        return remark;
    }

    public int getSeq() {
        return seq;
    }

    public String getSid() {
        return sid;
    }

    public String getTime() {
        return time;
    }

    public String getUnit() {
        return unit;
    }

    public int getUnread() {
        return unread;
    }

    public int getUnread_quote_count() {
        return unread_quote_count;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }


    /**
     * True only when close_time is strictly later than time; equal instants count as not valid.
     */
    public boolean isValid() {
        Date sDate = ToastUtils.parseDate(time);
        Date eDate = ToastUtils.parseDate(close_time);

        return eDate.after(sDate);
    }

    @Override
    public void setChecked(boolean x) {
        checked = x;
    }

    public void setChest_diameter(int chest_diameter) {
        this.chest_diameter = chest_diameter;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setClose_time(String close_time) {
        this.close_time = close_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    /**
     * String overload called by update: it builds a new XUser from the raw create_user value
     * instead of keeping the text.
     */
    public void setCreate_user(String create_user) {
        this.create_user = new XUser(create_user);
    }

    public void setCreate_userid(String create_userid) {
        this.create_userid = create_userid;
    }

    public void setCrown_range(int crown_range) {
        this.crown_range = crown_range;
    }

    public void setDeliver_time(String deliver_time) {
        this.deliver_time = deliver_time;
    }

    public void setDigital(int digital) {
        this.digital = digital;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setGround_diameter(int ground_diameter) {
        this.ground_diameter = ground_diameter;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInvoice_type(int invoice_type) {
        this.invoice_type = invoice_type;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setName_type(int name_type) {
        this.name_type = name_type;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPlant_name(String plant_name) {
        this.plant_name = plant_name;
    }

    public void setPlant_state(int plant_state) {
        this.plant_state = plant_state;
    }

    public void setPlantid(int plantid) {
        this.plantid = plantid;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPrice_terms(int price_terms) {
        this.price_terms = price_terms;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setProject_item_count(int project_item_count) {
        this.project_item_count = project_item_count;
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

    public void setQuote_count(int quote_count) {
        this.quote_count = quote_count;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setUnread_quote_count(int unread_quote_count) {
        this.unread_quote_count = unread_quote_count;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Overwrites each field set below with the value JsonUtils reads for its key, whatever was
     * there before. time and checked are not among them. create_user goes through the String
     * overload, so it becomes an XUser.
     */
    public void update(JSONObject j) {

        setQuote_count(JsonUtils.getInt(j, "quote_count"));
        setSeq(JsonUtils.getInt(j, "seq"));
        setHeight(JsonUtils.getInt(j, "height"));

        setCreate_time(JsonUtils.getString(j, "create_time"));
        setPlant_name(JsonUtils.getString(j, "plant_name"));
        setPlantid(JsonUtils.getInt(j, "plantid"));
        setId(JsonUtils.getInt(j, "id"));
        setUnit(JsonUtils.getString(j, "unit"));
        setCity(JsonUtils.getString(j, "city"));
        setClose_time(JsonUtils.getString(j, "close_time"));
        setDistrict(JsonUtils.getString(j, "district"));
        setMedia(JsonUtils.getString(j, "media"));
        setPy(JsonUtils.getString(j, "py"));
        setVersion(JsonUtils.getInt(j, "version"));
        setSid(JsonUtils.getString(j, "sid"));
        setChest_diameter(JsonUtils.getInt(j, "chest_diameter"));

        setGround_diameter(JsonUtils.getInt(j, "ground_diameter"));
        setProvince(JsonUtils.getString(j, "province"));

        setPrice(JsonUtils.getInt(j, "price"));
        setDigital(JsonUtils.getInt(j, "digital"));
        setUnread_quote_count(JsonUtils.getInt(j, "unread_quote_count"));
        setCrown_range(JsonUtils.getInt(j, "crown_range"));

        setRemark(JsonUtils.getString(j, "remark"));

        setPlant_state(JsonUtils.getInt(j, "plant_state"));
        setUnread(JsonUtils.getInt(j, "unread"));
        setName_type(JsonUtils.getInt(j, "name_type"));
        setQuantity(JsonUtils.getInt(j, "quantity"));
        setCreate_user(JsonUtils.getString(j, "create_user"));
        setPid(JsonUtils.getString(j, "pid"));

        setPrice_terms(JsonUtils.getInt(j, "price_terms"));
        setInvoice_type(JsonUtils.getInt(j, "invoice_type"));
        setPayment(JsonUtils.getInt(j, "payment"));
        setProject(JsonUtils.getString(j, "project"));
        setDeliver_time(JsonUtils.getString(j, "deliver_time"));
        setCreate_userid(JsonUtils.getString(j, "create_userid"));

        setProject_item_count(JsonUtils.getInt(j, "project_item_count"));
    }

    public Purchase() {
    }

    /**
     * Builds the record straight from JSON by delegating to update, so both construction paths
     * fill the same fields.
     */
    public Purchase(JSONObject j) {
        update(j);
    }

    /**
     * Invoice codes 1 to 3 with their display text, read by getInvoiceTypeText; if two entries
     * ever shared a code, only the first would be returned.
     */
    public static final _StringInt[] INVOICE = {
            new _StringInt("不需要发票", 1),
            new _StringInt("普通发票", 2),
            new _StringInt("增值税发票", 3),
    };

    /**
     * Payment codes 1 to 5 with their display text, read by getPaymentText.
     */
    public static final _StringInt[] PAY = {
            new _StringInt("上车支付", 1),
            new _StringInt("货到付款", 2),
            new _StringInt("账期三个月", 3),
            new _StringInt("账期半年", 4),
            new _StringInt("账期一年", 5),};

    /**
     * Price-term codes 1 to 4 with their display text, read by getPriceTermsText.
     */
    public static final _StringInt[] QUOTE = {
            new _StringInt("上车价", 1),
            new _StringInt("到货价", 2),
            new _StringInt("起苗价", 3),
            new _StringInt("地头价", 4),
    };
}
