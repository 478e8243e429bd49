/*
 * Gson fills these fields by name from the topic JSON, without a constructor or setters, and any
 * key missing from the response leaves its field null. The nested ImageBean wraps each {url} entry
 * of cover and image, and the whole tree is Serializable, so a topic can be handed to another
 * screen.
 */
package com.weltario.miaomubao.beans;

import java.io.Serializable;
import java.util.List;

/**
 * A special topic (专题) of /message and /message/tag, filled by Gson: cover and image are
 * arrays of {url}.
 */
public class InfoBean implements Serializable {

    private String id;
    private String title, synopsis, url, content;
    private List<ImageBean> cover;
    private List<ImageBean> image;
    private List<RelateBean> relate;
    private XUser create_user;

    public static class ImageBean implements Serializable {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public List<ImageBean> getCover() {
        return cover;
    }

    public List<ImageBean> getImage() {
        return image;
    }

    public List<RelateBean> getRelate() {
        return relate;
    }

    public XUser getCreate_user() {
        return create_user;
    }
}
