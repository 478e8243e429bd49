/*
 * Holds a user profile parsed from JSON, given either as a JSONObject or as a JSON string that
 * JsonUtils converts first. Both constructors go through updateFromJson, which can also be called
 * later to refresh an existing user in place. The display methods derive UI text from several
 * fields, using the cer_enterprise and cer_id flags to decide which name counts as certified.
 * toString serializes the user back to JSON through JsonUtils. Java serialization of a user also
 * serializes its emblems array.
 */
package com.weltario.miaomubao.beans;

import android.text.TextUtils;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class XUser implements Serializable {
	private int accept_entrust_count;//接受委托的合作数量
	private String account;
	private String address;
	private int album_count;//相册数量
	private String avatar;
	private int beingfolloweds_count;
	private int cer_enterprise;
	private int cer_id;
	private int cer_intermediary;//是不是中介机构
	private int cer_recommend;
	private String city;
	private String cover;
	private String create_time;
	private int discovers_count;
	private String email;
	/**
	 * Rebuilt from the "emblems" array on each updateFromJson call, with one element per array
	 * entry.
	 */
	private Emblem[] emblems;
	private int enable;
	private String enterprise;
	private int entrust_count;//发布委托数量
	private String family_name;
	private int follow_state;//关注状态
	private int followeds_count;
	private int id;
	private int level;
	private String nickname;
	private String province;
	private String remark;
	private int score;
	private String signature;
	private int supply_count;//发布供源数量
	private int supply_view_count;//供源被查看总数
	private String telephone;
	private String update_time;
	private String userid;
	private int member_type;
	private int member_state;

	public XUser() {
	}


	public XUser(JSONObject json) {
		updateFromJson(json);
	}

	/**
	 * Topic and TopicNotice use this to turn a "create_user" string into a user. If
	 * JsonUtils.toJsonObject yields null, updateFromJson returns at once and every field keeps its
	 * default.
	 */
	public XUser(String json) {
		this(JsonUtils.toJsonObject(json));
	}

	/**
	 * 拼接详细地址的三个字段
	 */
	public String displayAddress() {
		// Concatenates the three parts with no separators, treating null as "". Province "A", city
		// "B" and address "C" give "ABC".
		String proviceStr = province == null ? "" : province;
		String cityStr = city == null ? "" : city;
		String addressStr = address == null ? "" : address;
		return proviceStr + cityStr + addressStr;
	}

	/**
	 * Returns enterprise when it is non-empty and cer_enterprise is 1. Otherwise it returns
	 * family_name when that is non-empty and cer_id is 1, and otherwise "". When both are
	 * certified, enterprise wins.
	 */
	public String displayCertified() {
		String certified = "";
		if (!TextUtils.isEmpty(enterprise) && cer_enterprise == 1) {
			certified = enterprise;
		} else if (!TextUtils.isEmpty(family_name) && cer_id == 1) {
			certified = family_name;
		}

		return certified;
	}

	/**
	 * Province and city are each treated as "" when null. When they are equal, as with both "X",
	 * only one copy is returned, and both null gives "". Otherwise they are joined by one space,
	 * so a null province with city "B" yields " B".
	 */
	public String displayCity() {
		String provinceStr = province == null ? "" : province;
		String cityStr = city == null ? "" : city;
		if (provinceStr.equals(cityStr)) {
			return provinceStr;
		}
		return provinceStr + " " + cityStr;
	}

	/**
	 * A non-empty remark overrides nickname; when remark is empty the result is nickname, which
	 * may be null.
	 */
	public String displayNickName() {
		if (!TextUtils.isEmpty(remark)) {
			return remark;
		}
		return nickname;
	}

	/**
	 * 展示用户的名字逻辑：
	 * 优先展示已认证的enterprise或family_name；
	 * 其次展示未认证的enterprise或family_name；
	 * 如果以上都不满足，就展示nickname；
	 */
	@Deprecated
	public String displayOfficialName() {
		// Tries certified enterprise, then certified family_name, then either name uncertified,
		// and finally nickname. The result is null only when both names are empty and nickname is
		// null.
		String name = null;
		if (!TextUtils.isEmpty(enterprise) && cer_enterprise == 1)
			name = enterprise;
		else if (!TextUtils.isEmpty(family_name) && cer_id == 1)
			name = family_name;
		else if (!TextUtils.isEmpty(enterprise)) {
			name = enterprise;
		} else if (!TextUtils.isEmpty(family_name)) {
			name = family_name;
		} else {
			name = nickname;
		}
		return name;
	}

	public int getAccept_entrust_count() {
		return accept_entrust_count;
	}

	public String getAccount() {
		return account;
	}

	public String getAddress() {
		return address;
	}

	public int getAlbum_count() {
		return album_count;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getBeingfolloweds_count() {
		return beingfolloweds_count;
	}

	public int getCer_enterprise() {
		return cer_enterprise;
	}

	public int getCer_id() {
		return cer_id;
	}

	public int getCer_intermediary() {
		return cer_intermediary;
	}

	public int getCer_recommend() {
		return cer_recommend;
	}

	public String getCity() {
		return city;
	}

	public String getCover() {
		return cover;
	}

	public String getCreate_time() {
		return create_time;
	}

	public int getDiscovers_count() {
		return discovers_count;
	}

	public String getEmail() {
		return email;
	}

	public Emblem[] getEmblems() {
		return emblems;
	}

	public int getEnable() {
		return enable;
	}

	public String getEnterprise() {
		return enterprise;
	}

	public int getEntrust_count() {
		return entrust_count;
	}

	public String getFamily_name() {
		return family_name;
	}

	public int getFollow_state() {
		return follow_state;
	}

	public int getFolloweds_count() {
		return followeds_count;
	}

	public int getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public int getMember_state() {
		return member_state;
	}

	public int getMember_type() {
		return member_type;
	}

	public String getNickname() {
		return nickname;
	}

	public String getProvince() {
		return province;
	}

	public String getRemark() {
		return remark;
	}

	public int getScore() {
		return score;
	}

	public String getSignature() {
		return signature;
	}

	public int getSupply_count() {
		return supply_count;
	}

	public int getSupply_view_count() {
		return supply_view_count;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public String getUserid() {
		return userid;
	}

	public void setAccept_entrust_count(int accept_entrust_count) {
		this.accept_entrust_count = accept_entrust_count;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAlbum_count(int album_count) {
		this.album_count = album_count;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setBeingfolloweds_count(int beingfolloweds_count) {
		this.beingfolloweds_count = beingfolloweds_count;
	}

	public void setCer_enterprise(int cer_enterprise) {
		this.cer_enterprise = cer_enterprise;
	}

	public void setCer_id(int cer_id) {
		this.cer_id = cer_id;
	}

	public void setCer_intermediary(int cer_intermediary) {
		this.cer_intermediary = cer_intermediary;
	}

	public void setCer_recommend(int cer_recommend) {
		this.cer_recommend = cer_recommend;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setDiscovers_count(int discovers_count) {
		this.discovers_count = discovers_count;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmblems(Emblem[] emblems) {
		this.emblems = emblems;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public void setEntrust_count(int entrust_count) {
		this.entrust_count = entrust_count;
	}

	public void setFamily_name(String family_name) {
		this.family_name = family_name;
	}

	public void setFollow_state(int follow_state) {
		this.follow_state = follow_state;
	}

	public void setFolloweds_count(int followeds_count) {
		this.followeds_count = followeds_count;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setMember_state(int member_state) {
		this.member_state = member_state;
	}

	public void setMember_type(int member_type) {
		this.member_type = member_type;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setSupply_count(int supply_count) {
		this.supply_count = supply_count;
	}

	public void setSupply_view_count(int supply_view_count) {
		this.supply_view_count = supply_view_count;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	@Override
	public String toString() {
		// The string is built through reflection by JsonUtils, so renaming fields changes the
		// output.
		return JsonUtils.toJsonObject(this).toString();
	}

	/**
	 * 从JsonObject里更新数据
	 */
	public void updateFromJson(JSONObject json) {
		// A null json leaves every existing field untouched.
		if (json == null) return;

		setFamily_name(JsonUtils.getString(json, "family_name"));
		setUpdate_time(JsonUtils.getString(json, "update_time"));
		// enable falls back to 1 when absent, while score, level and the certification flags fall
		// back to 0. The remaining int keys take whatever JsonUtils.getInt returns.
		setEnable(JsonUtils.getIntOrDefault(json, "enable", 1));
		setScore(JsonUtils.getIntOrDefault(json, "score",0));
		setLevel(JsonUtils.getIntOrDefault(json, "level",0));
		setCer_enterprise(JsonUtils.getIntOrDefault(json, "cer_enterprise",0));
		setSignature(JsonUtils.getString(json, "signature"));
		setUserid(JsonUtils.getString(json, "userid"));
		setAccount(JsonUtils.getString(json, "account"));
		setCer_intermediary(JsonUtils.getIntOrDefault(json, "cer_intermediary",0));
		setCreate_time(JsonUtils.getString(json, "create_time"));
		setAvatar(JsonUtils.getString(json, "avatar"));
		setEnterprise(JsonUtils.getString(json, "enterprise"));
		setCer_id(JsonUtils.getIntOrDefault(json, "cer_id", 0));
		setNickname(JsonUtils.getString(json, "nickname"));
		setEmail(JsonUtils.getString(json, "email"));
		setBeingfolloweds_count(JsonUtils.getInt(json, "beingfolloweds_count"));
		setCover(JsonUtils.getString(json, "cover"));
		setCity(JsonUtils.getString(json, "city"));
		setProvince(JsonUtils.getString(json, "province"));
		setDiscovers_count(JsonUtils.getInt(json, "discovers_count"));
		setFolloweds_count(JsonUtils.getInt(json, "followeds_count"));

		setFollow_state(JsonUtils.getInt(json, "follow_state"));
		setTelephone(JsonUtils.getString(json, "telephone"));
		setRemark(JsonUtils.getString(json, "remark"));
		setId(JsonUtils.getInt(json, "id"));
		setSupply_count(JsonUtils.getInt(json, "supply_count"));
		setSupply_view_count(JsonUtils.getInt(json, "supply_view_count"));
		setEntrust_count(JsonUtils.getInt(json, "entrust_count"));
		setAccept_entrust_count(JsonUtils.getInt(json, "accept_entrust_count"));
		setCer_recommend(JsonUtils.getInt(json, "cer_recommend"));
		setAddress(JsonUtils.getString(json, "address"));
		setAlbum_count(JsonUtils.getInt(json, "album_count"));

		//emblems
		JSONArray jsonArray = JsonUtils.getJsonArray(json, "emblems");
		// The emblem array size follows JsonUtils.length of whatever getJsonArray returned, and a
		// new array replaces the old one on every call.
		int length = JsonUtils.length(jsonArray);
		Emblem[] emblems = new Emblem[length];
		for (int i = 0; i < length; i++) {
			// Creates one Emblem per array entry, keeping the order of the JSON array.
			emblems[i] = new Emblem(JsonUtils.getJsonObject(jsonArray, i));
		}
		setEmblems(emblems);

		setMember_type(JsonUtils.getInt(json, "member_type"));
		setMember_state(JsonUtils.getInt(json, "member_state"));
	}


}
