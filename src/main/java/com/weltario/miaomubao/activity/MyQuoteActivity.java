/*
 * Lists the current user's submitted quotes in a paged pull-to-refresh list, narrowed by a set of
 * filter fields that every request sends. Tabs, the filter screen (request code 1), the search
 * result (request code 2) and the per-row popup menu each reset the filters, set one or more of
 * them, and reload from scratch through loadQuotes(-1). Scrolling to the end calls loadQuotes with
 * the last loaded id to append the next page. An edit mode toggled from the title bar shows a
 * bottom bar whose button opens either a mark-all-read menu or a star/read menu for the checked
 * rows, and the adapter's result listeners leave edit mode again.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.components.DuMenuTab;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.MyQuoteAdapter;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class MyQuoteActivity extends BaseActivity
		implements XListView.IXListViewListener, TitleClickListener,
		OnItemMoreListener, PopupMore.OnPopClick
{

	private             XListView                              listView;
	private             View                                   emptyLayout;
	private             TextView                               emptyHint;
	private             DuTitleNormal                          titleBar;
	private final       String[]                               tabTitles        ={"全部",
			"未读", "星标"};
	private             MyQuoteAdapter                         adapter;
	private             List<PQuote>                           quotes           =new ArrayList<>();
	private             boolean                                firstLoad        =true;
	private             DuMenuTab                              menuTab;
	private             int                                    greenColor;
	private             int                                    grayColor;
	private             TextView                               typeSortView;
	private             View                                   sendPurchaseView;

	/**
	 * -1 is the value resetFilter restores and the first tab keeps; the second and third tabs set
	 * filterUnread or filterStar to 1, and the filter screen may set any value it returns.
	 */
	private             int                                    filterUnread     =-1;
	private             int                                    filterStar       =-1;
	/**
	 * resetFilter does not clear plantId, so once a search result sets it, every later request,
	 * including tab changes, still carries that plant.
	 */
	private             int                                    plantId          =0;
	private             String                                 userFilter       =null;
	private             String                                 pidFilter        =null;
	private             String                                 purchaseFilter   =null;
	/**
	 * filterOwner and filterTag hold the startDate and endDate fields of the filter screen's
	 * ResultFilter, both when it is opened and when its result comes back.
	 */
	private             String                                 filterOwner      =null;
	private             String                                 filterTag        =null;
	/**
	 * Time of the last accepted request; loadQuotes drops any call made within 1000 ms of it.
	 */
	private long lastRequestTime;

	private RelativeLayout bottomLayout;
	private TextView       allView;

	private PopupMore quoteMenuPopup;
	private LinearLayout quoteLayout;
	private PopupMore readMenuPopup;
	private PopupMore itemMenuPopup;
	// 菜单项定义
	private final String[] quoteMenuItems={
			"为此报价%s星标","只看此报价人的报价",
			"只看此采购的苗木报价","只看此采购的所有苗木报价"};
	private final String[] readMenuItems={"标记为已读"};
	private final String[] itemMenuItems={"%s星标", "标记为%s读"};

	private boolean editMode=false;

	/**
	 * Repaints the filter label gray and clears every filter except plantId; callers that set a
	 * filter afterwards paint the label green again.
	 */
	private void resetFilter()
	{
		typeSortView.setTextColor(grayColor);
		filterUnread=-1;
		filterStar=-1;
		userFilter=null;
		pidFilter=null;
		purchaseFilter=null;
		filterOwner=null;
		filterTag=null;
	}

	/**
	 * A negative id means reload: the list is cleared before the request; otherwise id is the id
	 * of the last loaded quote and the server returns the page after it. Throttled calls do
	 * nothing, not even the clear: with a request accepted at t=10000, a tab change at t=10800 is
	 * dropped, while one at t=11001 is sent.
	 */
	private void loadQuotes(final int id)
	{
		long currentTime = Calendar.getInstance().getTimeInMillis();
		if(currentTime - lastRequestTime > 1000) {
			lastRequestTime = currentTime;
			//重新加载
			if(id < 0) {
				quotes.clear();
				adapter.notifyDataSetChanged();
			}
			HttpRequest.RequestParams params=ApiRequestParams.quoteQueryParams(id, filterUnread,
					filterStar, plantId, userFilter, pidFilter, purchaseFilter, filterOwner, filterTag);
			presenter.get(activity, ApiRequestParams.apiUrl(
					"purchase/user/create/quotes"), params,
					new EmptyCallback() {
						@Override
						public void onFailure(int statusCode, String content) {
							XListUtils.loadFailed(listView);
							ToastUtils.show(activity, "加载数据失败,请稍候重试");
						}
						@Override
						public void onSuccess(int statusCode, String content) {
							// Each returned element is appended, so a reload relies on the clear
							// above to avoid keeping the old rows; the page length tells
							// XListUtils how many rows arrived.
							JSONArray array = JsonUtils.getArray(JsonUtils.parseObject(content), "purchase_quotes");
							int length = JsonUtils.length(array);
							if(length > 0) {
								firstLoad = false;
								for(int i = 0; i < length; i++) {
									quotes.add(new PQuote(JsonUtils.getObject(array, i)));
								}
								adapter.notifyDataSetChanged();
								XListUtils.onHttpComplete(listView, length);
							} else {
								XListUtils.onHttpComplete(listView, 0);
							}
							// The empty view is chosen from the whole list, not this page, so an
							// empty later page keeps the existing rows visible.
							if(quotes.size() > 0) {
								listView.setVisibility(View.VISIBLE);
								emptyLayout.setVisibility(View.GONE);
							} else {
								listView.setVisibility(View.GONE);
								emptyLayout.setVisibility(View.VISIBLE);
								emptyHint.setText("您暂未提交任何报价~");
							}
						}
					});
		}
	}

	/**
	 * Reached only through index -1 of the quote popup. A request is sent only for quotes with
	 * unread 1; success redraws the list without changing q, and already-read quotes just get a
	 * toast.
	 */
	@Deprecated
	private void markRead(final PQuote q)
	{
		if(q==null) {
			return;
		}
		if(q.getUnread()==1) {
			String url=ApiRequestParams.apiUrl("/purchase/quote/id/read");
			HttpRequest.RequestParams params=ApiRequestParams.quoteIdParams(q);
			presenter.post(activity, url, params, new EmptyCallback() {
				@Override
				public void onFailure(int statusCode, String content) {
					ToastUtils.show(activity, "操作失败");
				}
				@Override
				public void onSuccess(int statusCode, String content) {
					if(JsonUtils.isSuccess(content)) {
						adapter.notifyDataSetChanged();
						ToastUtils.show(activity, "操作成功");
					} else {
						ToastUtils.show(activity, "操作失败");
					}
				}
			});
		} else {
			ToastUtils.show(activity, "没接口...");
		}
	}

	/**
	 * Undoes the edit mode set up in onDuTitleClicked: clears all checks, restores the button and
	 * title texts and shows the title's side containers again.
	 */
	private void exitEditMode() {
		editMode=false;
		adapter.setEditing(false);
		adapter.setAllChecked(false);
		allView.setText("全部");
		titleBar.setRightestText("编辑");
		titleBar.getRighterContainer().setVisibility(View.VISIBLE);
		titleBar.getLeftContainer().setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.GONE);
	}

	/**
	 * The local star flag flips only after the server reports success, so the popup label built in
	 * onItemMore reflects the server state; any value other than 1 becomes 1.
	 */
	private void toggleStar(final PQuote q)
	{
		if(q==null) {
			return;
		}
		String url=ApiRequestParams.apiUrl("/purchase/quote/star");
		HttpRequest.RequestParams params=ApiRequestParams.quoteStarToggleParams(q);
		presenter.post(activity, url, params, new EmptyCallback() {
			@Override
			public void onFailure(int statusCode, String content) {
				ToastUtils.show(activity, "操作失败");
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				if(JsonUtils.isSuccess(content)) {
					q.setStar(q.getStar()==1?0:1);
					adapter.notifyDataSetChanged();
					ToastUtils.show(activity, "操作成功");
				} else {
					ToastUtils.show(activity, "操作失败");
				}
			}
		});
	}

	/**
	 * The quote is stored as the popup's tag so onPopClick can read it, and the first item's label
	 * is filled with the add or remove wording depending on whether star is 0. The popup is
	 * anchored to the anchor's parent view.
	 */
	@Override
	public void onItemMore(View anchor, int position)
	{
		PQuote quote=adapter.getItem(position);
		if(quote==null) {
			return;
		}
		PopupMore menu=quoteMenuPopup;
		if(menu==null) {
			return;
		}
		menu.setTag(quote);
		menu.setItemText(0, TextUtil.formatSafe(quoteMenuItems[0], quote.getStar()==0?"加":"去除"));
		View parent=(View)anchor.getParent();
		menu.show(parent);
	}

	/**
	 * The last loaded quote's id is the paging cursor; with nothing loaded there is no cursor, so
	 * the footer is only stopped.
	 */
	@Override
	public void onLoadMore()
	{
		if(quotes.size()>0) {
			int id=quotes.get(quotes.size()-1).getId();
			loadQuotes(id);
		} else {
			XListUtils.stopLoading(listView);
		}
	}

	/**
	 * Results without an intent, such as a cancelled screen, are ignored.
	 */
	@Override
	protected void onActivityResult(int request, int respond, Intent data)
	{
		super.onActivityResult(request, respond, data);
		if(data==null) {
			return;
		}
		switch(request) {
			case 1:
				// A filter result replaces all filters, deselects every tab with -1 and marks the
				// filter label green before reloading.
				ReceivedQuoteFilterActivity.ResultFilter result=null;
				result=(ReceivedQuoteFilterActivity.ResultFilter)
						data.getSerializableExtra("INTENT_RESULT_FILTER");
				if(result!=null) {
					resetFilter();
					filterUnread=result.readState;
					filterStar=result.starState;
					filterOwner=result.startDate;
					filterTag=result.endDate;
					menuTab.setSelectedIndex(-1, false);
					typeSortView.setTextColor(greenColor);
					loadQuotes(-1);
				}
				break;
			// Request code 2 is used by the search icon on the page and by the title bar's search
			// icon; both results are read here through the "RESULT_SEARCH_INFO" extra.
			case 2:
				SearchPlant plant=(SearchPlant)data.getSerializableExtra(
						"RESULT_SEARCH_INFO");
				if(plant!=null) {
					resetFilter();
					plantId=plant.getId();
					String name=plant.getName();
					loadQuotes(-1);
				}
				break;
		}
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId()) {
			case R.id.tv_go_send_purchase:
				startActivity(new Intent(activity, SendPurchaseChoiceActivity.class));
				break;
			case R.id.tv_type_sort:
			case R.id.iv_type_sort:
				// Pre-fills the filter screen with the current filter values so the user edits
				// rather than restarts them.
				ReceivedQuoteFilterActivity.ResultFilter filter=new ReceivedQuoteFilterActivity.ResultFilter();
				filter.readState=filterUnread;
				filter.starState=filterStar;
				filter.startDate=filterOwner;
				filter.endDate=filterTag;
				Intent intent=new Intent(activity, ReceivedQuoteFilterActivity.class);
				intent.putExtra("INTENT_RESULT_FILTER", filter);
				startActivityForResult(intent, 1);
				break;
			// The button text set by the selection listener in initData matches this branch: with
			// checked rows, the item menu labels are built from the first checked quote's star and
			// unread flags; with none, the mark-all-read menu opens.
			case R.id.tv_all:
				if (this.adapter.getCheckedPositions().size() > 0) {
					Integer selectId = (Integer) this.adapter.getCheckedPositions().get(0);
					PQuote pQuote = this.adapter.getItem(selectId);
					this.itemMenuPopup.setTag(pQuote);
					this.itemMenuPopup.setItemText(0, TextUtil.formatSafe(this.itemMenuItems[0], pQuote.getStar() == 0?"加":"去除"));
					this.itemMenuPopup.setItemText(1, TextUtil.formatSafe(this.itemMenuItems[1], pQuote.getUnread() == 0?"未":"已"));
					this.itemMenuPopup.show(this.quoteLayout);
				} else {
					this.readMenuPopup.show(this.quoteLayout);
				}
				break;
			default:
				super.onClick(view);
				break;
		}
	}

	@Override
	public void onDuTitleClicked(View view)
	{
		switch(view.getId()) {
			case R.id.actionbar_fl_left:
				adapter.setEditable(false);
				titleBar.setRighterIcon(R.drawable.icon_searchbox);
				titleBar.setLeftIcon(R.drawable.icon_back);
				break;
			// The search screen opens only while the title's search icon is visible; in edit mode
			// its container is hidden.
			case R.id.actionbar_fl_righter:
				ImageView icon=titleBar.getRighterIcon();
				if(icon!=null&&icon.getVisibility()==View.VISIBLE) {
					Intent intent = new Intent(activity, SearchPlantActivity.class);
					startActivityForResult(intent, 2);
				}
				break;
			case R.id.actionbar_fl_rightest:
				// XOR with true flips editMode and b receives the new value, so true means edit
				// mode was just entered.
				boolean b = (editMode ^= true);
				if (b) {
					adapter.setEditing(true);
					titleBar.setRightestText("完成");
					titleBar.getRighterContainer().setVisibility(View.GONE);
					titleBar.getLeftContainer().setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
				} else {
					adapter.setEditing(false);
					adapter.setAllChecked(false);
					allView.setText("全部");
					titleBar.setRightestText("编辑");
					titleBar.getRighterContainer().setVisibility(View.VISIBLE);
					titleBar.getLeftContainer().setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	public void onRefresh()
	{
		//刷新
		XListUtils.prepareRefresh(listView);
		loadQuotes(-1);
	}

	/**
	 * The quote comes from the tag set in onItemMore; a failed cast leaves it null, and every case
	 * either checks for null itself or calls a method that does.
	 */
	@Override
	public void onPopClick(int index, PopupMore.PopMenu item) {
		PQuote quote;
		try {
			quote = (PQuote)this.quoteMenuPopup.getTag();
		} catch (Exception e) {
			e.printStackTrace();
			quote = null;
		}
		switch (index) {
			case -1:
				this.markRead(quote);
				break;
			case 0:
				this.toggleStar(quote);
				break;
			// Indexes 1 to 3 match quoteMenuItems: show only this quoter's quotes (by creator user
			// id), only this purchase's quotes (by purchase sid), or the quotes sharing this pid.
			// Each clears the other filters and deselects the tabs first.
			case 1:
				if (quote == null || quote.getCreate_user() == null) {
					return;
				}
				this.resetFilter();
				this.menuTab.setSelectedIndex(-1, false);
				this.typeSortView.setTextColor(this.greenColor);
				this.userFilter = quote.getCreate_user().getUserid();
				this.loadQuotes(-1);
				break;
			case 2:
				if (quote == null || quote.getPurchase() == null) {
					return;
				}
				this.resetFilter();
				this.menuTab.setSelectedIndex(-1, false);
				this.typeSortView.setTextColor(this.greenColor);
				this.purchaseFilter = quote.getPurchase().getSid();
				this.loadQuotes(-1);
				break;
			case 3:
				if (quote == null) {
					return;
				}
				this.resetFilter();
				this.menuTab.setSelectedIndex(-1, false);
				this.typeSortView.setTextColor(this.greenColor);
				this.pidFilter = quote.getPid();
				this.loadQuotes(-1);
		}
	}

	/**
	 * The adapter is given the same quotes list that loadQuotes fills, so appending to it and
	 * calling notifyDataSetChanged is what updates the rows.
	 */
	@Override
	protected void initBasic(Bundle savedInstanceState)
	{
		(titleBar=DuTitleNormal.create(this, this).applyDefaultBackground())
				.setTitleText("我的报价")
				.setRighterIcon(R.drawable.icon_searchbox)
				.setRightestText("编辑");
		listView=(XListView)findViewById(R.id.xlv_all_quote);
		emptyLayout=findViewById(R.id.lay_empty_view);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.iv_seach).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, SeachMyQuoteActivity.class);
				startActivityForResult(intent, 2);
			}
		});
		emptyHint=(TextView)emptyLayout.findViewById(R.id.tv_empty_hint);
		sendPurchaseView=findViewById(R.id.tv_go_send_purchase);
		menuTab=(DuMenuTab)findViewById(R.id.dmt_menus);
		grayColor=getResources().getColor(R.color.rgb_505050);
		greenColor=getResources().getColor(R.color.green_g155_main);
		typeSortView=(TextView)findViewById(R.id.tv_type_sort);
		this.bottomLayout = (RelativeLayout)findViewById(R.id.rl_quote_bottom);
		this.allView = (TextView)findViewById(R.id.tv_all);
		this.quoteLayout = (LinearLayout)findViewById(R.id.li_quote);
		adapter=new MyQuoteAdapter(activity, quotes);
		adapter.setMoreListener(this);
		menuTab.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int index, DuMenuTab.TabStyle style)
			{
				// Each tab clears all filters, then the second tab adds filterUnread = 1 and the
				// third filterStar = 1 before reloading.
				if(index==0) {
					resetFilter();
					sendPurchaseView.setVisibility(View.GONE);
				} else if(index==1) {
					resetFilter();
					filterUnread = 1;
					sendPurchaseView.setVisibility(View.GONE);
				} else if(index==2) {
					resetFilter();
					filterStar = 1;
					sendPurchaseView.setVisibility(View.GONE);
				}
				loadQuotes(-1);
			}
		},
				tabTitles);
		this.quoteMenuPopup = new PopupMore(this.activity, this.quoteMenuItems);
		this.quoteMenuPopup.setOnItemSelectedListener(this);
		this.readMenuPopup = new PopupMore(this.activity, this.readMenuItems);
		this.readMenuPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
			@Override
			public void onPopClick(int index, PopupMore.PopMenu item) {
				switch(index) {
					case 0:
						adapter.markAllRead(0);
					default:
				}
			}
		});
		this.itemMenuPopup = new PopupMore(this.activity, this.itemMenuItems);
		// The action applies to every checked row, but its direction comes from the first checked
		// quote alone: with rows 2 and 5 checked and row 2 starred, starSelected([2, 5], 0)
		// unstars both rows. Read marking follows the same rule.
		this.itemMenuPopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
			@Override
			public void onPopClick(int index, PopupMore.PopMenu item) {
				List<Integer> checked = MyQuoteActivity.this.adapter.getCheckedPositions();
				int firstChecked = checked.get(0);
				PQuote quote = MyQuoteActivity.this.adapter.getItem(firstChecked);
				MyQuoteActivity.this.itemMenuPopup.setTag(quote);
				int star = quote.getStar();
				int unread = quote.getUnread();
				switch(index) {
					case 0:
						if (star == 1) {
							MyQuoteActivity.this.adapter.starSelected(checked, 0);
						} else {
							MyQuoteActivity.this.adapter.starSelected(checked, 1);
						}
						break;
					case 1:
						if (unread == 1) {
							MyQuoteActivity.this.adapter.readSelected(checked, 0);
						} else {
							MyQuoteActivity.this.adapter.readSelected(checked, 1);
						}
						break;
				}
			}
		});

	}

	/**
	 * Binds the adapter, sets the counter stored under countKeys[2] to 0 and notifies the
	 * counter's listeners, then makes the first load.
	 */
	@Override
	protected void initListener()
	{
		listView.setAdapter(adapter);
		UserCountManager.getInstance().init(activity).saveCount(UserCountManager.countKeys[2], 0);
		UserCountManager.getInstance().notifyListeners();
		loadQuotes(-1);
	}

	@Override
	protected void initData()
	{
		sendPurchaseView.setOnClickListener(this);
		typeSortView.setOnClickListener(this);
		findViewById(R.id.iv_type_sort).setOnClickListener(this);
		allView.setOnClickListener(this);
		XListUtils.setup(listView, this);
		// Switches the bottom button's text between the plain label and the mark label as the
		// number of checked rows changes.
		adapter.setSelectionListener(new MyQuoteAdapter.SelectionListener() {
			@Override
			public void onChanged() {
				if (MyQuoteActivity.this.adapter.getCheckedPositions().size() <= 0) {
					MyQuoteActivity.this.allView.setText("全部");
				} else {
					MyQuoteActivity.this.allView.setText("标记");
				}
			}
		});
		// Mark-all-read reloads the list and then leaves edit mode; the star and read results only
		// leave edit mode. None of the three looks at success.
		adapter.setAllReadListener(new MyQuoteAdapter.AllReadListener() {
			@Override
			public void onResult(boolean success) {
				MyQuoteActivity.this.onRefresh();
				MyQuoteActivity.this.exitEditMode();
			}
		});
		adapter.setStarListener(new MyQuoteAdapter.StarListener() {
			@Override
			public void onResult(boolean success) {
				MyQuoteActivity.this.exitEditMode();
			}
		});
		adapter.setReadListener(new MyQuoteAdapter.ReadListener() {
			@Override
			public void onResult(boolean success) {
				MyQuoteActivity.this.exitEditMode();
			}
		});
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_my_quote;
	}
}
