package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class DataLog {

    private DataLog$Msg msg;
    private int flag;
    private int obj;
    private int id;

    /**
     * msg arrives as a string and is parsed by DataLog$Msg. Only obj passes an explicit 0 to
     * getInt; the other ints use the two-argument form.
     */
    public DataLog(JSONObject jo){
        setMsg(new DataLog$Msg(JsonUtils.getString(jo, "msg")));
        setFlag(JsonUtils.getInt(jo, "flag"));
        setObj(JsonUtils.getInt(jo, "obj", 0));
        setId(JsonUtils.getInt(jo, "id"));

    }

    public int getFlag() {
        return flag;
    }

    public int getId() {
        return id;
    }

    public DataLog$Msg getMsg() {
        return msg;
    }

    public int getObj() {
        return obj;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMsg(DataLog$Msg msg) {
        this.msg = msg;
    }

    public void setObj(int obj) {
        this.obj = obj;
    }
}
