/*
 * Holds one discover post read from server JSON: ids, counters, state flags, text, timestamps,
 * coordinates and the creating user as an XUserInfo. Two JSON paths build it. The JSONObject
 * constructor parses create_user from its string form through XUserInfo.parseFromString.
 * parseFromJson reads create_user as a nested object through XUserInfo.parseFromJson, and also
 * stamps the caller's tag and the logged-in user id from MyApp into tag and belong. Every other
 * field goes through plain getters and setters, so either path can be followed by setters to
 * adjust a parsed post.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;

import com.weltario.miaomubao.MyApp;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Because it implements Serializable, a post with a non-null create_user can be serialized only if
 * XUserInfo is serializable too, since Java serializes every non-transient field.
 */
public class Discover implements Serializable {
	    /**
	     * The int and double fields start at 0 and 0.0, so a default-constructed post reads as
	     * zero until a setter or a parser fills them.
	     */
	    private int id = 0; //id
	    private double latitude = 0.0; //纬度
	    /**
	     * Set only by parseFromJson, from MyApp.getLogin_user_id(), or by setBelong; the
	     * JSONObject constructor leaves it null.
	     */
	    private String belong;  //所属用户
	    private int state = 0; //状态
	    private int type = 0; //类别
	    private double longitude =0.0; //经度
	    private String wmsg; //messsage
	    private String update_time; //修改时间
	    private int source_id = 0; //引用id
	    private String address; //地址
	    private int praise_state = 0; //当前用户 是否点zan
	    private String create_ip; //创建ip
	    private String create_time; //创建时间
	    private XUserInfo create_user; //创建用户
	    private int comment_count = 0; //评论数

	    private int favorite_count = 0; //收藏次数
	    private String media; //media
	    private int favorite_state = 0; //当前用户 是否收藏
	    private String review;

	    private int praise_count = 0; //点zan数

	    /**
	     * Set only by parseFromJson from its tag argument or by setTag; it is never read from the
	     * JSON.
	     */
	    private String tag;

	    public String getAddress(){
	        return address;
	    }
	    public String getBelong(){
	        return belong;
	    }
	    public int getComment_count(){
	        return comment_count;
	    }
	    public String getCreate_ip(){
	    return create_ip;
	    }
	    public String getCreate_time(){
	        return create_time;
	    }
	    public XUserInfo getCreate_user(){
	        return create_user;
	    }
	    public int getFavorite_count(){
	        return favorite_count;
	    }
	    public int getFavorite_state(){
	        return favorite_state;
	    }
	    public int getId(){
	        return id;
	    }
	    public double getLatitude(){
	        return latitude;
	    }
	    public double getLongitude(){
	        return longitude;
	    }
	    public String getMedia(){
	        return media;
	    }
	    public int getPraise_count(){
	        return praise_count;
	    }
	    public int getPraise_state(){
	        return praise_state;
	    }
	    public String getReview(){
	        return review;
	    }
	    public int getSource_id(){
	        return source_id;
	    }
	    public int getState(){
	        return state;
	    }
	    public String getTag(){
	        return tag;
	    }
	    public int getType(){
	        return type;
	    }
	    public String getUpdate_time(){
	        return update_time;
	    }
	    public String getWmsg(){
	        return wmsg;
	    }
	    public void setAddress(String str){
	        address = str;
	    }
	    public void setBelong(String str){
	        belong = str;
	    }
	    public void setComment_count(int i){
	        this.comment_count = i;
	    }
	    public void setCreate_ip(String str){
	        create_ip = str;
	    }
	    public void setCreate_time(String str){
	        create_time = str;
	    }
	    public void setCreate_user(XUserInfo str){
	        create_user = str;
	    }
	    /**
	     * Overload taking the text form of a user. The JSONObject constructor uses it for the
	     * create_user key, whereas parseFromJson passes an already parsed XUserInfo to the
	     * overload above.
	     */
	    public void setCreate_user(String str){
	        this.create_user = XUserInfo.parseFromString(str);
	    }
	    public void setFavorite_count(int i){
	        this.favorite_count = i;
	    }
	    public void setFavorite_state(int i){
	        favorite_state = i;
	    }
	    public void setId(int i){
	        this.id = i;
	    }
	    public void setLatitude(double str){
	        latitude = str;
	    }
	    public void setLongitude(double str){
	        longitude = str;
	    }
	    public void setMedia(String str){
	        media = str;
	    }
	    public void setPraise_count(int i){
	        this.praise_count = i;
	    }
	    public void setPraise_state(int i){
	        this.praise_state = i;
	    }
	    public void setReview(String str){
	        review = str;
	    }
	    public void setSource_id(int i){
	        source_id = i;
	    }
	    public void setState(int i){
	        this.state = i;
	    }
	    public void setTag(String str){
	        this.tag = str;
	    }
	    public void setType(int id){
	        this.type = id;
	    }
	    public void setUpdate_time(String str){
	        update_time = str;
	    }
	    public void setWmsg(String str){
	        wmsg = str;
	    }

	    public Discover() {
	    }

	    /**
	     * Reads each field from content by key. The nine int keys pass 0 as the default, while the
	     * string and double keys use the JsonUtils overloads without a default. For example,
	     * content holding only an id of 5 gives id 5, and the passed defaults make state, type and
	     * every counter 0. tag and belong are not set here.
	     */
	    public Discover(JSONObject content) {

	        setId(JsonUtils.getInt(content, "id", 0));
	        setState(JsonUtils.getInt(content, "state", 0));
	        setComment_count(JsonUtils.getInt(content, "comment_count", 0));
	        setType(JsonUtils.getInt(content, "type", 0));
	        setPraise_count(JsonUtils.getInt(content, "praise_count", 0));
	        setFavorite_state(JsonUtils.getInt(content, "favorite_state", 0));
	        setSource_id(JsonUtils.getInt(content, "source_id", 0));
	        setPraise_state(JsonUtils.getInt(content, "praise_state", 0));
	        setFavorite_count(JsonUtils.getInt(content, "favorite_count", 0));

	        setWmsg(JsonUtils.getString(content, "wmsg"));
	        setUpdate_time(JsonUtils.getString(content, "update_time"));
	        setCreate_ip(JsonUtils.getString(content, "create_ip"));
	        setCreate_time(JsonUtils.getString(content, "create_time"));
	        setCreate_user(JsonUtils.getString(content, "create_user"));

	        setMedia(JsonUtils.getString(content, "media"));
	        setReview(JsonUtils.getString(content, "review"));
	        setAddress(JsonUtils.getString(content, "address"));

	        setLongitude(JsonUtils.getDouble(content, "longitude"));
	        setLatitude(JsonUtils.getDouble(content, "latitude"));
	    }

	    /**
	     * Builds a post for the given tag and stamps belong with the current login user id. Only
	     * id and the five string keys wmsg, media, update_time, create_ip and create_time get
	     * explicit defaults here, 0 and the empty string. The remaining int, double and string
	     * keys use the JsonUtils overloads without a default.
	     */
	    public static Discover parseFromJson(JSONObject jsonObject, String tag) {
	        Discover discover = new Discover();
	        discover.setTag(tag);
	        discover.setBelong(MyApp.getLogin_user_id());
	        discover.setId(JsonUtils.getInt(jsonObject, "id", 0));

	        discover.setWmsg(JsonUtils.getString(jsonObject, "wmsg", ""));
	        discover.setMedia(JsonUtils.getString(jsonObject, "media", ""));

	        discover.setUpdate_time(JsonUtils.getString(jsonObject, "update_time", ""));
	        discover.setCreate_ip(JsonUtils.getString(jsonObject, "create_ip", ""));
	        discover.setCreate_time(JsonUtils.getString(jsonObject, "create_time", ""));

	        // Any exception from reading or parsing the nested user goes to LogUtils.e with its
	        // message. create_user then stays null and the remaining fields are still read.
	        try {
	            JSONObject jsonObject1 = JsonUtils.getJSONObject(jsonObject, "create_user");
	            discover.setCreate_user(XUserInfo.parseFromJson(jsonObject1));
	        } catch (Exception e) {
	            LogUtils.e("Bean Error: " + e.getMessage());
	        }

	        // These reads run after the try block, so a failure in the nested user does not stop
	        // them. Each setter writes only its own field, so the order of the calls below does
	        // not change the result.
	        discover.setState(JsonUtils.getInt(jsonObject, "state"));
	        discover.setFavorite_state(JsonUtils.getInt(jsonObject, "favorite_state"));
	        discover.setComment_count(JsonUtils.getInt(jsonObject, "comment_count"));
	        discover.setSource_id(JsonUtils.getInt(jsonObject, "source_id"));
	        discover.setType(JsonUtils.getInt(jsonObject, "type"));
	        discover.setPraise_count(JsonUtils.getInt(jsonObject, "praise_count"));

	        discover.setLongitude(JsonUtils.getDouble(jsonObject, "longitude"));
	        discover.setLatitude(JsonUtils.getDouble(jsonObject, "latitude"));

	        discover.setPraise_state(JsonUtils.getInt(jsonObject, "praise_state"));
	        discover.setFavorite_count(JsonUtils.getInt(jsonObject, "favorite_count"));

	        discover.setReview(JsonUtils.getString(jsonObject, "review"));
	        discover.setAddress(JsonUtils.getString(jsonObject, "address"));
	        return discover;
	    }
}
