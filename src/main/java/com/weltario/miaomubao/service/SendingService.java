package com.weltario.miaomubao.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.weltario.miaomubao.activity.SessionActivity;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.InboxModule;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.startup.EventBus2;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendingService extends Service{ 

	private boolean sending = false;
	public static final String TAG = SendingService.class.getName();
	
	@Override
	public void onCreate() {
		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendNext();
		return super.onStartCommand(intent, flags, startId);
	}

	private void init() {
		
	}
	
	private synchronized void sendNext(){
		
		if(sending){
			return;
		}
		
		LogUtils.debug("------------.  start try to sending message");
		
		InboxModule inbox = MyDBHelper.getInstance(this).queryInboxOne(null,
				"id < ?", new String[]{"0"}, null, null, "id desc", "1");
		
		if(TextUtils.isEmpty(AppConstants.sessionToken[0]) || inbox == null ){
			stopSelf();
		}else{
			LogUtils.debug("------------.  are you see me. I am gonna sending");
			sending = true;
			sendMessage(inbox);
		}
	}
	
	private synchronized void sendMessage(final InboxModule inbox){
		if(inbox == null){
			return;
		}

		JSONArray media = Media_.MediaStringToJsonArray(inbox.getMedia());
		LogUtils.debug("------------.  I am a message on the way, my context is " + inbox.getWmsg() + " . oh, and my photos are here " + inbox.getMedia());
		HttpClientManager.getClient().put(this,
				ApiRequestParams.apiUrl("/inbox/create"),
				ApiRequestParams.messageParams(inbox.getTo_user().getUserid(),
						inbox.getWmsg(), media, 1),
				new EmptyCallback() {

					@Override
					public void onFailure(int statusCode, String errMsg) {
						updateMessageId(inbox, 0);

						sending = false;
						sendNext();
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						JSONObject msg = JsonUtils.parseObject(content);
						if (msg == null) {
							onFailure(statusCode, content);
							return;
						}
						
						/* 更新数据 */
						int id = JsonUtils.getInt(msg, "id");
						
						/* 第一次请求会获得SessionId */
						if(TextUtils.isEmpty(inbox.getSessionid())){
							String sessionid = JsonUtils.getString(msg, "sessionid");
							LogUtils.debug("------------.  right. I am gonna to update the sessionId, it's " + sessionid);
							EventBus2.dispatchToClass(SessionActivity.class, new SessionActivity.SessionIdEvent(sessionid));
						}
						LogUtils.debug("------------.  and than, update the databases");
						updateMessageId(inbox, id);
						
						/* 再次发送 */
						sending = false;
						sendNext();
						EventMessage<String> message = new EventMessage<>("SEND_MSG_SUCCEED");
						EventBus.getDefault().post(message);
					}
				});
	}
	
	/* 更新本条消息 */
	private void updateMessageId(final InboxModule inbox, int newId){
		long oldId = inbox.getId();
		
		/* 更新本地消息列表 */
		inbox.setId(newId);
		MyDBHelper.getInstance(this).updateInbox(inbox, oldId);
		
		/* 通知界面更新 */
		EventBus2.dispatchToClass(SessionActivity.class, new SessionActivity.IdUpdateEvent(oldId, newId));
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
