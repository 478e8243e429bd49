package com.weltario.miaomubao.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weltario.miaomubao.beans._Address;

import java.util.Observable;

/**
 * 被观察的实体
 * 分发指令给订阅者
 */
public class ObservableData extends Observable {
	
	private final Handler handler;
	private static ObservableData instance;
	
	public static ObservableData getInstance() {
		if (instance == null) {
			throw new IllegalArgumentException("ObservableData instance is NULL, please To initialize");
		}
		return instance;
	}
	
	public static void init(Context context) {
		instance = new ObservableData(context);
	}

	/* 实例化 */
	public ObservableData(Context context) {
		handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
                    case 1:
                        setChanged();
                        notifyObservers(msg);
                        break;
                    case 2:
                        setChanged();
                        notifyObservers(msg);
                        break;
                    case 3:
                        setChanged();
                        notifyObservers(msg);
                        break;
                    case 4: // 地址变更
                        setChanged();
                        notifyObservers(msg);
                        break;
				}
			}
		};
	}

	/* 使用int值来通知订阅者 */
	public void postIndex(int index) {
		android.os.Message message = new android.os.Message();
		message.what = 3;
		message.obj = index;
		handler.sendMessage(message);
	}
	
	/* 不携带数据通知订阅者 */
	public void postRefresh() {
		android.os.Message message = new android.os.Message();
		message.what = 2;
		handler.sendMessage(message);
	}
	
	public void postAddress(_Address address) {
		android.os.Message message = new android.os.Message();
		message.what = 4;
		message.obj = address;
		handler.sendMessage(message);
	}

	/* 使用携带的Bundle向订阅者传输数据 */
	public void postBundle(Bundle bundle) {
		android.os.Message message = new android.os.Message();
		message.what = 1;
		message.obj = bundle;
		handler.sendMessage(message);
	}
}
