/*
 * Lists the products saved for comparison, read through a CompareBo, and lets the user pick
 * exactly two of them to open in CompareActivity. refreshView builds the CompareListItemAdapter
 * only when saved items exist. The compare button is enabled only while the adapter reports two
 * selected ids. onRestart reloads the store only if its keys changed elsewhere. Clear empties the
 * store, and add opens MainActivity with a bundle of settings.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvetor.bo.CompareBo;
import com.lanvetor.datasource.CompareListItemAdapter;

import java.util.ArrayList;

public class CompareListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ViewHolder mViewHolder;
	/**
	 * Replaced on each reload; onRestart compares its mCompareKeys with a fresh CompareBo to
	 * detect changes made elsewhere.
	 */
	private CompareBo mCompareBo;
	/**
	 * Null until refreshView finds saved items. onItemClick, OnItemClickRefreshView and
	 * goToCompare use it unchecked; they are reached only through listeners attached after it is
	 * set.
	 */
	CompareListItemAdapter mAdapter;

	public static void actionStart(Context context) {
		Intent intent = new Intent(context, CompareListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compare_list_activity);
		initViews();
		initCompareData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Items may have been added or cleared in another screen. Reload only then, so a
		// selection made here stays.
		if (!new CompareBo(this).mCompareKeys.equals(mCompareBo.mCompareKeys)) {
			initCompareData();
		}
	}

	/**
	 * 初始化界面数据
	 */
	private void initViews() {
		final ActionBar ab = getActionBar();
		ab.hide();
		mViewHolder = new ViewHolder();
		mViewHolder.backView.setOnClickListener(this);
		mViewHolder.compare_clear.setOnClickListener(this);
		mViewHolder.compare_add.setOnClickListener(this);
	}

	/**
	 * 初始化对比数据
	 */
	private void initCompareData() {
		mCompareBo = new CompareBo(this);
		refreshView();
	}

	/**
	 * 刷新视图
	 */
	private void refreshView() {
		mViewHolder.loadingProgressBar.setVisibility(View.GONE);
		// The adapter is created only when saved items exist, so mAdapter stays null until the
		// screen shows some.
		if (mCompareBo.countCompares() > 0) {
			mAdapter = new CompareListItemAdapter(this, mCompareBo);
			mViewHolder.compare_list.setAdapter(mAdapter);
			mViewHolder.compare_list.setOnItemClickListener(this);
			mViewHolder.listview_blank.setVisibility(View.GONE);
			mViewHolder.compare_list_wrap.setVisibility(View.VISIBLE);
			// 初始化对比按钮
			OnItemClickRefreshView();
		} else {
			mViewHolder.compare_list_wrap.setVisibility(View.GONE);
			mViewHolder.listview_blank.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter's items are pid strings.
		String pid = (String) parent.getAdapter().getItem(position);
		ArrayList<String> selectPids = mAdapter.getCompareSelectedPids();
		// 已选满两项时只允许取消已选项
		if (selectPids.size() != 2 || selectPids.contains(pid)) {
			mAdapter.onSelect(pid);
			OnItemClickRefreshView();
		}
	}

	private void OnItemClickRefreshView() {
		ArrayList<String> selectPids = mAdapter.getCompareSelectedPids();
		// With exactly two selected, the button gets the link color and this activity as its
		// listener. Otherwise it turns gray and loses its listener, so taps do nothing.
		if (selectPids.size() == 2) {
			mViewHolder.compare_button.setBackgroundResource(R.color.textLinkColor);
			mViewHolder.compare_button.setOnClickListener(this);
		} else {
			mViewHolder.compare_button.setBackgroundResource(R.color.lightGrayBorder);
			mViewHolder.compare_button.setOnClickListener(null);
		}
	}

	/**
	 * 清空对比列表
	 */
	private void clearCompare() {
		// With no adapter, the blank view is already showing from refreshView, so only the store
		// needs clearing.
		mCompareBo.clearCompares();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mViewHolder.listview_blank.setVisibility(View.VISIBLE);
			mViewHolder.compare_list_wrap.setVisibility(View.GONE);
		}
	}

	/**
	 * 跳到选择对比项界面
	 */
	private void goToSel() {
		Bundle bundle = new Bundle();
		// These two values are passed on to MainActivity.actionStart.
		bundle.putInt("fragmentTab", 2);
		bundle.putBoolean("allowDbClick", false);
		MainActivity.actionStart(this, bundle);
	}

	/**
	 * 跳到对比界面
	 */
	private void goToCompare() {
		// Example: selection ["12","7"] opens CompareActivity with 12 on the left and 7 on the
		// right. parseInt throws NumberFormatException on a non-numeric id.
		ArrayList<String> selectPids = mAdapter.getCompareSelectedPids();
		if (selectPids.size() == 2) {
			int pid1 = Integer.parseInt(selectPids.get(0));
			int pid2 = Integer.parseInt(selectPids.get(1));
			CompareActivity.actionStart(this, pid1, pid2);
		}
	}

	/**
	 * 返回上页
	 */
	private void goBackView() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			goBackView();
			break;
		case R.id.compare_button:
			goToCompare();
			break;
		case R.id.compare_clear:
			clearCompare();
			break;
		case R.id.compare_add:
			goToSel();
			break;
		}
	}

	public class ViewHolder {
		public TextView backView;
		public View loadingProgressBar;
		public View listview_blank;
		public View popup_shadow;
		public ListView compare_list;
		public Button compare_button;
		public View compare_list_wrap;
		public TextView compare_clear;
		public TextView compare_add;
		public TextView compare_nums;

		/**
		 * Uses the activity's findViewById, so initViews must run after setContentView.
		 */
		public ViewHolder() {
			backView = (TextView) findViewById(R.id.back_view);
			loadingProgressBar = findViewById(R.id.loading_progress_bar);
			listview_blank = findViewById(R.id.listview_blank);
			popup_shadow = findViewById(R.id.popup_shadow);
			compare_list_wrap = findViewById(R.id.compare_list_wrap);
			compare_list = (ListView) findViewById(R.id.compare_list);
			compare_button = (Button) findViewById(R.id.compare_button);
			compare_clear = (TextView) findViewById(R.id.compare_clear);
			compare_add = (TextView) findViewById(R.id.compare_add);
		}
	}

}
