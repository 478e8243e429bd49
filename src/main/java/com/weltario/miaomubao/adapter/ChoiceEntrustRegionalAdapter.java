/*
 * ListView adapter for picking up to nine entrust regions, each row showing the region text and a
 * check icon. Tapping a row toggles its check through a per-holder listener, and a new check is
 * refused with a toast once nine are already checked. getCheckedItems collects the checked items
 * for the caller.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.EntrustRegional;
import com.weltario.miaomubao.interfaces.Checkable;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ChoiceEntrustRegionalAdapter extends AbsAdapter<EntrustRegional> {

    public ChoiceEntrustRegionalAdapter(Activity activity, List<EntrustRegional> items) {
        super(activity, items);
    }

    /**
     * Counts checks across all items, not just visible rows, so the limit applies to the whole
     * list.
     */
    private int countChecked() {
        int number = 0;
        for (EntrustRegional entrustRegional : getItems()) {
            if (entrustRegional.isChecked()) {
                number++;
            }
        }
        return number;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder2 holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder2();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_choice, parent, false);
            // The whole row is the click target; the listener is attached once and its position is
            // updated on each bind.
            view.setOnClickListener(holder.clickListener);
            holder.tvText  = (TextView)view.findViewById(R.id.item_tv_text);
            holder.ivState  = (ImageView)view.findViewById(R.id.item_iv_state);

            holder.bind(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder2)convertView.getTag();
            view = convertView;
        }

        holder.clickListener.setPosition(position);
        holder.updateForPosition(position);

        EntrustRegional item = getItem(position);
        holder.tvText.setText(item.getRegional());
        // Both icon states are set explicitly because a recycled row keeps its previous image.
        if (item.isChecked()) {
            holder.ivState.setImageResource(R.drawable.icon_checked_pressed);
        } else {
            holder.ivState.setImageResource(R.drawable.icon_checked_normal);
        }
        return view;
    }

    /**
     * Returns a new list of the checked items in list order, skipping null entries; it is empty
     * when nothing is checked.
     */
    public List<EntrustRegional> getCheckedItems() {
        List<EntrustRegional> list = new ArrayList<EntrustRegional>();
        for (int i = 0; i < getCount(); i++) {
            EntrustRegional entrustRegional = getItem(i);
            if ((entrustRegional != null) && entrustRegional.isChecked()) {
                list.add(entrustRegional);
            }
        }
        return list;
    }

    private class ViewHolder2 extends DividerHolder {
        private TextView 	tvText;
        private ImageView 	ivState;
        private OnClick 	clickListener = new OnClick();
    }

    private class OnClick extends AbsAdapterOnClick {

        @Override
        public void onClick(View v) {

            //当选择的当前条目的状态
            Checkable checkable = getItem(position);
            // Unchecking is always allowed, but checking needs fewer than 9 already checked. For
            // example, with 8 checked the tap checks a ninth, and with 9 it only shows the toast.
            if(checkable.isChecked()){
                checkable.setChecked(false);
            }else{
                if(countChecked() < 9){
                    checkable.setChecked(true);
                }else{
                    ToastUtils.showToast(getActivity(), "最多只能选择9个！");
                }
            }

            // Redraws all rows after every tap, including a refused one.
            notifyDataSetChanged();
        }
    }
}
