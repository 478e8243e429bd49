package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Group and topic jobs through the app's own screens, logged in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupTopicJobsTest extends LoggedInScreens {

    @Test
    public void createGroup_theServerHoldsItAndTheGroupScreenOpens() throws Exception {
        Activity a = Robolectric.buildActivity(CreateGroupActivity.class, new Intent(app, CreateGroupActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.et_group_name)).setText("苗木小组");
        ((EditText) a.findViewById(R.id.et_group_tags)).setText("红叶 乔木");
        a.findViewById(R.id.btn_apply).performClick();
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals("创建小组成功", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        String group = get("/group", "gid", String.valueOf(next.getIntExtra("GROUP_ID", 0)));
        assertEquals("苗木小组", new JSONObject(group).getJSONObject("group").getString("name"));
    }

    @Test
    public void postTopic_theTopicIsStoredInTheGroup() throws Exception {
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl("/group/create"),
                HttpClientManager.newRequestWithParam("name", "苗木小组"), callback);
        int gid = new JSONObject(await()).getInt("id");
        Intent intent = new Intent(app, SendTopicActivity.class).putExtra("GROUP_ID", gid);
        Activity a = Robolectric.buildActivity(SendTopicActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.et_wmsg)).setText("出售红叶石楠");
        a.findViewById(R.id.tv_setting1).performClick();
        waitFor(a::isFinishing);
        assertEquals("帖子发布成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(518, shadowOf(a).getResultCode());
        String topics = get("/group/topics", "gid", String.valueOf(gid));
        assertEquals("出售红叶石楠", new JSONObject(topics).getJSONArray("topics").getJSONObject(0).getString("content"));
    }

    @Test
    public void readTopicAndComment_theTopicShowsAndTheCommentIsStored() throws Exception {
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl("/group/create"),
                HttpClientManager.newRequestWithParam("name", "苗木小组"), callback);
        int gid = new JSONObject(await()).getInt("id");
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl("/group/topic/create"),
                HttpClientManager.newRequest().put("gid", gid).put("title", "红叶石楠").put("content", "出售红叶石楠"), callback);
        int tid = new JSONObject(await()).getInt("id");
        Intent intent = new Intent(app, TopicDetailActivity.class).putExtra("TOPIC_ID", tid).putExtra("GROUP_ID", gid);
        Activity a = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
        TextView content = a.findViewById(R.id.tv_content);
        waitFor(() -> content.getText().toString().contains("出售红叶石楠"));
        assertTrue(content.getText().toString().contains("出售红叶石楠"));
        a.findViewById(R.id.ll_comment_lay).performClick();
        ((EditText) a.findViewById(R.id.et_message)).setText("多少钱一棵？");
        a.findViewById(R.id.tv_send).performClick();
        waitFor(() -> "发表回复成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("发表回复成功！", ShadowToast.getTextOfLatestToast());
        String topic = get("/group/topic", "tid", String.valueOf(tid));
        assertEquals("多少钱一棵？", new JSONObject(topic).getJSONArray("comments").getJSONObject(0).getString("content"));
    }
}
