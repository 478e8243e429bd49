/*
 * Robolectric tests drive the industry news, home feed, brand, special topic and sharing screens
 * against the server reached through the shared HTTP client, waiting on asynchronous replies
 * before asserting. Helpers seed a supply with publish or open the first selected special topic,
 * count a list's data rows, and find the row a RecyclerView or pager page currently shows. Each
 * test builds a screen, waits through the inherited waitFor until its lists fill, and checks the
 * shown text. It then clicks and reads the next started intent from the activity's shadow,
 * building the target screen from that intent where the test goes on.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.trade.TradeScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Industry news by tag and its detail, the home feed, sharing. */
@RunWith(RobolectricTestRunner.class)
public class NewsHomeShareTest extends LoggedInScreens {

    /**
     * A ListView adapter's count includes header and footer views; for example, 3 items with one
     * header and one footer give 5 - 1 - 1 = 3 data rows.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the screen has no such view.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The news list of the pager page showing the tag at this index. */
    private static ListView newsPage(FragmentActivity a, int index) {
        // Pager fragments carry their tag index under "news_tag". Bundle.getInt gives 0 for a
        // missing key, so a fragment with arguments but no tag matches index 0. Fragments whose
        // view is not yet created are passed over.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("news_tag") == index && f.getView() != null) {
                return f.getView().findViewById(R.id.xlv_news);
            }
        }
        // Null until the page's view exists, so callers poll on it.
        return null;
    }

    /**
     * Creates a supply with the given plant name through the create endpoint, blocks on await, and
     * returns the parsed reply, so feeds and topics have a supply to list.
     */
    private JSONObject publish(String plantName) throws Exception {
        // One media entry whose url lies under the server's uploads path.
        org.json.JSONArray media = new org.json.JSONArray().put(new JSONObject().put("url", server.url() + "/uploads/p.jpg").put("type", 1));
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl("/supply/incomplete/create"),
                ApiRequestParams.supplyCreateBasicParams(0, plantName, "株", "100", 1200,
                        "江苏省", "南京市", "江宁区", 0, 0, 150, 0, 1, "", "210000", media), callback);
        // Throws JSONException if the reply body is not a JSON object.
        return new JSONObject(await());
    }

    /** The row view the recycler shows at this adapter position, once laid out. */
    private static View shown(RecyclerView rv, int position) {
        // Null until layout has bound that position, so null means "not shown yet" and works as a
        // wait condition.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    // the home tab shows the home banners, recommended and new supplies and the special topics;
    // the top banner opens its web page, a supply its detail and a topic its page
    @Test
    public void homeFeed_showsBannersSuppliesAndTopics() throws Exception {
        // Published first so both the recommended and the new supply lists have this plant at the
        // top.
        publish("樱花");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView recommended = main.findViewById(R.id.rl_recommend_suply);
        RecyclerView fresh = main.findViewById(R.id.rl_new_suply);
        RecyclerView topics = main.findViewById(R.id.rl_topic);
        ListView banners = main.findViewById(R.id.xlv_index2);
        // Waits for all four lists together so that no assertion races a load still in flight.
        waitFor(() -> shown(recommended, 0) != null && shown(fresh, 0) != null && shown(topics, 0) != null && rows(banners) > 0);
        assertEquals("樱花", ((TextView) shown(recommended, 0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("樱花", ((TextView) shown(fresh, 0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("春季苗木专题", ((TextView) main.findViewById(R.id.ll_special_topic).findViewById(R.id.tv_title)).getText().toString());
        // Builds the first data row fresh, with no convertView, at the position just past the
        // headers.
        View banner = banners.getAdapter().getView(banners.getHeaderViewsCount(), null, banners);
        assertEquals("红叶石楠", ((TextView) banner.findViewById(R.id.single_1_tv_name)).getText().toString());

        // The banner widget's first child is taken as its RecyclerView; the cast fails if that
        // child is another view.
        RecyclerView top = (RecyclerView) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
        waitFor(() -> shown(top, 0) != null);
        shown(top, 0).performClick();
        // The web screen receives the banner's page in the "URL_" extra.
        assertEquals("https://m.treeshop.example/app/spring.html", started(main, WebActivity.class).getStringExtra("URL_"));

        // Each click is matched by class through started, which skips any other screens started in
        // between.
        shown(recommended, 0).performClick();
        started(main, SupplyDetailActivity.class);
        shown(topics, 0).performClick();
        started(main, SpecialTopicDetailActivity.class);
    }

    // a recommended group shows on the home tab; joining it there makes me a member
    @Test
    public void homeFeed_joiningARecommendedGroup() throws Exception {
        // The group is created by a second account, so PHONE, logged back in, sees a group it is
        // not yet in.
        logIn("13800000002");
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl("/group/create"),
                HttpClientManager.newRequest().put("name", "苗木小组").put("join", 1), callback);
        // The id is kept to read the membership back from the server after joining.
        int gid = new JSONObject(await()).getInt("id");
        logIn(PHONE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView groups = main.findViewById(R.id.rl_discovery_group);
        waitFor(() -> shown(groups, 0) != null);
        assertEquals("苗木小组", ((TextView) shown(groups, 0).findViewById(R.id.tv_groundName)).getText().toString());
        shown(groups, 0).findViewById(R.id.tv_jion).performClick();
        // String.valueOf turns a missing toast into "null", so the poll compares strings instead
        // of hitting null.
        waitFor(() -> "加入成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        // The server must now report member_state 1 for this group.
        assertEquals(1, new JSONObject(get("/group", "gid", String.valueOf(gid))).getInt("member_state"));
    }

    /** The next screen the activity started for the class, past others it started meanwhile. */
    private static Intent started(Activity a, Class<?> cls) throws InterruptedException {
        // A one-element array, because the lambda may only capture effectively final locals; the
        // lambda stores the match there.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Each poll drains every intent started so far and keeps the last match. Intents for
            // other classes are discarded, so a later call cannot find them.
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                // Implicit intents, such as deep links, have no component and are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // the brand tile opens the brand page, which lists that tag's blocks; a block opens its weltario:// link,
    // here the news detail's deep link
    @Test
    public void brandTile_opensTheBrandPageAndABlockItsLink() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-looper work so the tile is ready before the click.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_brand_show).performClick(); // 品牌展示
        Intent page = started(main, ActivitiesActivity.class);
        Activity a = Robolectric.buildActivity(ActivitiesActivity.class, page).setup().get();
        assertEquals("品牌展示", text(a, R.id.actionbar_tv_title));
        ListView list = a.findViewById(R.id.xlv_activities);
        waitFor(() -> rows(list) > 0);
        assertEquals(1, rows(list));
        // The click goes to the block view inside the row, not to the row itself.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.single_0).performClick();
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals("weltario://news?id=1", link.getDataString());
        // the link is the news detail's deep link: the news of that id shows
        android.content.pm.ActivityInfo target = app.getPackageManager().resolveActivity(link, 0).activityInfo;
        link.setClassName(target.packageName, target.name);
        Activity news = Robolectric.buildActivity(NewsDetailActivity.class, link).setup().get();
        waitFor(() -> "苗木价格行情".equals(text(news, R.id.tv_title1)));
        assertEquals("苗木价格行情", text(news, R.id.tv_title1));
    }

    /**
     * Opens the detail of the first message under the 精选 tag, passing its id as "Id", and returns
     * once the title has loaded. Two tests share it.
     */
    private Activity specialTopic() throws Exception {
        String id = new JSONObject(get("/message/tag", "tag", "精选")).getJSONArray("info").getJSONObject(0).getString("id");
        Intent intent = new Intent(app, SpecialTopicDetailActivity.class).putExtra("Id", id);
        Activity a = Robolectric.buildActivity(SpecialTopicDetailActivity.class, intent).setup().get();
        waitFor(() -> "春季苗木专题".equals(text(a, R.id.tv_title)));
        return a;
    }

    // a special topic shows its page and the supplies of its plant; following its author is stored
    @Test
    public void specialTopic_showsItsPageAndSupplies_followingTheAuthorIsStored() throws Exception {
        // Seeds a supply so the topic has one of its plant to list.
        publish("樱花");
        Activity a = specialTopic();
        assertEquals("春季苗木专题", text(a, R.id.tv_title));
        // The topic body is loaded with loadDataWithBaseURL, so its HTML is read back through the
        // WebView shadow.
        assertTrue(shadowOf((WebView) a.findViewById(R.id.wb_webview)).getLastLoadDataWithBaseURL().data.contains("春季种植指南"));
        RecyclerView supplies = a.findViewById(R.id.rl_recommend_suply);
        // The checked supply sits at adapter position 1, so the test waits for that position.
        waitFor(() -> shown(supplies, 1) != null);
        assertEquals("樱花", ((TextView) shown(supplies, 1).findViewById(R.id.tv_title)).getText().toString());
        // the author is someone else: both follow buttons show
        assertEquals("the top 关注 shows", View.VISIBLE, a.findViewById(R.id.tv_topAttention).getVisibility());
        TradeScreens.tap(a.findViewById(R.id.tv_attention));
        waitFor(() -> "关注成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The server's follow list for page 1 must now start with the topic's author.
        assertEquals("kefu", new JSONObject(get("/discover/followeds", "page", "1")).getJSONArray("followed")
                .getJSONObject(0).getJSONObject("user").getString("userid"));
    }

    // sharing to WeChat without the WeChat app says so; the SMS share opens the SMS app with the text and link
    @Test
    public void share_weChatAbsentIsToldSo_smsCarriesTheTextAndLink() throws Exception {
        Activity a = specialTopic();
        a.findViewById(R.id.tv_share).performClick();
        // The share panel is a PopupWindow, fetched from the application shadow.
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.ll_share_wechat_session).performClick();
        // No chat app is installed in the Robolectric package manager, so picking that share only
        // shows this toast.
        assertEquals("您没有安装微信", ShadowToast.getTextOfLatestToast());

        // The panel is opened again, and the SMS entry is taken from the newest popup.
        a.findViewById(R.id.tv_share).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_share_sms).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        // The text is the topic's body text, a newline and a space, then the topic's share link.
        assertEquals("春季种植指南\n https://m.treeshop.example/special/1.html?frm=message", sms.getStringExtra(Intent.EXTRA_TEXT));
    }

    // the price tab lists the price news; a tap opens the detail, which shows its title and page
    @Test
    public void newsByTag_listsTheTagsNewsAndTheDetailShowsIt() throws Exception {
        FindNewsActivity a = Robolectric.buildActivity(FindNewsActivity.class).setup().get();
        ((ViewGroup) a.findViewById(R.id.dmt_menus)).getChildAt(3).performClick();
        // Idling lets the pager switch pages and create that page's fragment before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> newsPage(a, 3) != null && rows(newsPage(a, 3)) > 0);
        ListView list = newsPage(a, 3);
        assertEquals(1, rows(list));
        TextView title = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.item_tv_title);
        assertEquals("苗木价格行情", title.getText().toString());
        // Clicking at the header count selects the first data row; a null view is accepted by
        // performItemClick.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());

        Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, next).setup().get();
        waitFor(() -> "苗木价格行情".equals(text(detail, R.id.tv_title1)));
        assertEquals("苗木价格行情", text(detail, R.id.tv_title1));
        WebView page = detail.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("本周苗木价格平稳"));
        // a tapped image of the page opens, through the bridge the page's script calls
        String image = "https://s.apphost.example/price.jpg";
        // Calls, by reflection, the method that the page's script calls on the object registered
        // under "imagelistner", as a tapped image in the page would.
        ReflectionHelpers.callInstanceMethod(shadowOf(page).getJavascriptInterface("imagelistner"), "openImage",
                ReflectionHelpers.ClassParameter.from(String.class, image));
        Intent shown = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), shown.getComponent().getClassName());
        // The viewer receives the tapped image's url in its EXTRA_URL extra.
        assertEquals(image, shown.getStringExtra(ShowImageActivity.EXTRA_URL));
    }
}
