package com.weltario.miaomubao.pub;

import android.content.Context;

import com.weltario.miaomubao.interfaces.FollowCallback;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class FollowHelper implements FollowCallback{
	
	private FollowHelper(){}
	
	private static final FollowCallback INSTANCE = new FollowHelper();
	
	public static FollowCallback getInstance(){
		return INSTANCE;
	}

	@Override
	public void setFollowed(final Context context, String userId,
			final boolean followed, final CareCallback callback) {
		HttpRequest.RequestParams params = HttpClientManager.newRequest();
		params.put("followed_userid", userId);
		
		String apiUrl = followed ? ApiRequestParams.apiUrl("/discover/followed/create")
				:ApiRequestParams.apiUrl("/discover/followed/delete");
		
		HttpClientManager.getClient().put(context, apiUrl, params, new EmptyCallback() {
			
			@Override
			public void onFailure(int statusCode, String errMsg) {
				callback.onError(errMsg);
			}
			
			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject target = JsonUtils.parseObject(content);
				String msg = JsonUtils.getString(target, "message");
				if("OK".equals(msg)){
					callback.onFollowChanged(followed ? 1 : 0);
				}
			}
		});
	}

}
