/*
 * Holds an ordered list of Banner items under a tag, with bounds-checked access by index.
 */
package com.weltario.miaomubao.models;

import java.util.ArrayList;
import java.util.List;

public class IBanner {

	private String tag;
	private List<Banner> banners = new ArrayList<Banner>();

	public void addBanner(Banner banner) {
		banners.add(banner);
	}
	public void clear() {
		banners.clear();
	}

	/**
	 * Returns null instead of throwing for an index outside 0 to size()-1; with two banners,
	 * indexes 2 and -1 both give null.
	 */
	public Banner getBanner(int index) {
		if (index >= 0 && index < getBanners().size()) {
			return getBanners().get(index);
		}
		return null;
	}

	/**
	 * Returns the backing list itself, so changes made through it show up in size and getBanner.
	 */
	public List<Banner> getBanners() {
		return banners;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int size() {
		return getBanners().size();
	}
}
