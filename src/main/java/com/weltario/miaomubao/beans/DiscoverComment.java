/*
 * Holds one comment record with id, wmsg, create_time, review and two XUser references,
 * create_user and to_user, each settable either as an XUser or as text that is parsed into a new
 * XUser.
 */
package com.weltario.miaomubao.beans;

public class DiscoverComment {
    private int id;
    private String wmsg;
    private String create_time;
    private XUser create_user;
    private XUser to_user;
    private String review;

    public String getCreate_time() {
        return create_time;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public int getId() {
        return id;
    }

    public String getReview() {
        return review;
    }

    public XUser getTo_user() {
        return to_user;
    }

    public String getWmsg() {
        return wmsg;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setTo_user(XUser to_user) {
        this.to_user = to_user;
    }

    public void setWmsg(String wmsg) {
        this.wmsg = wmsg;
    }

    /**
     * Builds a new XUser from the text on each call, replacing any earlier value.
     */
    public void setCreate_user(String createUser) {
        this.create_user = new XUser(createUser);
    }

    /**
     * Same as the create_user text overload, but for to_user.
     */
    public void setTo_user(String toUser) {
        this.to_user = new XUser(toUser);
    }
}
