/*
 * Supplies coupon rows to a list by inflating the coupon item layout; no coupon data is bound to
 * the row, so every row shows the layout just as inflated.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Coupon;
import com.weltario.miaomubao.utils.AbsAdapter;

import java.util.List;

/**
 * 优惠券
 */
public class CouponAdapter extends AbsAdapter {

    public CouponAdapter(Activity activity, List list) {
        super(activity, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no activity attached the adapter returns null instead of a row.
        if (getActivity() == null) {
            return null;
        }
        CouponViewHolder holder;
        if (convertView == null) {
            holder = new CouponViewHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_coupon_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (CouponViewHolder) convertView.getTag();
        }
        return convertView;
    }

    /**
     * Narrows the inherited lookup to Coupon; an element of any other type makes the cast throw
     * ClassCastException.
     */
    @Override
    public Coupon getItem(int position) {
        return (Coupon) super.getItem(position);
    }

    private class CouponViewHolder {

    }
}
