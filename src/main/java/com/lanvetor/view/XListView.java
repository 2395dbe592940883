/*
 * A ListView with a pull-down header and a load-more footer, both built in code, that reports
 * refresh and load-more to one IXListViewListener. onTouchEvent grows the header's visible height
 * while the finger drags at the top of the list, and a release past the full header height starts
 * a refresh. Reaching the footer by scrolling, or tapping it, starts a load-more. The flags
 * mPullRefreshing and mPullLoading stop the same request from starting again until the owner calls
 * stopRefresh or stopLoadMore, and no load-more starts while a refresh runs. The footer is added
 * only when setAdapter is called.
 */
package com.lanvetor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 文件名：XListView.java
 * 功能：下拉刷新、上拉加载更多的ListView
 * Pulling the header down past its height and letting go calls onRefresh. While load-more is
 * enabled, scrolling to the footer or tapping it calls onLoadMore. The header and footer are built
 * here in code and are not selectable, so item positions still go through HeaderViewListAdapter.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener
{
	/**
	 * Header and footer states. The footer only tells LOADING from anything else; READY marks a
	 * header pulled past its full height, ready to refresh on release.
	 */
	private final static int STATE_NORMAL  = 0;
	private final static int STATE_READY   = 1;
	private final static int STATE_LOADING = 2;
	
	/**
	 * A 90 px finger move adds 90 / 1.8 = 50 px of header.
	 */
	private final static float OFFSET_RADIO = 1.8f; // the header moves at 1/1.8 of the finger
	/**
	 * initWithContext converts this to pixels with the screen density, e.g. 60 dp at density 2
	 * gives 120 px for mHeaderViewHeight.
	 */
	private final static int HEADER_HEIGHT = 60;    // dp
	private final static int FOOTER_HEIGHT = 50;    // dp
	
	private IXListViewListener mListViewListener;
	
	// header: mHeaderView's height is the part that shows, mHeaderContent keeps its full height
	private LinearLayout mHeaderView;
	private LinearLayout mHeaderContent;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHintTextView;
	private TextView mHeaderTimeTextView;
	/**
	 * The full header height in px. It is the threshold a release must pass to refresh, and the
	 * height held while refreshing.
	 */
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from startRefresh until stopRefresh. While it is set, dragging does not change the
	 * hint, and startLoadMore refuses to run.
	 */
	private boolean mPullRefreshing = false;
	
	// footer: its content is gone while load-more is disabled
	private LinearLayout mFooterView;
	private LinearLayout mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHintTextView;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * Set once the footer has been added in setAdapter; checkLoadMore does nothing before that.
	 */
	private boolean mIsFooterReady = false;
	
	/**
	 * Raw Y of the previous touch event. -1 means no gesture is being tracked, so the next event
	 * takes its own Y and its first delta is zero.
	 */
	private float mLastY = -1;
	/**
	 * The last state passed to onScrollStateChanged; onScroll uses it to tell a user scroll from a
	 * layout pass.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;
	
	public interface IXListViewListener
	{
		public void onRefresh();
		public void onLoadMore();
	}
	
	public XListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initWithContext(context);
	}
	
	private void initWithContext(Context context)
	{
		float density = context.getResources().getDisplayMetrics().density;
		mHeaderViewHeight = (int) (HEADER_HEIGHT * density);
		// The list is its own scroll listener, and that is what drives checkLoadMore; a later
		// setOnScrollListener call would replace it.
		super.setOnScrollListener(this);
		
		//header
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.BOTTOM);
		// The header starts at height 0 and is therefore hidden. Its visible height is this
		// LayoutParams height, which setVisibleHeaderHeight changes.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.HORIZONTAL);
		mHeaderContent.setGravity(Gravity.CENTER);
		// The content keeps the full height whatever the outer header's height is. With the outer
		// layout's bottom gravity, a partly pulled header shows the lower part of its content.
		mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeaderViewHeight));
		
		mHeaderProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgressBar.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = (int) (10 * density);
		mHeaderContent.addView(mHeaderProgressBar, lp);
		
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		mHeaderContent.addView(texts);
		
		mHeaderHintTextView = new TextView(context);
		mHeaderHintTextView.setText("下拉刷新");
		texts.addView(mHeaderHintTextView);
		
		LinearLayout timeLine = new LinearLayout(context);
		timeLine.setOrientation(LinearLayout.HORIZONTAL);
		texts.addView(timeLine);
		TextView timeLabel = new TextView(context);
		timeLabel.setText("上次更新时间：");
		timeLabel.setTextSize(12);
		timeLine.addView(timeLabel);
		mHeaderTimeTextView = new TextView(context);
		mHeaderTimeTextView.setText("--");
		mHeaderTimeTextView.setTextSize(12);
		timeLine.addView(mHeaderTimeTextView);
		
		// Added before any adapter, with no data and not selectable, so it is row 0 of the list;
		// the getFirstVisiblePosition() == 0 checks rely on that.
		addHeaderView(mHeaderView, null, false);
		
		//footer
		mFooterView = new LinearLayout(context);
		mFooterView.setOrientation(LinearLayout.VERTICAL);
		mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		mFooterContent = new LinearLayout(context);
		mFooterContent.setOrientation(LinearLayout.HORIZONTAL);
		mFooterContent.setGravity(Gravity.CENTER);
		mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (FOOTER_HEIGHT * density)));
		
		mFooterProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterProgressBar.setVisibility(View.GONE);
		// The same lp object is reused, so the footer progress bar also gets the 10 dp right
		// margin.
		mFooterContent.addView(mFooterProgressBar, lp);
		
		mFooterHintTextView = new TextView(context);
		mFooterHintTextView.setText("查看更多");
		mFooterContent.addView(mFooterHintTextView);
		// The content starts gone, matching mEnablePullLoad false, so the wrap_content footer row
		// has no height.
		mFooterContent.setVisibility(View.GONE);
		
		// A tap goes through startLoadMore, which ignores it unless load-more is enabled and
		// nothing is loading or refreshing.
		mFooterView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startLoadMore();
			}
		});
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// the footer goes in once, before the adapter, so it stays the last row
		if (!mIsFooterReady)
		{
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		// Because a header and footer exist, getAdapter() afterwards returns a
		// HeaderViewListAdapter that wraps the given adapter.
		super.setAdapter(adapter);
	}
	
	public void setXListViewListener(IXListViewListener l)
	{
		mListViewListener = l;
	}
	
	public void setPullRefreshEnable(boolean enable)
	{
		// Disabling also collapses the header, and afterwards onTouchEvent no longer grows it and
		// RefreshAuto returns early. A refresh that is already running keeps mPullRefreshing set.
		mEnablePullRefresh = enable;
		if (!enable)
		{
			setVisibleHeaderHeight(0);
		}
	}
	
	public void setPullLoadEnable(boolean enable)
	{
		// Enabling clears mPullLoading, so a load left unfinished no longer blocks the next one,
		// and shows the footer. Disabling only hides the footer content.
		mEnablePullLoad = enable;
		if (enable)
		{
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
			mFooterContent.setVisibility(View.VISIBLE);
		}
		else
		{
			mFooterContent.setVisibility(View.GONE);
		}
	}
	
	public void stopRefresh()
	{
		// Called by the owner when its refresh is done. It restores the normal hint and collapses
		// the header, and does nothing if no refresh is running.
		if (mPullRefreshing)
		{
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}
	
	public void stopLoadMore()
	{
		// Once this runs, the next bottom reach or tap can load again.
		if (mPullLoading)
		{
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}
	
	public void setRefreshTime(String time)
	{
		mHeaderTimeTextView.setText(time);
	}
	
	/**
	 * Shows the header as refreshing and calls onRefresh, as if the user had pulled it.
	 */
	public void RefreshAuto()
	{
		// Ignored while pull refresh is off or a refresh already runs, so onRefresh is not called
		// twice without a stopRefresh in between.
		if (!mEnablePullRefresh || mPullRefreshing)
		{
			return;
		}
		setSelection(0);
		setVisibleHeaderHeight(mHeaderViewHeight);
		startRefresh();
	}
	
	/**
	 * Checks no flags itself; both callers check them first. With no listener set, only the header
	 * changes, and stopRefresh is still needed to leave the refreshing state.
	 */
	private void startRefresh()
	{
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		if (mListViewListener != null)
		{
			mListViewListener.onRefresh();
		}
	}
	
	private void startLoadMore()
	{
		// A bottom reach during a refresh is dropped, not queued.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing)
		{
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null)
		{
			mListViewListener.onLoadMore();
		}
	}
	
	private int getVisibleHeaderHeight()
	{
		return mHeaderView.getLayoutParams().height;
	}
	
	private void setVisibleHeaderHeight(int height)
	{
		// Negative heights clamp to 0, so dragging up cannot shrink the header below hidden.
		if (height < 0)
		{
			height = 0;
		}
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
	}
	
	private void updateHeaderHeight(float delta)
	{
		// Adds the scaled drag, then chooses READY or NORMAL by comparing with the full height:
		// with a 120 px header, 130 px visible gives READY and 100 px gives NORMAL. During a
		// refresh the LOADING hint stays.
		setVisibleHeaderHeight(getVisibleHeaderHeight() + (int) delta);
		if (!mPullRefreshing)
		{
			setHeaderState(getVisibleHeaderHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list at the top, so the growing header stays in view instead of the rows
		// scrolling under the finger.
		setSelection(0);
	}
	
	/**
	 * Back to hidden, or to exactly the full header while refreshing.
	 */
	private void resetHeaderHeight()
	{
		int height = getVisibleHeaderHeight();
		// Skips when the header is already hidden, or when it is refreshing and no taller than the
		// full header; a refresh started by RefreshAuto at exactly 120 px therefore stays at 120.
		if (height == 0 || (mPullRefreshing && height <= mHeaderViewHeight))
		{
			return;
		}
		// Otherwise a refreshing header snaps to the full height and any other header to 0, with
		// no animation.
		setVisibleHeaderHeight(mPullRefreshing ? mHeaderViewHeight : 0);
	}
	
	private void setHeaderState(int state)
	{
		// Changes only the progress bar and the hint text. Any value other than READY or LOADING
		// gets the NORMAL look.
		switch (state)
		{
		case STATE_READY:
			mHeaderProgressBar.setVisibility(View.GONE);
			mHeaderHintTextView.setText("松开刷新数据");
			break;
		case STATE_LOADING:
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHintTextView.setText("正在加载...");
			break;
		default:
			mHeaderProgressBar.setVisibility(View.GONE);
			mHeaderHintTextView.setText("下拉刷新");
			break;
		}
	}
	
	private void setFooterState(int state)
	{
		if (state == STATE_LOADING)
		{
			mFooterProgressBar.setVisibility(View.VISIBLE);
			mFooterHintTextView.setText("正在加载...");
		}
		else
		{
			mFooterProgressBar.setVisibility(View.GONE);
			mFooterHintTextView.setText("查看更多");
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// A MOVE that arrives with no DOWN tracked starts from its own Y, so it adds nothing.
		if (mLastY == -1)
		{
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The distance since the last event in screen pixels, positive when the finger moves
			// down.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the finger only when the list is at the top, and only while the
			// header is already open or the finger moves down. An upward drag on a closed header
			// therefore scrolls the list, and on an open header it shrinks it.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getVisibleHeaderHeight() > 0 || deltaY > 0))
			{
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0)
			{
				// A release past the full height starts a refresh, and resetHeaderHeight then
				// holds the full height or collapses the header. A release away from the top
				// leaves the height unchanged.
				if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeaderHeight() > mHeaderViewHeight)
				{
					startRefresh();
				}
				resetHeaderHeight();
			}
			break;
		}
		// The event always reaches ListView as well, so ordinary scrolling and item clicks still
		// work during a pull.
		return super.onTouchEvent(ev);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		mScrollState = scrollState;
		// Reaching idle checks the bottom again, which catches a fling that stopped with the
		// footer in view.
		if (scrollState == SCROLL_STATE_IDLE)
		{
			checkLoadMore();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// only a scroll by the user loads more, not the first layout of a short list
		if (mScrollState != SCROLL_STATE_IDLE)
		{
			checkLoadMore();
		}
	}
	
	/**
	 * Loads more once the footer has come into view below some rows.
	 */
	private void checkLoadMore()
	{
		int count = getCount();
		// The count includes the header and footer rows, so it must exceed their sum before there
		// is a data row; an empty list never loads more by scrolling. With one header, one footer
		// and 10 rows, count is 12, and loading starts once position 11, the footer, is visible.
		if (mIsFooterReady && count > getHeaderViewsCount() + getFooterViewsCount()
				&& getLastVisiblePosition() >= count - 1)
		{
			startLoadMore();
		}
	}
}
