/*
 * Models the response to the enrolment call. Gson fills the fields by reflection, so the field
 * names must match the JSON keys and stay as they are. The guide part nests down to a list of
 * image urls. The enrolment part keeps its items as raw JSON text, which getItems parses on every
 * call.
 */
package com.weltario.miaomubao.beans;

import com.google.gson.reflect.TypeToken;
import com.weltario.miaomubao.utils.GsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson body of /user/enroll/business: the contest guide (enroll) and the caller's enrolment
 * (enroll_business), whose items arrive as JSON text.
 */
public class ApplyActBean {

    /**
     * Null when the response has no enroll object.
     */
    private EnrollBean enroll;
    private EnrollBusinessBean enroll_business;

    public EnrollBean getEnroll() {
        return enroll;
    }

    public EnrollBusinessBean getEnroll_business() {
        return enroll_business;
    }

    public static class EnrollBean {
        private GuideBean guide;

        public GuideBean getGuide() {
            return guide;
        }
    }

    public static class GuideBean {
        private String name;
        private String cover;
        private String time;
        private SpecBean spec;

        public String getName() {
            return name;
        }

        public String getCover() {
            return cover;
        }

        public String getTime() {
            return time;
        }

        public SpecBean getSpec() {
            return spec;
        }
    }

    public static class SpecBean {
        /**
         * Image urls in the order of the JSON array.
         */
        private List<String> url;

        public List<String> getUrl() {
            return url;
        }
    }

    public static class EnrollBusinessBean {
        private int id;
        private String reporter;
        private String contacts;
        private String telephone;
        /**
         * Raw JSON text of an item list, not an array; only getItems turns it into objects.
         */
        private String items;
        private int status;
        private String review;

        public int getId() {
            return id;
        }

        public String getReporter() {
            return reporter;
        }

        public String getContacts() {
            return contacts;
        }

        public String getTelephone() {
            return telephone;
        }

        /** The products, read from the items text; empty when there is none. */
        public List<ApplyItemBean> getItems() {
            // Each call parses the text again and returns a new list, so changes to a returned
            // list are not kept in this bean.
            List<ApplyItemBean> list = GsonUtil.fromJsonType(items, new TypeToken<List<ApplyItemBean>>() {
            }.getType());
            // When parsing gives null, an empty list is returned, so callers can loop over the
            // result without a null check.
            return list == null ? new ArrayList<ApplyItemBean>() : list;
        }

        /** 0 editable, 1 waiting for review, 2 refused, 3 cancelled. */
        public int getStatus() {
            // The meaning of each code is set in the javadoc above; any other value is passed
            // through unchanged.
            return status;
        }

        public String getReview() {
            return review;
        }
    }
}
