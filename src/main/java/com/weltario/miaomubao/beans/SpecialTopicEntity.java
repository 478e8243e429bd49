/*
 * Gson maps the info array of /message/tag to a list of InfoBean topics; if info is missing, the
 * list stays null.
 */
package com.weltario.miaomubao.beans;

import java.util.List;

/**
 * Gson body of /message/tag: {info:[InfoBean]}.
 */
public class SpecialTopicEntity {

    private List<InfoBean> info;

    public List<InfoBean> getInfo() {
        return info;
    }
}
