/*
 * Shows a side-by-side specification table for two watch products. It takes two product ids from
 * the starting intent and asks the server's compare.show action for both products in one signed
 * GET request. The JSON reply becomes a fixed list of CompareItem rows: value1 comes from the
 * first returned entry and value2 from the other. refreshView hands that list to a
 * CompareItemAdapter and shows the two product names as column headings. The show-diff button does
 * nothing until then, since it works through that adapter, and each failure case handled here ends
 * in a short toast with no retry.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.datasource.CompareItemAdapter;
import com.lanvetor.dm.CompareItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareActivity extends Activity implements View.OnClickListener {

	/**
	 * Built once in initViews after setContentView; every later method reaches its views through
	 * it.
	 */
	private ViewHolder mViewHolder;
	/**
	 * Product ids from the intent, where 0 means the extra was absent; initCompareData then skips
	 * the request.
	 */
	private int mPid1;
	private int mPid2;
	/**
	 * Rows in display order. They are added only after every response entry has parsed, so a JSON
	 * error leaves the list empty.
	 */
	private ArrayList<CompareItem> mCompareList;
	/**
	 * Stays null until refreshView runs, which showDiff checks before toggling.
	 */
	private CompareItemAdapter mAdapter;
	/**
	 * Starts false and is flipped by each showDiff call, so the button label follows the adapter's
	 * mode.
	 */
	private boolean isShowDiff;
	/**
	 * Column headings: brandname, seriesname and pname of the first and the later response entry,
	 * joined with no separator.
	 */
	private String mPname1;
	private String mPname2;

	/**
	 * The keys "pid1" and "pid2" must match what onCreate reads. CompareListActivity passes its
	 * first selected id as product_id1, so that product lands in the left column.
	 */
	public static void actionStart(Context context, int product_id1,
			int product_id2) {
		Intent intent = new Intent(context, CompareActivity.class);
		intent.putExtra("pid1", product_id1);
		intent.putExtra("pid2", product_id2);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initViews, because ViewHolder's constructor looks its views up in this
		// layout.
		setContentView(R.layout.compare_activity);
		final Intent intent = getIntent();
		mPid1 = intent.getIntExtra("pid1", 0);
		mPid2 = intent.getIntExtra("pid2", 0);
		mCompareList = new ArrayList<CompareItem>();
		initViews();
		initCompareData();
	}

	/**
	 * 初始化界面数据
	 */
	private void initViews() {
		final ActionBar ab = getActionBar();
		ab.hide();
		mViewHolder = new ViewHolder();
		mViewHolder.backView.setOnClickListener(this);
		mViewHolder.compare_showdiff.setOnClickListener(this);
	}

	/**
	 * 初始化对比界面数据
	 */
	private void initCompareData() {
		// Either id being 0 means the intent lacked it, so no request is made and the table stays
		// hidden.
		if (mPid1 == 0 || mPid2 == 0) {
			Toast.makeText(this, "对比数据不足", Toast.LENGTH_SHORT).show();
		} else {
			getCompareWithHttp();
		}
	}

	/**
	 * 获取对比数据
	 */
	private void getCompareWithHttp() {
		// The timestamp is sent as "t" and also goes into the sign with the action name
		// "compare.show", so both must come from this one call.
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken
				.buildSign(t, "compare.show");
		RequestParams params = new RequestParams();
		int os = 1;
		params.put("os", os);
		params.put("t", t);
		params.put("sign", sign);
		// num is 2, matching the two ids sent with it.
		params.put("num", 2);
		params.put("pid1", mPid1);
		params.put("pid2", mPid2);
		AsyncHttp.get("c=compare&a=show", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Hidden before parsing, so the bar goes away whether the reply turns out valid,
				// carries an error code or is bad JSON.
				hideLoadingBar();
				// Decoded with the platform default charset.
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					// getInt throws JSONException if error_code is missing, which lands in the
					// catch below.
					int error_code = jsonObject.getInt("error_code");
					if (error_code == 0) {
						JSONArray data = jsonObject.getJSONArray("data");
						// One CompareItem per table row. Each starts with only its title, and the
						// loop below fills value1 and value2 from the two products.
						CompareItem price = new CompareItem();
						price.setParamTitle("指导价");
						CompareItem priceBtoc = new CompareItem();
						priceBtoc.setParamTitle("电商报价");
						
						// Only the first row of each block gets a group title; the two price rows
						// above carry none.
						CompareItem kerneltype = new CompareItem();
						kerneltype.setGroupTitle("基本信息");
						kerneltype.setParamTitle("机芯类型");
						CompareItem material = new CompareItem();
						material.setParamTitle("表壳材质");
						CompareItem diameter = new CompareItem();
						diameter.setParamTitle("表径");
						CompareItem waterproof = new CompareItem();
						waterproof.setParamTitle("防水深度");
						CompareItem human = new CompareItem();
						human.setParamTitle("性别");
						CompareItem backthrough = new CompareItem();
						backthrough.setParamTitle("背透");
						CompareItem materialstrap = new CompareItem();
						materialstrap.setParamTitle("表带");
						CompareItem function = new CompareItem();
						function.setParamTitle("功能");

						CompareItem weight = new CompareItem();
						weight.setGroupTitle("外部配置");
						weight.setParamTitle("重量");
						CompareItem quality = new CompareItem();
						quality.setParamTitle("质保");
						CompareItem thickness = new CompareItem();
						thickness.setParamTitle("表壳厚度");
						CompareItem materialglass = new CompareItem();
						materialglass.setParamTitle("表镜材质");
						CompareItem shapeglass = new CompareItem();
						shapeglass.setParamTitle("表镜形状");
						CompareItem materialcrown = new CompareItem();
						materialcrown.setParamTitle("表冠材质");
						CompareItem crownlock = new CompareItem();
						crownlock.setParamTitle("表冠闭锁");
						CompareItem underlock = new CompareItem();
						underlock.setParamTitle("表底闭锁");

						CompareItem shape = new CompareItem();
						shape.setGroupTitle("表盘");
						shape.setParamTitle("表盘形状");
						CompareItem color = new CompareItem();
						color.setParamTitle("表盘颜色");
						CompareItem materialdial = new CompareItem();
						materialdial.setParamTitle("表盘材质");
						CompareItem typetimescale = new CompareItem();
						typetimescale.setParamTitle("时标类型");
						// Reads the same "materialstrap" key as the materialstrap row, but sits
						// under the strap block's heading.
						CompareItem materialstrap2 = new CompareItem();
						materialstrap2.setGroupTitle("表带");
						materialstrap2.setParamTitle("表带类型");
						CompareItem strapcolor = new CompareItem();
						strapcolor.setParamTitle("表带颜色");
						CompareItem materialbuckle = new CompareItem();
						materialbuckle.setParamTitle("表扣材质");
						CompareItem typebuckle = new CompareItem();
						typebuckle.setParamTitle("表扣类型");

						CompareItem kbrand = new CompareItem();
						kbrand.setGroupTitle("机芯");
						kbrand.setParamTitle("机芯厂商");
						CompareItem kname = new CompareItem();
						kname.setParamTitle("机芯型号");
						CompareItem kbasekernel = new CompareItem();
						kbasekernel.setParamTitle("基础机芯");
						CompareItem kdiameter = new CompareItem();
						kdiameter.setParamTitle("机芯直径");
						CompareItem kthickness = new CompareItem();
						kthickness.setParamTitle("机芯厚度");
						CompareItem kwheel = new CompareItem();
						kwheel.setParamTitle("摆轮");
						CompareItem kfrequency = new CompareItem();
						kfrequency.setParamTitle("振频");
						CompareItem khairspring = new CompareItem();
						khairspring.setParamTitle("游丝");
						CompareItem kshock = new CompareItem();
						kshock.setParamTitle("避震");
						CompareItem kgems = new CompareItem();
						kgems.setParamTitle("宝石数");
						CompareItem kparts = new CompareItem();
						kparts.setParamTitle("零件数");
						CompareItem kpowertime = new CompareItem();
						kpowertime.setParamTitle("动力储备");
						CompareItem kbatterylife = new CompareItem();
						kbatterylife.setParamTitle("电池寿命");
						CompareItem kverify = new CompareItem();
						kverify.setParamTitle("认证");

						// Entry 0 fills value1 and mPname1, and every later entry writes value2
						// and mPname2. With more than two entries the last one wins; with one
						// entry value2 stays unset.
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							// Example: price "1000" with an empty price_currency becomes "1000
							// (官方指导价)"; with currency "USD" it becomes "1000 (USD价折合人民币)".
							String priceValue = item.getString("price");
							String currencyValue = item.getString("price_currency");
							if (currencyValue.isEmpty()) {
								priceValue += " (官方指导价)";
							} else {
								priceValue += " (" + currencyValue + "价折合人民币)";
							}
							// getString throws JSONException for any missing key, which aborts the
							// whole parse before any row reaches mCompareList.
							if (i == 0) {
								mPname1 = item.getString("brandname")
										+ item.getString("seriesname")
										+ item.getString("pname");
								price.setParamValue1(priceValue);
								priceBtoc.setParamValue1(item.getString("btocprice"));
								kerneltype.setParamValue1(item
										.getString("kerneltype"));
								material.setParamValue1(item
										.getString("material"));
								diameter.setParamValue1(item
										.getString("diameter"));
								waterproof.setParamValue1(item
										.getString("waterproof"));
								human.setParamValue1(item.getString("human"));
								backthrough.setParamValue1(item
										.getString("backthrough"));
								materialstrap.setParamValue1(item
										.getString("materialstrap"));
								function.setParamValue1(item
										.getString("function"));

								weight.setParamValue1(item.getString("weight"));
								quality.setParamValue1(item.getString("quality"));
								thickness.setParamValue1(item.getString("thickness"));
								materialglass.setParamValue1(item
										.getString("materialglass"));
								shapeglass.setParamValue1(item
										.getString("shapeglass"));
								materialcrown.setParamValue1(item
										.getString("materialcrown"));
								crownlock.setParamValue1(item
										.getString("crownlock"));
								underlock.setParamValue1(item
										.getString("underlock"));

								shape.setParamValue1(item.getString("shape"));
								color.setParamValue1(item.getString("color"));
								materialdial.setParamValue1(item
										.getString("materialdial"));
								typetimescale.setParamValue1(item
										.getString("typetimescale"));
								materialstrap2.setParamValue1(item
										.getString("materialstrap"));
								strapcolor.setParamValue1(item
										.getString("strapcolor"));
								materialbuckle.setParamValue1(item
										.getString("materialbuckle"));
								typebuckle.setParamValue1(item
										.getString("typebuckle"));

								kbrand.setParamValue1(item.getString("kbrand"));
								kname.setParamValue1(item.getString("kname"));
								kbasekernel.setParamValue1(item
										.getString("kbasekernel"));
								kdiameter.setParamValue1(item
										.getString("kdiameter"));
								kthickness.setParamValue1(item
										.getString("kthickness"));
								kwheel.setParamValue1(item.getString("kwheel"));
								kfrequency.setParamValue1(item
										.getString("kfrequency"));
								khairspring.setParamValue1(item
										.getString("khairspring"));
								kshock.setParamValue1(item.getString("kshock"));
								kgems.setParamValue1(item.getString("kgems"));
								kparts.setParamValue1(item.getString("kparts"));
								kpowertime.setParamValue1(item.getString("kpowertime"));
								kbatterylife.setParamValue1(item.getString("kbatterylife"));
								kverify.setParamValue1(item.getString("kverify"));
							} else {
								mPname2 = item.getString("brandname")
										+ item.getString("seriesname")
										+ item.getString("pname");
								price.setParamValue2(priceValue);
								priceBtoc.setParamValue2(item.getString("btocprice"));
								kerneltype.setParamValue2(item
										.getString("kerneltype"));
								material.setParamValue2(item
										.getString("material"));
								diameter.setParamValue2(item
										.getString("diameter"));
								waterproof.setParamValue2(item
										.getString("waterproof"));
								human.setParamValue2(item.getString("human"));
								backthrough.setParamValue2(item
										.getString("backthrough"));
								materialstrap.setParamValue2(item
										.getString("materialstrap"));
								function.setParamValue2(item
										.getString("function"));

								weight.setParamValue2(item.getString("weight"));
								quality.setParamValue2(item.getString("quality"));
								thickness.setParamValue2(item.getString("thickness"));
								materialglass.setParamValue2(item
										.getString("materialglass"));
								shapeglass.setParamValue2(item
										.getString("shapeglass"));
								materialcrown.setParamValue2(item
										.getString("materialcrown"));
								crownlock.setParamValue2(item
										.getString("crownlock"));
								underlock.setParamValue2(item
										.getString("underlock"));

								shape.setParamValue2(item.getString("shape"));
								color.setParamValue2(item.getString("color"));
								materialdial.setParamValue2(item
										.getString("materialdial"));
								typetimescale.setParamValue2(item
										.getString("typetimescale"));
								materialstrap2.setParamValue2(item
										.getString("materialstrap"));
								strapcolor.setParamValue2(item
										.getString("strapcolor"));
								materialbuckle.setParamValue2(item
										.getString("materialbuckle"));
								typebuckle.setParamValue2(item
										.getString("typebuckle"));

								kbrand.setParamValue2(item.getString("kbrand"));
								kname.setParamValue2(item.getString("kname"));
								kbasekernel.setParamValue2(item
										.getString("kbasekernel"));
								kdiameter.setParamValue2(item
										.getString("kdiameter"));
								kthickness.setParamValue2(item
										.getString("kthickness"));
								kwheel.setParamValue2(item.getString("kwheel"));
								kfrequency.setParamValue2(item
										.getString("kfrequency"));
								khairspring.setParamValue2(item
										.getString("khairspring"));
								kshock.setParamValue2(item.getString("kshock"));
								kgems.setParamValue2(item.getString("kgems"));
								kparts.setParamValue2(item.getString("kparts"));
								kpowertime.setParamValue2(item.getString("kpowertime"));
								kbatterylife.setParamValue2(item.getString("kbatterylife"));
								kverify.setParamValue2(item.getString("kverify"));
							}
						}
						// Add order is the display order, and each block's first add is the row
						// holding its group title.
						mCompareList.add(price);
						mCompareList.add(priceBtoc);
						
						mCompareList.add(kerneltype);
						mCompareList.add(material);
						mCompareList.add(diameter);
						mCompareList.add(waterproof);
						mCompareList.add(human);
						mCompareList.add(backthrough);
						mCompareList.add(materialstrap);
						mCompareList.add(function);

						mCompareList.add(weight);
						mCompareList.add(quality);
						mCompareList.add(thickness);
						mCompareList.add(materialglass);
						mCompareList.add(shapeglass);
						mCompareList.add(materialcrown);
						mCompareList.add(crownlock);
						mCompareList.add(underlock);

						mCompareList.add(shape);
						mCompareList.add(color);
						mCompareList.add(materialdial);
						mCompareList.add(typetimescale);
						mCompareList.add(materialstrap2);
						mCompareList.add(strapcolor);
						mCompareList.add(materialbuckle);
						mCompareList.add(typebuckle);

						mCompareList.add(kbrand);
						mCompareList.add(kname);
						mCompareList.add(kbasekernel);
						mCompareList.add(kdiameter);
						mCompareList.add(kthickness);
						mCompareList.add(kwheel);
						mCompareList.add(kfrequency);
						mCompareList.add(khairspring);
						mCompareList.add(kshock);
						mCompareList.add(kgems);
						mCompareList.add(kparts);
						mCompareList.add(kpowertime);
						mCompareList.add(kbatterylife);
						mCompareList.add(kverify);

						// Builds a new adapter from the finished list; this runs once per
						// successful reply.
						refreshView();
					} else {
						// A non-zero error_code shows the server's error_msg, and the table stays
						// hidden.
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(CompareActivity.this, error_msg,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Covers bad JSON and any missing key; the rows built so far are dropped.
					e.printStackTrace();
					Toast.makeText(CompareActivity.this,
							getResources().getString(R.string.data_error),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A network or HTTP error hides the bar and shows a generic message; there is no
				// retry.
				hideLoadingBar();
				Toast.makeText(
						CompareActivity.this,
						getResources().getString(R.string.network_unaccess),
						Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * 刷新视图
	 */
	private void refreshView() {
		// Also hidden in onSuccess; repeated here so that refreshView leaves the bar hidden by
		// itself.
		hideLoadingBar();
		// The title row and the list become visible only now, once both names and all rows are
		// set.
		mViewHolder.compare_item_title.setVisibility(View.VISIBLE);
		mViewHolder.compare_item_left.setText(mPname1);
		mViewHolder.compare_item_right.setText(mPname2);
		mAdapter = new CompareItemAdapter(this, mCompareList);
		mViewHolder.compare_list.setAdapter(mAdapter);
		mViewHolder.compare_list.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏加载条
	 */
	private void hideLoadingBar() {
		mViewHolder.loadingProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles the adapter's diff mode. While it is on, the button shows the cancel text; while
	 * off, it shows the show-diff text.
	 */
	private void showDiff() {
		// 数据未加载时无可对比内容
		if (mAdapter == null) {
			return;
		}
		if (isShowDiff) {
			isShowDiff = false;
			mViewHolder.compare_showdiff.setText(getResources().getString(R.string.compare_showdiff));
		} else {
			isShowDiff = true;
			mViewHolder.compare_showdiff.setText(getResources().getString(R.string.compare_showdiff_cancel));
		}
		mAdapter.showDiff();
	}

	@Override
	public void onClick(View v) {
		// Only the back view and the show-diff button get this listener, both set in initViews.
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.compare_showdiff:
			showDiff();
			break;
		}
	}

	/**
	 * Inner, not static, so it can call the activity's findViewById; building it before
	 * setContentView would leave every field null.
	 */
	public class ViewHolder {
		public TextView backView;
		public View loadingProgressBar;
		public View popup_shadow;
		public View compare_item_title;
		public TextView compare_item_left;
		public TextView compare_item_right;
		public ListView compare_list;
		public TextView compare_showdiff;

		public ViewHolder() {
			backView = (TextView) findViewById(R.id.back_view);
			loadingProgressBar = findViewById(R.id.loading_progress_bar);
			popup_shadow = findViewById(R.id.popup_shadow);
			compare_item_title = findViewById(R.id.compare_item_title);
			compare_item_left = (TextView) findViewById(R.id.compare_item_left);
			compare_item_right = (TextView) findViewById(R.id.compare_item_right);
			compare_list = (ListView) findViewById(R.id.compare_list);
			compare_showdiff = (TextView) findViewById(R.id.compare_showdiff);
		}
	}
}
