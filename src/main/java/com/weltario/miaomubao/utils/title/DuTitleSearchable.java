/*
 * Wires a search-style title bar: a text input with a clear icon, a right-hand submit text and an
 * optional back view, all reporting to one SearchListener. Text edits, the Enter key and the
 * submit text each report onSearchTextChanged or onSearchCleared. Clicks are first offered to
 * onSearchInterceptClick, which can consume them before the built-in handling runs.
 */
package com.weltario.miaomubao.utils.title;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.miaomubao.R;

/**
 * 搜索标题栏控件助手类
 */

public class DuTitleSearchable implements TextWatcher,View.OnKeyListener,View.OnClickListener{

	private final Activity activity;

	public final RelativeLayout layout;
	public final EditText searchInput;
	public final TextView rightText;//ActionBar的控件
	public final ImageView clearIcon;//清除输入内容ImageView
	public final View divider;//分割线View

	private SearchListener listener;
	/**
	 * Only gates reports for non-empty edits; emptying the input always reports onSearchCleared.
	 */
	public boolean notifyOnTextChange = true;

	private DuTitleSearchable(Activity activity, SearchListener listener){
		this(activity,activity.getWindow().getDecorView(),listener);
	}

	/**
	 * A null root falls back to the decor view. The back view is optional, but the layout must
	 * contain the submit text, clear icon and input, since they are wired up without null checks.
	 */
	private DuTitleSearchable(Activity activity, View v, SearchListener listener){
		super();
		this.activity = activity;
		if(null == v){
			v = activity.getWindow().getDecorView();
		}
		View back = v.findViewById(R.id.actionbar_iv_back);
		if(null != back) {
			back.setOnClickListener(this);
		}

		layout =  (RelativeLayout) v.findViewById(R.id.actionbar_rl_layout);
		searchInput = (EditText) v.findViewById(R.id.actionbar_et_title);
		rightText = (TextView) v.findViewById(R.id.actionbar_tv_right);
		clearIcon = (ImageView) v.findViewById(R.id.actionbar_iv_clear);
		divider = v.findViewById(R.id.actionbar_v_line);

		rightText.setOnClickListener(this);
		clearIcon.setOnClickListener(this);

		// Registering the watcher makes afterTextChanged run for every edit, including the setText
		// call in onClick.
		searchInput.addTextChangedListener(this);
		searchInput.setOnKeyListener(this);
		this.listener = listener;
	}

	public static DuTitleSearchable create(Activity activity, SearchListener listener){
		return new DuTitleSearchable(activity,listener);
	}

	public DuTitleSearchable applyDefaultBackground(){
		return setBackgroundRes(R.color.title_background);
	}


	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Example: typing 'a' shows the clear icon and, with notifyOnTextChange on, reports 'a'.
	 * Deleting it leaves length 0, hides the icon with INVISIBLE so it keeps its space, and
	 * reports a clear.
	 */
	@Override public void afterTextChanged(Editable s) {
		if(s.length() > 0) {
			clearIcon.setVisibility(View.VISIBLE);
			if(notifyOnTextChange){
				if(null != listener){
					listener.onSearchTextChanged(s);
				}
			}
		}else{
			clearIcon.setVisibility(View.INVISIBLE);
			if(null != listener){
				listener.onSearchCleared();
			}
		}
	}

	/**
	 * Returns an empty string rather than null when the input view is absent.
	 */
	public String getText(){
		return (null == searchInput)?"":searchInput.getText().toString();
	}

	public DuTitleSearchable setListener(SearchListener listener) {
		this.listener = listener;
		return this;
	}

	public DuTitleSearchable setNotifyOnTextChange(boolean notifyOnTextChange) {
		this.notifyOnTextChange = notifyOnTextChange;
		return this;
	}

	public DuTitleSearchable setBackgroundRes(int res){
		if(null != layout){
			layout.setBackgroundResource(res);
		}
		return this;
	}

	@Override public void onClick(View v) {//处理点击事件

		// With no listener nothing is consumed, and the built-in handling below runs.
		boolean isConsumed = null != listener && listener.onSearchInterceptClick(v);
		if(!isConsumed){
			switch (v.getId()) {
				case R.id.actionbar_tv_right:
					//提交当前输入内容，为空则视为清空
					if(null != listener){
						// Submission ignores notifyOnTextChange, so this is how text gets reported
						// when live updates are off.
						Editable text = null != searchInput ? searchInput.getText() : null;
						if(TextUtils.isEmpty(text)){
							listener.onSearchCleared();
						}else{
							listener.onSearchTextChanged(text);
						}
					}
					break;
				case R.id.actionbar_iv_back:
					if(null != activity) {
						activity.onBackPressed();
					}
					break;
				case R.id.actionbar_iv_clear:
					if (searchInput != null) {
						// Emptying the text runs afterTextChanged, which reports onSearchCleared
						// before the call below also does.
						searchInput.setText("");
						if(null != listener){
							listener.onSearchCleared();
						}
					}
					break;
			}
		}

	}

	@Override public boolean onKey(View v, int keyCode, KeyEvent event) {//按下回车时提交搜索内容

		// Acts on key release only, so one press submits once. Empty input is passed as-is to
		// onSearchTextChanged, not reported as a clear.
		if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
			if(null != listener){
				if(null != searchInput) {
					listener.onSearchTextChanged(searchInput.getText());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returning true from onSearchInterceptClick skips the default handling of the submit, back
	 * and clear clicks.
	 */
	public interface SearchListener{
		public boolean onSearchInterceptClick(View view);
		public void onSearchTextChanged(CharSequence text);
		public void onSearchCleared();
	}
}
