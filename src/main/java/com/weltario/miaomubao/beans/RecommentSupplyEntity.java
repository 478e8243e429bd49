/*
 * Holds a page size and a list of SupplysBean items; the setters store exactly what they receive
 * and the getters return it unchanged.
 */
package com.weltario.miaomubao.beans;

import java.util.List;

public class RecommentSupplyEntity {

    private int pagesize;
    private List<SupplysBean> supplys;

    public int getPagesize() {
        return pagesize;
    }

    public List<SupplysBean> getSupplys() {
        return supplys;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public void setSupplys(List<SupplysBean> supplys) {
        this.supplys = supplys;
    }
}
