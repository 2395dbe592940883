// Stand-in for com.astuetz.PagerSlidingTabStrip (the served 1.0.1 lacks setCurrentTextColorResource
// and setTabMarginLeftRight): a scrollable row of text tabs, one per page title of a support-v4
// ViewPager's adapter, the current tab's text in its own colour, an indicator under the current
// tab that follows the pager's scrolling, and a tap on a tab selects its page.
package com.astuetz;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout mTabsContainer;
	private final Paint mPaint = new Paint();

	private ViewPager mPager;
	private PagerAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	// Page shown at the left of the indicator, how far the pager has moved to the next one, and
	// the selected page.
	private int mScrollPosition;
	private float mScrollOffset;
	private int mSelected;

	private int mIndicatorColor = 0xFF666666;
	private int mUnderlineColor = 0x1A000000;
	private int mDividerColor = 0x1A000000;
	private int mTextColor = 0xFF666666;
	private int mCurrentTextColor = 0xFF666666;
	/**
	 * Zero leaves tabs without a background in this stub, unlike the library, which starts from a
	 * tab background drawable of its own.
	 */
	private int mTabBackgroundResId;
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mDividerPadding;
	private int mDividerWidth;
	private int mTabPadding;
	private int mTabMargin;
	private int mTextSize;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	/**
	 * Only the superclass sees attrs here; the library also reads its own indicator, underline,
	 * divider, tab and text attributes from them.
	 */
	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		mIndicatorHeight = dp(8);
		mUnderlineHeight = dp(2);
		mDividerPadding = dp(12);
		mDividerWidth = dp(1);
		mTabPadding = dp(24);
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Builds the tabs from the pager's adapter and follows the pager from now on. It takes the
	 * pager's page-change listener slot.
	 */
	public void setViewPager(ViewPager pager) {
		PagerAdapter adapter = pager.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mPager = pager;
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		// Page changes reach only this strip's listener here; the library also forwards them to a
		// listener given through its own setOnPageChangeListener.
		mPager.setOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	/**
	 * Private in this stub, so callers cannot rebuild the tabs themselves as they can with the
	 * library's public method; adapter changes still rebuild them through mObserver.
	 */
	private void notifyDataSetChanged() {
		mTabsContainer.removeAllViews();
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = mAdapter.getPageTitle(i);
			addTab(i, title == null ? "" : title.toString());
		}
		mSelected = mPager.getCurrentItem();
		mScrollPosition = mSelected;
		mScrollOffset = 0;
		updateTabStyles();
		invalidate();
	}

	private void addTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		// Titles keep their case here, whereas the library upper-cases tab text by default.
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(position);
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mTabsContainer.addView(tab, lp);
	}

	private void updateTabStyles() {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) mTabsContainer.getChildAt(i);
			if (mTabBackgroundResId != 0) {
				tab.setBackgroundResource(mTabBackgroundResId);
			}
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
			lp.leftMargin = mTabMargin;
			lp.rightMargin = mTabMargin;
			tab.setLayoutParams(lp);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			tab.setTextColor(i == mSelected ? mCurrentTextColor : mTextColor);
		}
	}

	private void scrollToChild(int position, float offset) {
		if (position < 0 || position >= mTabsContainer.getChildCount()) {
			return;
		}
		View tab = mTabsContainer.getChildAt(position);
		// Centres the tab in the strip, unlike the library, which keeps it a fixed offset from the
		// left edge.
		int x = tab.getLeft() + (int) (offset * tab.getWidth()) - getWidth() / 2 + tab.getWidth() / 2;
		scrollTo(Math.max(0, x), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mTabsContainer.getChildCount();
		if (count == 0 || isInEditMode()) {
			return;
		}
		int height = getHeight();

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mUnderlineColor);
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);

		// The indicator slides from the current tab towards the next one as the pager scrolls.
		int position = Math.min(mScrollPosition, count - 1);
		View tab = mTabsContainer.getChildAt(position);
		float left = tab.getLeft();
		float right = tab.getRight();
		if (mScrollOffset > 0f && position < count - 1) {
			View next = mTabsContainer.getChildAt(position + 1);
			left = left + mScrollOffset * (next.getLeft() - left);
			right = right + mScrollOffset * (next.getRight() - right);
		}
		mPaint.setColor(mIndicatorColor);
		canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);

		mPaint.setColor(mDividerColor);
		for (int i = 0; i < count - 1; i++) {
			View t = mTabsContainer.getChildAt(i);
			float x = t.getRight() + mTabMargin;
			canvas.drawRect(x, mDividerPadding, x + mDividerWidth, height - mDividerPadding, mPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			scrollToChild(mScrollPosition, mScrollOffset);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mScrollPosition = position;
			mScrollOffset = positionOffset;
			scrollToChild(position, positionOffset);
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			mSelected = position;
			updateTabStyles();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				mScrollPosition = mPager.getCurrentItem();
				mScrollOffset = 0;
				scrollToChild(mScrollPosition, 0);
				invalidate();
			}
		}
	}

	public void setIndicatorColorResource(int resId) {
		mIndicatorColor = getResources().getColor(resId);
		invalidate();
	}

	public void setUnderlineColorResource(int resId) {
		mUnderlineColor = getResources().getColor(resId);
		invalidate();
	}

	public void setDividerColorResource(int resId) {
		mDividerColor = getResources().getColor(resId);
		invalidate();
	}

	public void setCurrentTextColorResource(int resId) {
		mCurrentTextColor = getResources().getColor(resId);
		updateTabStyles();
	}

	/**
	 * Background of each tab, a drawable or colour resource.
	 */
	public void setTabBackground(int resId) {
		mTabBackgroundResId = resId;
		updateTabStyles();
	}

	public void setIndicatorHeight(int px) {
		mIndicatorHeight = px;
		invalidate();
	}

	public void setUnderlineHeight(int px) {
		mUnderlineHeight = px;
		invalidate();
	}

	public void setTabPaddingLeftRight(int px) {
		mTabPadding = px;
		updateTabStyles();
	}

	public void setTabMarginLeftRight(int px) {
		mTabMargin = px;
		updateTabStyles();
	}

	public void setTextSize(int px) {
		mTextSize = px;
		updateTabStyles();
	}
}
