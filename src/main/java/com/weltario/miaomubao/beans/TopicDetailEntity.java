/*
 * Gson maps the single info object of /message to one InfoBean, or to null when it is missing.
 */
package com.weltario.miaomubao.beans;

/**
 * Gson body of /message: {info: InfoBean}, one special topic.
 */
public class TopicDetailEntity {

    private InfoBean info;

    public InfoBean getInfo() {
        return info;
    }
}
