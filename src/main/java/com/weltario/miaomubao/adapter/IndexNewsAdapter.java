/*
 * Fills ListView rows with News items, showing a picture, a title and a formatted creation time.
 * Each new row is inflated once, and its three views are cached in a ViewHolder that is stored as
 * the view's tag. Recycled rows read the holder back from that tag, so findViewById runs only when
 * a row is first created.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.News;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class IndexNewsAdapter extends AbsAdapter<News> {


    public IndexNewsAdapter(Activity mActivity, List<News> mList) {
        super(mActivity, mList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When there is no activity, null is returned instead of a row.
        if (getActivity() == null){
            return null;
        }
        ViewHolder holder	;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_home_news, parent, false);
            holder.item_iv_image = (ImageView) convertView.findViewById(R.id.item_iv_image);
            holder.item_tv_title = (TextView) convertView.findViewById(R.id.item_tv_title);
            holder.item_tv_date = (TextView) convertView.findViewById(R.id.item_tv_date);
            // bind and updateForPosition come from AbsAdapter.DividerHolder and are called on
            // every row, new or recycled.
            holder.bind(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.updateForPosition(position);
        News temp = getItem(position);
        // The picture URL and the date text are both produced by ToastUtils helpers from the raw
        // News fields.
        ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(temp.getTitle_pic()), holder.item_iv_image);
        holder.item_tv_title.setText(temp.getTitle());
        holder.item_tv_date.setText(ToastUtils.formatTime(temp.getCreate_time()));
        return convertView;
    }

    /**
     * Holds the cached child views of one row and is reused whenever that row view is recycled.
     */
    private class ViewHolder extends AbsAdapter.DividerHolder {
        private ImageView item_iv_image;
        private TextView item_tv_title;
        private TextView item_tv_date;
    }

}
