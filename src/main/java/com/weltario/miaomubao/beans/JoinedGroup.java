/*
 * Reads one joined-group entry: the Group when present (else null), the caller's member type and
 * the count of new topics. The count has a setter, so a screen can change the badge number locally
 * without fetching again.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

/**
 * An entry of /user/groups join_groups: the group, the caller's member type in it and the count
 * of topics new to the caller.
 */
public class JoinedGroup {

    private Group group;
    private int type, count_new_topic;

    public JoinedGroup(JSONObject json) {
        JSONObject g = JsonUtils.getJSONObject(json, "group");
        group = g == null ? null : new Group(g);
        type = JsonUtils.getInt(json, "type");
        count_new_topic = JsonUtils.getInt(json, "count_new_topic");
    }

    public Group getGroup() {
        return group;
    }

    public int getType() {
        return type;
    }

    public int getCount_new_topic() {
        return count_new_topic;
    }

    public void setCount_new_topic(int count_new_topic) {
        this.count_new_topic = count_new_topic;
    }
}
