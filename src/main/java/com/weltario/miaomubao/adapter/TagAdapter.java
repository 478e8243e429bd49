/*
 * Feeds a flow layout with one TextView per SearchTag, each showing the tag's key text; the count
 * and every lookup tolerate a null list.
 */
package com.weltario.miaomubao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.weltario.components.flow.FlowAdapter;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.SearchTag;

import java.util.List;

public class TagAdapter extends FlowAdapter {
    private List<SearchTag> tags;
    private LayoutInflater inflater;

    public TagAdapter(Context context, List<SearchTag> list) {
        this.tags = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected int getCount() {
        // A null list counts as empty, so the flow shows no tags.
        return tags == null ? 0 : tags.size();
    }

    @Override
    protected View getView(int position, View convertView) {
        TextView tv;
        if (convertView != null) {
            tv = (TextView) convertView;
        } else {
            tv = (TextView) inflater.inflate(R.layout.item_search_supply_tag, null);
        }
        String text = null;
        // Positions outside 0..count-1 leave text null, so the view is cleared rather than an
        // exception being thrown.
        if (position >= 0 && position < getCount()) {
            text = tags.get(position).getKey();
        }
        tv.setText(text);
        return tv;
    }
}
