package com.weltario.miaomubao.utils;

import android.app.Activity;

import com.weltario.miaomubao.interfaces.Checkable;

import java.util.ArrayList;
import java.util.List;

/**
 *	可勾选的填充器
 */
public abstract class AbsAdapterEditable<T extends Checkable> extends
		AbsAdapter<T> {

	private boolean editable = false;
	
	public AbsAdapterEditable(Activity activity, List<T> items) {
		super(activity, items);
	}

	/* 提供关于item的一些事件 */
	public interface ItemCheckListener{
		
		/* 已选中 */
		void onItemChecked(int position, boolean checked);
	}
	
	/* 提供关于选中项变化的监听 */
	public interface SelectionListener{
		
		/* 选中项发生变化 */
		void onSelectionChanged(ArrayList<Integer> positions);
	}
	
	private SelectionListener selectionListener;
	private ItemCheckListener itemCheckListener;
	
	
	/* 删除选定项 */
	public void deleteChecked() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < getCount(); i++) {
			Checkable checkable = getItem(i);
			if(checkable != null && checkable.isChecked()){
				positions.add(i);
			}
		}
		if(positions.size() == 0){
			ToastUtils.show(getActivity(), "未选中任何项");
		}else{
			deleteItems(positions);
			notifySelection(positions);
			notifyDataSetChanged();
		}
	}
	
	public ArrayList<Integer> getCheckedPositions(){
		ArrayList<Integer> checkeds = new ArrayList<Integer>();
		for (int i = 0; i < getCount(); i++) {
			Checkable checkable = getItem(i);
			if(checkable != null && checkable.isChecked()){
				checkeds.add(i);
			}
		}
		return checkeds;
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	/* 通知选中事件 */
	protected void notifyItemChecked(int position, boolean checked){
		if(itemCheckListener != null){
			itemCheckListener.onItemChecked(position, checked);
		}
	}
		
	/* 通知选中项变化 */
	protected void notifySelection(ArrayList<Integer> checkeds){
		if(selectionListener != null){
			selectionListener.onSelectionChanged(checkeds);
		}
	}
	
	/* 设置全选 */
	public void setAllChecked(boolean checked){
		for (int i = 0; i < getCount(); i++) {
			Checkable checkable = getItem(i);
			if(checkable != null){
				checkable.setChecked(checked);
			}
		}
		notifyDataSetChanged();
	}
	
	/* 设置选中项变化监听器 */
	public void setSelectionListener(SelectionListener listener){
		this.selectionListener = listener;
	}
	
	public void setItemCheckListener(ItemCheckListener listener){
		this.itemCheckListener = listener;
	}
	
	public boolean isAllChecked(){
		for (int i = 0; i < getCount(); i++) {
			Checkable checkable = getItem(i);
			if(checkable != null && !checkable.isChecked())
				return false;
		}
		return true;
	}
	
	public void setEditable(boolean editable) {
		this.editable = editable;
		notifyDataSetChanged();
	}
	
	/* 删除选中的 */
	public abstract void deleteItems(ArrayList<Integer> positions);
}
