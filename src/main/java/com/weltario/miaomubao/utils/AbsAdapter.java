package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.weltario.miaomubao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表填充器
 *
 */
public abstract class AbsAdapter<T> extends BaseAdapter {

	private Activity activity;
	private List<T> items;
	
	public AbsAdapter(Activity activity) {
		this(activity, new ArrayList<T>());
	}

    public AbsAdapter(List<T> items) {
        this.items = items;
    }

    public AbsAdapter() {
    }

    public AbsAdapter(Activity activity, List<T> items) {
        this.activity = activity;
        this.items = items;
    }

    /* 添加一个数据项 */
	public void addItem(int position, T item) {
		items.add(position, item);
	}
	
	public boolean addItems(List<T> items){
		return this.items.addAll(items);
	}
	
	/* 清除列表内容 */
	public void clearItems() {
		items.clear();
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * getter for items
	 */
	public List<T> getItems() {
		return items;
	}
	
	/** 删除指定的项 */
	public T removeAt(int position){
		try {
			return items.remove(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getCount() {
		if (items == null)
			return 0;
		return items.size();
	}

	@Override
	public T getItem(int position) {
		if(position < items.size() && position >= 0){
			return items.get(position);
		}
		LogUtils.warn("--------------- Watch out ! you make a big mistake ! ---------------");
		LogUtils.warn("--------------- The 'position' must be too big or small ! ---------------");
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 删除一项
	 * @return
	 * 成功与否
	 */
	public boolean removeItem(T message){
		try {
			return items.remove(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void replaceItems(List<T> items){
		clearItems();
		addItems(items);
	}

	public static class DividerHolder{
        public View dividerView;
        public View dividerLine;
        private int dividerMargin = 30;
    	
    	public void bind(View convertView){    		
            dividerMargin = convertView.getContext().getResources().getDimensionPixelOffset(R.dimen.x30);
            dividerView = convertView.findViewById(R.id.v_first_item_divider);
    		dividerLine = convertView.findViewById(R.id.v_first_item_divider_line);
    	}
    	
    	public void updateForPosition(int position){
    		setVisible(position == 0);
    	}
    	
    	public void setVisible(boolean visibility){
    		if(dividerView != null){
        		if(visibility){
        			dividerView.setVisibility(View.VISIBLE);
        		}else{
        			dividerView.setVisibility(View.GONE);
        		}
    		}
    	}
    	
    	public void setLineLeftMargin(boolean marginMode){
    		if(dividerLine != null){
    			try {
    				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dividerLine.getLayoutParams();
    				if(params == null){
    					params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
    				}
    				if(marginMode){
    					params.leftMargin = dividerMargin;
    				}else{
    					params.leftMargin = 0;
    				}
    				dividerLine.setLayoutParams(params);
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		}
    	}
    }
	
	public static abstract class AbsAdapterOnClick implements View.OnClickListener{
		
		protected int position;
		
		protected AbsAdapterOnClick(){}
		
		public void setPosition(int position){
			this.position = position;
		}

	}
	
}
