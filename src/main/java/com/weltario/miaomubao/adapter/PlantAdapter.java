/*
 * Lists plants by name and alias and implements SectionIndexer over 27 sections: "#" for names
 * that begin with a digit, then A to Z. Each plant is matched on the first character of its
 * code_py. getPositionForSection scans the items linearly, while getSectionForPosition always
 * returns 0.
 */
package com.weltario.miaomubao.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.weltario.components.il.StringMatcher;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Plant;
import com.weltario.miaomubao.utils.AbsAdapter;

@Deprecated
public class PlantAdapter extends AbsAdapter implements SectionIndexer {
    /**
     * Walks from the requested section down to 0 and returns the first item whose code_py starts
     * with that section's character, so an empty section falls back to an earlier one. Section 0
     * matches digits 0 to 9. For example, with no C items, index 3 returns the first B item; with
     * no match at all the result is 0.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = sectionIndex; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                if (i == 0) {
                    // For numeric section
                    for (int h = 0; h <= 9; h++) {
                        if (StringMatcher.match(
                                String.valueOf(getItem(j).getCode_py().charAt(0)), String.valueOf(h))) {
                            return j;
                        }
                    }
                } else {
                    if (StringMatcher.match(
                            String.valueOf(getItem(j).getCode_py().charAt(0)),
                            String.valueOf("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i)))) {
                        return j;
                    }

                }
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {

        // Built from the same 27-character string as the lookup above, so section indices line up:
        // 0 is "#", 1 is "A".
        String[] sections = new String[27];
        for (int i = 0; i < 27; i++) {
            sections[i] = String.valueOf("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i));
        }

        return sections;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlantViewHolder holder;
        if (convertView == null){
            holder = new PlantViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_2, parent, false);
            holder.nameText = (TextView) convertView.findViewById(android.R.id.text1);
            holder.aliasText = (TextView) convertView.findViewById(android.R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (PlantViewHolder) convertView.getTag();
        }

        Plant p = getItem(position);
        holder.nameText.setText(p.getPlant_name());
        holder.aliasText.setText(p.getPlant_alias());

        return convertView;
    }

    /**
     * Narrows the base item to Plant so getView and the section lookup can read plant fields
     * directly.
     */
    @Override
    public Plant getItem(int position) {
        return (Plant) super.getItem(position);
    }

    private class PlantViewHolder {
        private TextView nameText;
        private TextView aliasText;
    }
}
