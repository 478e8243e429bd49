/*
 * Supplies the FlowAdapter with one TextView per SearchTag, whose text is the tag's key.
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

public class TagFlowAdapter extends FlowAdapter {

    private List<SearchTag> tagList;
    private LayoutInflater inflater;

    public TagFlowAdapter(Context mContext, List<SearchTag> mList) {
        tagList = mList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    protected int getCount() {
        // A null list gives a count of 0, so the flow layout shows no tags.
        return tagList == null ? 0 : tagList.size();
    }

    @Override
    protected View getView(int position, View convertView) {
        TextView tag;
        // A recycled view is reused as-is, which relies on every view being a TextView inflated
        // from item_search_supply_tag.
        if (convertView != null) {
            tag = (TextView) convertView;
        } else {
            tag = (TextView) inflater.inflate(R.layout.item_search_supply_tag, null);
        }
        String txt = null;
        // If the position is out of range, the text is set to null and no exception is thrown.
        if (position >= 0 && position < getCount()) {
            SearchTag model = tagList.get(position);
            txt = model.getKey();
        }
        tag.setText(txt);
        return tag;
    }
}
