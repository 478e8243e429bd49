package com.weltario.miaomubao.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserCountManager {
	
	private static volatile UserCountManager instance;
	public static UserCountManager getInstance() {
		if(instance == null){
			synchronized (UserCountManager.class) {
				if(instance == null){
					instance = new UserCountManager();
				}
			}
		}
		return instance;
	}
	
	private static SharedPreferences prefs;
	private static Context appContext;
	public int getCount(String key){
		return prefs.getInt(key, 0);
	}
	
	public static final String[] countKeys = {
			"entrust_accept_count", "discovers_inbox_count",
			"quote_count", "entrust_count",
			"bbs_inbox_count",
			"discovers_count",
			"unfollowed_inbox_count", "inbox_count", "purchase_count"
	};
	

	public UserCountManager init(Context appContext) {
		if(UserCountManager.appContext == null){
			UserCountManager.appContext = appContext;
		}
		
		if(UserCountManager.appContext == null)
			return instance;
		
		if(prefs == null){
			prefs = UserCountManager.appContext.getSharedPreferences("USER_COUNT_PREFERENCES", Context.MODE_PRIVATE);
		}
		return instance;
	}
	
	private final int[] flags = {
			0x0100, 0x0080, 0x0040, 0x0020, 0x0010, 0x0008, 0x0004,
			0x0002, 0x0001
	};
	private static final List<CountListener> listeners = new ArrayList<CountListener>();
	
	private UserCountManager(){
	}
	
	public synchronized void notifyListeners(){
		
		for(CountListener listener : listeners){
			listener.onUpdated();
		}
	}
	
	public synchronized void notifyOthers(CountListener target){
		for(CountListener listener : listeners){
			if(target != listener)
				listener.onUpdated();
		}
	}
	
	public void addListener(CountListener listener){
		listeners.add(listener);
	}
	
	public void saveCount(String key, int value){
		prefs.edit().putInt(key, value).commit();
	}

	public void onFlagsChanged(int newFlag){
		notifyListeners();
	}
	
	public void clearListeners(){
		listeners.clear();
	}
	
	public void removeListener(CountListener listener){
		listeners.remove(listener);
	}
	
	public synchronized void updateCounts(JSONObject countJson){
		if(appContext == null){
			throw new NullPointerException("未初始化Informer");
		}
		
		SharedPreferences.Editor edit = prefs.edit();
		int changedFlag = 0x0000;
		for(int i=0; i<countKeys.length; i++){
			String countKey = countKeys[i];
			int value = JsonUtils.getInt(countJson, countKey, 0);
			edit.putInt(countKey, prefs.getInt(countKey, 0) + value);
			if(value > 0){
				changedFlag |= flags[i];
			}
		}
		edit.commit();

		onFlagsChanged(changedFlag);
	}

}
