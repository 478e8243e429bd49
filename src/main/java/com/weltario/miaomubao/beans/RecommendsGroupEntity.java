/*
 * Holds one list of Group items in bbs_recommends, with a plain getter and setter and no other
 * logic.
 */
package com.weltario.miaomubao.beans;

import java.util.List;

public class RecommendsGroupEntity {

    private List<Group> bbs_recommends;

    public List<Group> getBbs_recommends() {
        return bbs_recommends;
    }

    public void setBbs_recommends(List<Group> bbs_recommends) {
        this.bbs_recommends = bbs_recommends;
    }
}
