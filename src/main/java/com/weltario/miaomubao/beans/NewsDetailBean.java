/*
 * Gson maps the /news body onto the outer news field and the nested NewsBean, which have getters
 * only; a missing news object makes getNews return null. content is HTML text and is returned
 * unchanged.
 */
package com.weltario.miaomubao.beans;

/**
 * Gson body of /news: {news:{id, title, title_pic, content (HTML), ...}}.
 */
public class NewsDetailBean {

    private NewsBean news;

    public NewsBean getNews() {
        return news;
    }

    public static class NewsBean {
        private int id;
        private String title;
        private String title_pic;
        private String content;
        private String create_time;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getTitle_pic() {
            return title_pic;
        }

        public String getContent() {
            return content;
        }

        public String getCreate_time() {
            return create_time;
        }
    }
}
