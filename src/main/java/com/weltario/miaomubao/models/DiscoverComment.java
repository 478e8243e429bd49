/*
 * Holds one comment on a discover post: its id, review and wmsg text, creation time, and two
 * users, create_user and to_user. Both users can be set either as a ready XUserInfo or from text
 * parsed by XUserInfo.parseFromString. The class has no JSON parser of its own and, unlike
 * Discover, is not Serializable.
 */
package com.weltario.miaomubao.models;

public class DiscoverComment {

	   private int id;
	   private XUserInfo create_user;
	   private XUserInfo to_user;
	   private String review;
	   private String wmsg;
	   private String create_time;
	   public String getCreate_time(){
	        return create_time;
	    }
	    public XUserInfo getCreate_user(){
	        return create_user;
	    }
	    public int getId(){
	        return id;
	    }
	    public String getReview(){
	        return review;
	    }
	    public XUserInfo getTo_user(){
	        return to_user;
	    }
	    public String getWmsg(){
	        return wmsg;
	    }
	    public void setCreate_time(String str){
	    	create_time = str;
	    }
	    public void setCreate_user(XUserInfo str){
	        create_user = str;
	    }
	    public void setCreate_user(String str){
	        this.create_user = XUserInfo.parseFromString(str);
	    }
	    public void setId(int i){
	        id = i;
	    }
	    public void setReview(String str){
	        review = str;
	    }
	    public void setTo_user(XUserInfo str){
	        to_user = str;
	    }
	    public void setTo_user(String str){
	        to_user = XUserInfo.parseFromString(str);
	    }
	    public void setWmsg(String str){
	        wmsg = str;
	    }

}
