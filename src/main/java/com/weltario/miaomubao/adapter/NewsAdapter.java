/*
 * Binds News items to recycled list rows showing a title picture, the title and the formatted
 * creation time. A holder extending DividerHolder is kept in the view tag. Its bind is called once
 * when a row is inflated, and updateForPosition is called on every bind.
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

/**
 * 新闻列表 adapter
 */
public class NewsAdapter extends AbsAdapter<News> {
	
    public NewsAdapter(Activity activity, List<News> items) {
		super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Nothing is bound once the activity is gone.
    	if (getActivity() == null) {
    		return null;
    	}

    	NewsViewHolder holder;
        if (convertView == null) {
        	holder = new NewsViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate
            		(R.layout.item_listview_home_news, parent, false);
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_iv_image);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_tv_title);
            holder.dateView = (TextView) convertView.findViewById(R.id.item_tv_date);
            // bind runs once per inflated row, after the holder's own views have been looked up.
            holder.bind(convertView);
            convertView.setTag(holder);
        } else {
            holder = (NewsViewHolder) convertView.getTag();
        }
        // This must run on every bind, because a recycled holder may last have served another
        // position.
        holder.updateForPosition(position);

        News news = getItem(position);
        // The stored title picture goes through ToastUtils.getImageUrl before loading, as the
        // avatars do in the other adapters.
        ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl
        		(news.getTitle_pic()), holder.imageView);
        holder.titleView.setText(news.getTitle());
        holder.dateView.setText(ToastUtils.formatTime(news.getCreate_time()));
        return convertView;
    }

    private class NewsViewHolder extends DividerHolder {
        private ImageView imageView;
        private TextView titleView;
        private TextView dateView;
    }
}
