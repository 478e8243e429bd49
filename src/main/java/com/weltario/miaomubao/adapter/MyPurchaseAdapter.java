/*
 * Shows the user's purchase requests as plain rows: the plant name, a line with the size
 * measurements that are above zero, and the quantity with its unit. Rows are recycled through a
 * holder kept in the view tag. Whether the right arrow icon appears is fixed for the whole adapter
 * by the constructor flag.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.TextUtil;

import java.util.List;

/**
 * 会员中心 - 求购单
 */

public class MyPurchaseAdapter extends AbsAdapter<Purchase> {
    private final int mainColor;
    /**
     * Read only when a row is first inflated; recycled rows keep the visibility set then, which
     * stays correct because the flag is assigned once in the constructor.
     */
    private boolean showRightIcon = false;


    public MyPurchaseAdapter(Activity context, List<Purchase> items, boolean showRightIcon) {
        super(context, items);
        mainColor = ColorUtils.getColor(context, R.color.green_g155_main);
        this.showRightIcon = showRightIcon;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if(getActivity() == null){
			return null;
		}
		PurchaseViewHolder holder;
		if (convertView == null) {
            holder = new PurchaseViewHolder();
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_mine_purchase_list, parent, false);
            holder.nameView = convertView.findViewById(R.id.item_tv_name);
			holder.contentView = convertView.findViewById(R.id.item_tv_content);
			holder.countView = convertView.findViewById(R.id.item_tv_count);

            View rightIconView = convertView.findViewById(R.id.item_iv_right);
            rightIconView.setVisibility(showRightIcon ? View.VISIBLE : View.GONE);

            convertView.setTag(holder);
		} else {
			holder = (PurchaseViewHolder) convertView.getTag();
		}

		Purchase info = getItem(position);
		if (info != null) {
			StringBuilder builder = new StringBuilder();
			double crownRange = info.getCrown_range();
			double chestDiameter = info.getChest_diameter();
			double height = info.getHeight();
            double groundDiameter = info.getGround_diameter();
			double expectedPrice = info.getPrice();
			int picIndex = info.getPlant_state();
			String plantType = "";
			if (picIndex > 0 && picIndex <= AppConstants.plantTypes.length) {
				plantType =  AppConstants.plantTypes[picIndex - 1];
			}

			// Each measurement is added only when positive and is divided by 10 before formatting.
			// E.g. a chest diameter of 80 and a height of 3000 give "胸径" with the formatted 8,
			// then "高度" with the formatted 300, each followed by a space.
			if (chestDiameter > 0) {
				builder.append("胸径");
				builder.append(AppConstants.integerFormat.format(chestDiameter/10d));
				builder.append(" ");
			}
			if (height > 0) {
				builder.append("高度");
				builder.append(AppConstants.integerFormat.format(height /10d));
				builder.append(" ");
			}
			if (crownRange > 0) {
				builder.append("冠幅");
				builder.append(AppConstants.integerFormat.format(crownRange /10d));
				builder.append(" ");
			}
			if (groundDiameter > 0) {
                builder.append("地径");
                builder.append(AppConstants.integerFormat.format(groundDiameter/10d));
                builder.append(" ");
            }
			holder.nameView.setText(info.getPlant_name());
			holder.contentView.setText(builder);

			int quantity = info.getQuantity();
			String unit = info.getUnit();
			// A null unit becomes empty, so the length-based offsets below are zero rather than
			// failing.
			if (unit == null) {
				unit = "";
			}
			holder.countView.setTextColor(mainColor);
			// The count text uses the main color, and the highlight range is expressed through the
			// unit's length, since the unit sits at the end of "quantity unit". E.g. 20 and "株"
			// give "20 株" with offsets -1 and 1.
			holder.countView.setText(TextUtil.highlightRange(getActivity(), R.color.rgb_a5a5a5, quantity + " " + unit, -unit.length(), unit.length()));
		}

		return convertView;
	}

	private class PurchaseViewHolder {
		private TextView nameView, contentView, countView;
	}

}
