/*
 * Searches nurseries by name on the server and pages the results into an XListView. A search
 * starts from the title button or any non-empty text change, and refresh restarts it; each reload
 * clears the list and bumps requestSeq. Load-more asks for nurseries after the last listed id and
 * appends them. Responses tagged with an older requestSeq are dropped, so a slow reply cannot
 * overwrite newer results. A picked nursery either opens the plant map, when the caller set
 * INTENT_SHOULD_NOT_RETURN_BOOL, or is returned to the caller with result code 451.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.NurseryAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Nursery;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: SearchNurseryActivity
 * @Description: 搜索苗圃
 */
public class SearchNurseryActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener, TitleClickListener, DuTitleSearchable.SearchListener {
    private final int mode = 1;
    private XListView listView;
    private NurseryAdapter adapter;
    private List<Nursery> nurseries = new ArrayList<>();
    private DuTitleSearchable titleSearchable;
    /**
     * Current search text, read by every request; it may arrive prefilled through INTENT_KEYWORD.
     */
    private String keyword = null;
    private boolean shouldNotReturn = false;
    /**
     * Generation counter bumped by each reload and by clearing. A request remembers the value at
     * send time, and its response is ignored if the counter has moved. For example, typing a sends
     * with 1 and ab with 2, so a late reply for a is discarded.
     */
    private int requestSeq = 0;

    @Override
    protected void initBasic(Bundle savedInstatnceState) {
        titleSearchable = DuTitleSearchable.create(this, this);
        titleSearchable.searchInput.setHint("请输入苗圃名称");
        titleSearchable.setListener(this);
        titleSearchable.applyDefaultBackground();

        Intent intent = getIntent();
        keyword = intent.getStringExtra("INTENT_KEYWORD");
        // An absent extra keeps the default false, in which case the pick is returned through
        // setResult.
        shouldNotReturn = intent.getBooleanExtra("INTENT_SHOULD_NOT_RETURN_BOOL", shouldNotReturn);

        listView = (XListView) findViewById(R.id.xlv_search_result);
        XListUtils.setup(listView, this);
        adapter = new NurseryAdapter(activity, nurseries);
    }

    @Override
    protected void initListener() {
        listView.setAdapter(adapter);
        // Shows a keyword passed in by the caller with the cursor at its end; this method itself
        // sends no request.
        if (!TextUtils.isEmpty(keyword)) {
            titleSearchable.searchInput.setText(keyword);
            try {
                titleSearchable.searchInput.setSelection(keyword.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData() {
        listView.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_nursery;
    }

    /**
     * @param id 负数时重新加载，否则从该苗圃之后继续加载
     */
    private void loadNurseries(final int id) {
        // A reload bumps the counter first so replies still in flight for the old search are
        // dropped, then empties the list.
        if (id < 0) {
            requestSeq++;
            nurseries.clear();
            adapter.notifyDataSetChanged();
        }
        // Load-more leaves the counter alone, so a page reply is kept only if no reload or clear
        // happened since it was sent.
        final int seq = requestSeq;
        presenter.request(activity, ApiRequestParams.apiUrl("/user/nurserys/search/name"),
                ApiRequestParams.name_idParams(keyword, id), new EmptyCallback() {
                    @Override
                    public void onSuccess(int responseCode, String response) {
                        if (seq != requestSeq) {
                            return;
                        }
                        JSONObject object = JsonUtils.parseObject(response);
                        // Each element of the nurserys array is appended, and the count drives
                        // finishLoading. An empty or missing array ends loading with 0 and shows a
                        // not-found toast.
                        final JSONArray nurseryArray = JsonUtils.getJSONArray(object, "nurserys");
                        if (!JsonUtils.isEmpty(nurseryArray)) {
                            for (int i = 0; i < nurseryArray.length(); i++) {
                                Nursery nursery = new Nursery(JsonUtils.getJSONObject(nurseryArray, i));
                                nurseries.add(nursery);
                            }
                            adapter.notifyDataSetChanged();
                            XListUtils.finishLoading(listView, nurseryArray.length());
                        } else {
                            XListUtils.finishLoading(listView, 0);
                            ToastUtils.show(activity, "未查到相关苗圃信息");
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String failureMsg) {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The clear icon empties the input before the base class handles the click.
        if (v.getId() == R.id.iv_clear_text) {
            getSearchEditText().setText("");
        }
        super.onClick(v);
    }

    @Override
    public void onDuTitleClicked(View view) {
        // Reads the box afresh; an empty name is refused with a toast instead of a request.
        keyword = titleSearchable.getText();
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.show(activity, "苗圃名称不能为空");
        } else {
            loadNurseries(-1);
        }
    }

    @Override
    public boolean onSearchInterceptClick(View view) {
        return false;
    }

    @Override
    public void onSearchCleared() {
        // Invalidates pending replies so results for the old text cannot reappear after clearing.
        keyword = "";
        requestSeq++;
        nurseries.clear();
        adapter.notifyDataSetChanged();
        XListUtils.onReload(listView);
    }

    @Override
    public void onSearchTextChanged(CharSequence text) {
        keyword = text.toString();
        // Empty text only updates the keyword and starts no request.
        if (!TextUtils.isEmpty(text)) {
            loadNurseries(-1);
        }
    }

    @Override
    public void onLoadMore() {
        // The last listed nursery's id is the paging cursor. With an empty list there is nothing
        // to continue from, so nothing is sent.
        if (nurseries.size() > 0) {
            loadNurseries(nurseries.get(nurseries.size() - 1).getId());
        }
    }

    @Override
    public void onRefresh() {
        loadNurseries(-1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Nursery nursery = adapter.getItem(pos - 1); // 减掉listview的headerview
        if (nursery != null) {
            // Map mode finishes this screen after opening the map. Otherwise the nursery goes back
            // to the caller in the caller's own intent under INTENT_NURSERY_DATA with code 451.
            if (shouldNotReturn) {
                Intent intent = new Intent(activity, PlantMapActivity.class);
                intent.putExtra("INTENT_MAP_CLICKED_NURSERY", nursery);
                startActivity(intent);
                finish();
            } else {
                Intent data = getIntent();
                data.putExtra("INTENT_NURSERY_DATA", nursery);
                setResult(451, data);
                finish();
            }
        }
    }
}
