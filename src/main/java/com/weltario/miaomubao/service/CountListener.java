package com.weltario.miaomubao.service;

public interface CountListener {
	void onUpdated();
}
