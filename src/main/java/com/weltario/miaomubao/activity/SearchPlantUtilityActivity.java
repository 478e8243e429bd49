/*
 * Plant search screen that shows one list in two modes. With an empty query it lists saved history
 * entries below a header of server-provided tags. With text it lists rows matched in the local
 * plant table. initBasic builds the views and adapters, initListener binds them and starts the tag
 * request and the history load, and initData wires the click listeners, so initBasic has to run
 * before the other two. Picking a row, a tag or the typed-text row either hands the choice back
 * with setResult or opens SearchableSupplyActivity, and each route that opens that screen first
 * replaces its static supplyFilter.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.components.flow.FlowLayout;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SearchableAdapter;
import com.weltario.miaomubao.adapter.TagAdapter;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.beans.SearchTag;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.db.PlantDatabaseOperator;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.title.DuTitleSearchable;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索苗源
 */
public class SearchPlantUtilityActivity extends BaseActivity implements AdapterView.OnItemClickListener, TitleClickListener,
		DuTitleSearchable.SearchListener, FlowLayout.OnItemClickListener {
	
	private DuTitleSearchable titleBar;// 搜索栏
	private TextView rightActionText;// 右边搜索按钮
	
	private ListView resultListView;// 搜索结果
	/**
	 * Backs resultAdapter in both modes: loadSearchHistory fills it from preferences and
	 * DbAsyncTask.onPostExecute refills it from the database, each clearing it first.
	 */
	private List<SearchPlant> searchPlants = new ArrayList<>();
	private SearchableAdapter resultAdapter;
	
	/**
	 * In this preference file each key is a plant name and its value is a string set holding the
	 * plant's unit and its id as text, as written by saveSearchHistory.
	 */
	private final String historyPrefName = "SUPPLY_SEARCH_HISTORY";// 搜索历史记录的缓存名称
	private final int defaultType = 1;
	private SharedPreferences historyPrefs;// 搜索历史记录
	private TextView clearHistoryText;// 清除搜索信息
	
	private Intent callerIntent = null;
	/**
	 * When true, a choice opens SearchableSupplyActivity instead of being handed back to the
	 * caller through setResult.
	 */
	private boolean shouldNotReturn = false;// 是否不返回上一页
	
	private PlantDatabaseOperator plantDb = PlantDatabaseOperator.getInstance();

	/**
	 * Header holding the three tag groups and the city tag; headerAttached records whether it is
	 * in resultListView, so add and remove are only called when that state actually changes.
	 */
	private View tagHeaderView;// 标签的solitary包裹
	private boolean headerAttached = false;
	
	private FlowLayout latestTagsLayout;// 最新标签
	private List<SearchTag> latestTagList = new ArrayList<>();
	private TagAdapter latestTagAdapter;
	
	private FlowLayout tagsLayout;// 标签
	private List<SearchTag> tagList = new ArrayList<>();
	private TagAdapter tagAdapter;

	private TextView cityTagText;// 同城苗木标签
	
	private FlowLayout regionsLayout;// 分布地区
	private List<SearchTag> regionTagList = new ArrayList<>();
	private TagAdapter regionAdapter;
	
	/**
	 * Row that offers a like-search for the literal typed text; it is added on text changes and
	 * removed in onSearchCleared, tracked by justUseHeaderAttached.
	 */
	private View justUseHeaderView;
	private TextView justUseTextView;
	private View justUseDividerView;
	private LinearLayout justUseSpaceLayout;
	private ImageView justUseIcon;
	private boolean justUseHeaderAttached = false;

	int position = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_plant;
	}
	
	@Override
	protected void initBasic(Bundle savedInstanceState) {
		titleBar = DuTitleSearchable.create(this, this);
		titleBar.setListener(this);
		titleBar.applyDefaultBackground();
		titleBar.searchInput.setHint("搜索苗木");

		// 初始化数据
		callerIntent = getIntent();
		// Falls back to false when the caller sets no extra.
		shouldNotReturn = callerIntent.getBooleanExtra("INTENT_SHOULD_NOT_RETURN_BOOL", shouldNotReturn);
		// May be null; it prefills the search box, is overwritten with each typed text, and is
		// what onClick puts into the like-search.
		keyword = callerIntent.getStringExtra("INTENT_KEYWORD");
		
		resultListView = (ListView) findViewById(R.id.lv_search);
	
		rightActionText = (TextView) findViewById(R.id.actionbar_tv_right);
		
		resultAdapter = new SearchableAdapter(activity, searchPlants);

		historyPrefs = getSharedPreferences(historyPrefName, MODE_PRIVATE);
		
		// This footer row is the clear-history button, handled in onClick under tv_footer_text1.
		View historyFooterView = getLayoutInflater().inflate(R.layout.footer_search_supply_list, null);
		clearHistoryText = (TextView) historyFooterView.findViewById(R.id.tv_footer_text1);
		clearHistoryText.setOnClickListener(this);
		resultListView.addFooterView(historyFooterView);
		
		tagHeaderView = getLayoutInflater().inflate(R.layout.header_search_plant_utility, null);
		latestTagsLayout = (FlowLayout) tagHeaderView.findViewById(R.id.fl_tag_0);
		tagsLayout = (FlowLayout) tagHeaderView.findViewById(R.id.fl_tag_1);
		cityTagText = (TextView) tagHeaderView.findViewById(R.id.tv_tag_2b);
		regionsLayout = (FlowLayout) tagHeaderView.findViewById(R.id.fl_tag_2);

		// Added and flagged here, so the first loadSearchHistory call from initListener does not
		// add it a second time.
		resultListView.addHeaderView(tagHeaderView);
		headerAttached = true;
		
		latestTagAdapter = new TagAdapter(activity, latestTagList);
		tagAdapter = new TagAdapter(activity, tagList);
		regionAdapter = new TagAdapter(activity, regionTagList);
		
		// Built now, but it only enters the list once text has been typed.
		justUseHeaderView = getLayoutInflater().inflate(R.layout.header_search_supply_just_use, null);
		final View justUserContainer = justUseHeaderView.findViewById(R.id.ll_item);
		justUserContainer.setOnClickListener(this);
		
		justUseTextView = (TextView) justUseHeaderView.findViewById(R.id.tv_text);
		justUseDividerView = justUseHeaderView.findViewById(R.id.v_son_of_bitch_line);
		justUseSpaceLayout = (LinearLayout) justUseHeaderView.findViewById(R.id.ll_view_sapce);
		justUseIcon = (ImageView) justUseHeaderView.findViewById(R.id.iv_saerch_icon);
	}

	@Override
	protected void initListener() {
		resultListView.setAdapter(resultAdapter);
		
		latestTagsLayout.setAdapter(latestTagAdapter);
		tagsLayout.setAdapter(tagAdapter);
		regionsLayout.setAdapter(regionAdapter);

		// 显示搜索内容，并将其选中
		if (!TextUtils.isEmpty(keyword)) {
			titleBar.searchInput.setText(keyword);
			try {
				// Puts the cursor after the prefilled keyword; any failure is only logged.
				titleBar.searchInput.setSelection(keyword.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Tags arrive later through the callbacks, while the history below fills the list straight
		// away from preferences.
		loadSearchTags();
		
		loadSearchHistory();
	}

	@Override
	protected void initData() {
		resultListView.setOnItemClickListener(this);
		
		latestTagsLayout.setOnItemClickListener(this);
		tagsLayout.setOnItemClickListener(this);
		regionsLayout.setOnItemClickListener(this);
		
		cityTagText.setOnClickListener(this);
		
		rightActionText.setOnClickListener(this);
		justUseIcon.setOnClickListener(this);
	}

	/**
	 * 获取搜索历史记录数据
	 */
	private void loadSearchHistory() {
		// History mode shows the tags above the entries, so the header is put back if a text
		// search removed it.
		if(headerAttached == false){
			resultListView.addHeaderView(tagHeaderView);
			headerAttached = true;
		}
		searchPlants.clear();
		Map<String, ?> history = historyPrefs.getAll();
		if (history != null && history.size() > 0) {
			resultAdapter.setMoreVisible(false);
			resultAdapter.setIconResId(R.drawable.icon_history);
			clearHistoryText.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.VISIBLE);
			// Entries whose value is not a string set are skipped, because the cast throws and
			// plants stays null.
			Set<String> keys = history.keySet();
			for (String name : keys) {
				Set<String> plants = null;
				try {
					@SuppressWarnings("unchecked")
					Set<String> getPlants = (Set<String>) history.get(name);
					plants = getPlants;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (plants != null) {
					// The set has no order, so each string is first tried as the id and the first
					// one that fails to parse becomes the unit. Example with {"株","42"}: read as
					// "株" then "42", parsing "株" fails so unit is "株" and id stays 0, then "42"
					// sets id to 42; read as "42" then "株", id becomes 42 and "株" fills the
					// still-null unit.
					String unit = null;
					int id = 0;
					for (String string : plants) {
						if (id == 0) {
							try {
								id = Integer.valueOf(string);
							} catch (Exception e) {
								id = 0;
								e.printStackTrace();
								unit = string;
							}
						} else if (unit == null) {
							unit = string;
						}
					}
					searchPlants.add(new SearchPlant(id, name, unit));
				}
				
			}
		} else {
			// With no history only the clear button hides; the list keeps its current visibility.
			clearHistoryText.setVisibility(View.GONE);
		}
		resultAdapter.notifyDataSetChanged();
	}
	
	private void loadSearchTags() {
		
		// Asks for the page tagged supplysearch; the first page of the reply carries the tag
		// groups as a JSON string in its content field.
		String api = ApiRequestParams.apiUrl("/pages");
		HttpRequest.RequestParams params = ApiRequestParams.tagOnlyParams("supplysearch");
		
		presenter.get(activity, api, params, new CollectingCallback<String>() {
			
			@Override
			public void onSuccess(int statusCode, String body) {
				LogUtils.debug("---------" + body);
				JSONObject rootObject = JsonUtils.parseObject(body);
				JSONArray pagesArray = JsonUtils.getArray(rootObject, "pages");

				// When there are no pages, the three tag layouts keep their previous content and
				// visibility.
				if (JsonUtils.isEmpty(pagesArray) == false) {

					JSONObject pageObject = JsonUtils.getObject(pagesArray, 0);
					String content = JsonUtils.getString(pageObject, "content");
					JSONObject contentObject = JsonUtils.parseObject(content);
					
					// The "lasted", "tags" and "regions" arrays each rebuild one list, and the
					// matching FlowLayout is shown only when its array has at least one entry.
					JSONArray latestArray = JsonUtils.getArray(contentObject, "lasted");
					int latestSize = JsonUtils.size(latestArray);
					latestTagList.clear();
					for (int index = 0; index < latestSize; index++) {
						JSONObject tagObject = JsonUtils.getObject(latestArray, index);
						SearchTag tag = new SearchTag(tagObject);
						latestTagList.add(tag);
					}
					if (latestSize > 0) {
						latestTagAdapter.notifyDataSetChanged();
						latestTagsLayout.setVisibility(View.VISIBLE);
					} else {
						latestTagsLayout.setVisibility(View.GONE);
					}
					
					JSONArray tagsArray = JsonUtils.getArray(contentObject, "tags");
					int tagSize = JsonUtils.size(tagsArray);
					tagList.clear();
					for (int index = 0; index < tagSize; index++) {
						JSONObject tagObject = JsonUtils.getObject(tagsArray, index);
						SearchTag tag = new SearchTag(tagObject);
						tagList.add(tag);
					}
					if (tagSize > 0) {
						tagAdapter.notifyDataSetChanged();
						tagsLayout.setVisibility(View.VISIBLE);
					} else {
						tagsLayout.setVisibility(View.GONE);
					}

					JSONArray regionsArray = JsonUtils.getArray(contentObject, "regions");
					int regionSize = JsonUtils.size(regionsArray);
					regionTagList.clear();
					for (int index = 0; index < regionSize; index++) {
						JSONObject tagObject = JsonUtils.getObject(regionsArray, index);
						SearchTag tag = new SearchTag(tagObject);
						regionTagList.add(tag);
					}
					if (regionSize > 0) {
						regionAdapter.notifyDataSetChanged();
						regionsLayout.setVisibility(View.VISIBLE);
					} else {
						regionsLayout.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, String content) {
				// On failure all three tag groups hide, while the city tag is left as it is.
				latestTagsLayout.setVisibility(View.GONE);
				tagsLayout.setVisibility(View.GONE);
				regionsLayout.setVisibility(View.GONE);
			}
			
			@Override
			public void onMessage(String message) {
				// Same parsing as onSuccess, applied to the message payload, so either callback
				// can fill the tags.
				JSONObject rootObject = JsonUtils.parseObject(message);
				JSONArray pagesArray = JsonUtils.getArray(rootObject, "pages");

				if (JsonUtils.isEmpty(pagesArray) == false) {

					JSONObject pageObject = JsonUtils.getObject(pagesArray, 0);
					String content = JsonUtils.getString(pageObject, "content");
					JSONObject contentObject = JsonUtils.parseObject(content);
					
					JSONArray latestArray = JsonUtils.getArray(contentObject, "lasted");
					int latestSize = JsonUtils.size(latestArray);
					latestTagList.clear();
					for (int index = 0; index < latestSize; index++) {
						JSONObject tagObject = JsonUtils.getObject(latestArray, index);
						SearchTag tag = new SearchTag(tagObject);
						latestTagList.add(tag);
					}
					if (latestSize > 0) {
						latestTagAdapter.notifyDataSetChanged();
						latestTagsLayout.setVisibility(View.VISIBLE);
					} else {
						latestTagsLayout.setVisibility(View.GONE);
					}
					
					JSONArray tagsArray = JsonUtils.getArray(contentObject, "tags");
					int tagSize = JsonUtils.size(tagsArray);
					tagList.clear();
					for (int index = 0; index < tagSize; index++) {
						JSONObject tagObject = JsonUtils.getObject(tagsArray, index);
						SearchTag tag = new SearchTag(tagObject);
						tagList.add(tag);
					}
					if (tagSize > 0) {
						tagAdapter.notifyDataSetChanged();
						tagsLayout.setVisibility(View.VISIBLE);
					} else {
						tagsLayout.setVisibility(View.GONE);
					}

					JSONArray regionsArray = JsonUtils.getArray(contentObject, "regions");
					int regionSize = JsonUtils.size(regionsArray);
					regionTagList.clear();
					for (int index = 0; index < regionSize; index++) {
						JSONObject tagObject = JsonUtils.getObject(regionsArray, index);
						SearchTag tag = new SearchTag(tagObject);
						regionTagList.add(tag);
					}
					if (regionSize > 0) {
						regionAdapter.notifyDataSetChanged();
						regionsLayout.setVisibility(View.VISIBLE);
					} else {
						regionsLayout.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * 保存搜索历史记录
	 * 
	 * @param sp
	 */
	private void saveSearchHistory(SearchPlant sp) {
		
		// Using the plant name as the key means choosing the same name again replaces its earlier
		// entry instead of adding a second one.
		SharedPreferences.Editor editor = historyPrefs.edit();
		Set<String> plants = new HashSet<>();
		// Unit and id text share one set; loadSearchHistory tells them apart by which value parses
		// as an integer.
		plants.add(sp.getUnit());
		plants.add(sp.getId() + "");
		editor.putStringSet(sp.getName(), plants);
		editor.apply();
	}

	/**
	 * 执行搜索
	 * 
	 * @param keyword
	 */
	private void performSearch(String keyword) {
		
		// An empty query goes back to history mode instead of querying the database.
		if (TextUtils.isEmpty(keyword)) {
			loadSearchHistory();
		} else {
			
			// Search mode removes the tag header, gives rows the more indicator and the search
			// icon, and hides the clear-history footer.
			if(headerAttached == true){
				resultListView.removeHeaderView(tagHeaderView);
				headerAttached = false;
			}
			resultAdapter.setMoreVisible(true);
			resultAdapter.setIconResId(R.drawable.icon_searchbox_search_gray);
			clearHistoryText.setVisibility(View.GONE);
			// The query runs off the main thread, and its rows replace searchPlants in
			// onPostExecute.
			new DbAsyncTask().execute(keyword);
			
		}
	}
	
	private String keyword;
	
	@Override
	public void onSearchCleared() {
		// Restores history mode and drops the typed-text row, undoing what onSearchTextChanged
		// added.
		loadSearchHistory();
		if(justUseHeaderAttached == true){
			resultListView.removeHeaderView(justUseHeaderView);
			justUseHeaderAttached = false;
		}
	}
	
	@Override
	public boolean onSearchInterceptClick(View v) {
		return false;
	}
	
	@Override
	public void onSearchTextChanged(CharSequence text) {
		performSearch(text.toString());
		if(headerAttached == true){
			resultListView.removeHeaderView(tagHeaderView);
			headerAttached = false;
		}
		// Kept so onClick can run a like-search for the latest text.
		keyword = text.toString();
		performSearch(keyword);
		if(justUseHeaderAttached == false){
			resultListView.addHeaderView(justUseHeaderView);
			justUseHeaderAttached = true;
		}
		
		// The typed text is wrapped in colored markup by TextUtil and rendered through
		// Html.fromHtml in the typed-text row.
		String color = TextUtil.colorText(activity, R.color.text_color_base, " ")
				+ TextUtil.colorText(activity, R.color.black_rgb30, text);
		
		justUseIcon.setImageResource(R.drawable.icon_searchbox_search_gray);
		justUseTextView.setText(Html.fromHtml(color));
	}
	
	@Override
	public void onDuTitleClicked(View view) {
		// Tapping the title reruns the search for the current box text.
		performSearch(titleBar.getText());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		headerAttached = true;// position - 1 is the hidden Header

		// Shifted by one for a header row above the results; a null item ends the click with
		// nothing done.
		SearchPlant sp = resultAdapter.getItem(position - 1);
		
		if(sp == null){
			return;
		}
		
		// A fresh filter is set on both paths. On the return path the caller gets the plant under
		// RESULT_SEARCH_INFO with result code 2129.
		SearchableSupplyActivity.supplyFilter = new Supply.SupplyFilter();
		
		if(shouldNotReturn == false){
			
			if (callerIntent == null) {
				callerIntent = getIntent();
			}
			
			saveSearchHistory(sp);// 保存当前搜索内容
			
			callerIntent.putExtra("RESULT_SEARCH_INFO", sp);
			setResult(2129, callerIntent);
			finish();
			
		} else {

			saveSearchHistory(sp);
			// On the open path the filter is narrowed to this plant's id before
			// SearchableSupplyActivity is started.
			SearchableSupplyActivity.supplyFilter.andParameter("plantid = ?", sp.getId());
			
			Intent intent = new Intent(activity, SearchableSupplyActivity.class);
			intent.putExtra("INTENT_SUPPLY_TITLE_STRING", sp.getName());
			startActivity(intent);
			finish();
			
		}
		
	}
	
	@Override
	public void onItemClick2(int position, View container, View view) {
		
		SearchTag tag = null;
		
		// The container id tells which FlowLayout was tapped, and position indexes that layout's
		// own list. An unknown container leaves tag null, and nothing happens.
		switch (container.getId()) {
		case R.id.fl_tag_0:
			tag = latestTagList.get(position);
			break;

		case R.id.fl_tag_1:
			tag = tagList.get(position);
			break;
			
		case R.id.fl_tag_2:
			tag = regionTagList.get(position);
			break;

		default:
			break;
		}

		if(tag != null){
			
			// The tag's parameters, values, operator and ordering become the filter that
			// SearchableSupplyActivity reads.
			SearchableSupplyActivity.supplyFilter = Supply.SupplyFilter.parser(tag.getParameters(), tag.getValues(), tag.getOperator(), tag.getOrderby());
	
			if(shouldNotReturn == false){
				
				if (callerIntent == null) {
					callerIntent = getIntent();
				}
				
				callerIntent.putExtra("INTENT_SUPPLY_TITLE_STRING", tag.getAbsolutelyTitle());
				// Only the title goes into the result, with code 34066; the query itself travels
				// through the static filter.
				setResult(34066, callerIntent);
				finish();
				
			} else {
				
				Intent intent = new Intent(activity, SearchableSupplyActivity.class);
				intent.putExtra("INTENT_SUPPLY_TITLE_STRING", tag.getAbsolutelyTitle());
				// Unlike the other open paths, this one does not finish, so the search screen
				// stays in the back stack.
				startActivity(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.actionbar_tv_right:
		case R.id.ll_item:
			
			if (callerIntent == null) {
				callerIntent = getIntent();
			}
			
			SearchableSupplyActivity.supplyFilter = new Supply.SupplyFilter();
			// Free-text search matches plant names that contain the keyword anywhere; for example,
			// 松 becomes %松%.
			SearchableSupplyActivity.supplyFilter.andParameter("plant_name like ?", "%" + keyword + "%");
			
			Intent intent = new Intent(activity, SearchableSupplyActivity.class);
			intent.putExtra("INTENT_SUPPLY_TITLE_STRING", keyword);
			startActivity(intent);
			finish();
			
			break;

		case R.id.tv_footer_text1:
			
			// Every saved entry is removed, and the visible list is emptied at once.
			SharedPreferences.Editor editor = historyPrefs.edit();
			editor.clear();
			editor.apply();
			
			searchPlants.clear();
			resultAdapter.notifyDataSetChanged();
			clearHistoryText.setVisibility(View.GONE);
			break;

		case R.id.tv_tag_2b:
			// 同城苗木
			Intent cityIntent = new Intent(activity, FilterSupplyCityActivity.class);
			// Opens the city supply filter and closes this screen.
			cityIntent.putExtra("INTENT_BOOL_JUST_RETURN", false);
			startActivity(cityIntent);
			finish();

			break;
		default:
			
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the helper taken from PlantDatabaseOperator.getInstance() in the field
		// initializer.
		if(plantDb != null){
			plantDb.release();
		}
	}
	
	/**
	 * Queries the local plant table off the main thread and hands back an open cursor on the first
	 * row; onPostExecute reads it and closes it.
	 */
	private class DbAsyncTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {

			Cursor cursor = null;
			String keyword = params[0];

			if (keyword != null) {

				// Builds a LIKE pattern: spaces become wildcards, the text is wrapped in %, quotes
				// turn into %, and runs of % collapse.
				if (keyword.contains(" ")) {
					keyword = keyword.replace(" ", "%");
				}

				keyword = "%" + keyword + "%";

				// 引号替换为通配符，避免破坏SQL语句
				while (keyword.contains("'")) {
					keyword = keyword.replace("'", "%");
				}

				while (keyword.contains("\"")) {
					keyword = keyword.replace("\"", "%");
				}

				// Looped because a single replace pass turns %%% into %%. Example: "a  b" becomes
				// a%%b, then %a%%b%, then %a%b%.
				while (keyword.contains("%%")) {
					keyword = keyword.replace("%%", "%");
				}

				StringBuilder sql = new StringBuilder();
				
				sql.append("SELECT ").append("plantid, ").append("name, ").append("unit");
				sql.append(" FROM plant");
				
				// Matches either the name or the py column, sorted by py.
				sql.append(" WHERE ")
				.append("name")
				.append(" LIKE '")
				.append(keyword)
				.append("'");
				
				sql.append(" OR ")
				.append("py")
				.append(" LIKE '")
				.append(keyword)
				.append("'");
				
				sql.append(" order by ")
				.append("py");

				cursor = plantDb.rawQuery(sql.toString(), null);
				// Positioning here lets onPostExecute loop on isAfterLast; an empty result is
				// already after last, so the list ends up cleared and empty.
				cursor.moveToFirst();
			}
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);

			// A null keyword yields a null cursor, and the previous results then stay.
			if (cursor != null) {
				searchPlants.clear();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(cursor.getColumnIndex("plantid"));
					String title = cursor.getString(cursor.getColumnIndex("name"));
					String unit = cursor.getString(cursor.getColumnIndex("unit"));
					searchPlants.add(new SearchPlant(id, title, unit));
					cursor.moveToNext();
				}
				cursor.close();
				resultAdapter.notifyDataSetChanged();
			}
		}
	}
}
