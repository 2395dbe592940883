// Stand-in for the auto-scrolling pager the app keeps as com.trinea.AutoScrollViewPager: a
// support-v4 ViewPager that, once started, moves to the next page (after the last: the first)
// every interval while it is attached to a window and not being touched. Page animations last
// the default duration times the auto-scroll or the swipe factor.
package com.trinea;

import java.lang.reflect.Field;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class AutoScrollViewPager extends ViewPager {

	public static final int SLIDE_BORDER_MODE_NONE = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mScrollNext = new Runnable() {
		@Override
		public void run() {
			scrollOnce();
			schedule();
		}
	};

	private long mInterval = 1500;
	private int mSlideBorderMode = SLIDE_BORDER_MODE_NONE;
	private double mAutoScrollFactor = 1.0;
	private double mSwipeScrollFactor = 1.0;
	private boolean mAutoScroll;
	private boolean mTouching;
	private FactorScroller mScroller;

	public AutoScrollViewPager(Context context) {
		this(context, null);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFactorScroller();
	}

	public void setInterval(long interval) {
		mInterval = interval;
	}

	/**
	 * What a swipe past the first or last page does; with NONE it does nothing special.
	 */
	public void setSlideBorderMode(int slideBorderMode) {
		mSlideBorderMode = slideBorderMode;
	}

	public void setAutoScrollDurationFactor(double factor) {
		mAutoScrollFactor = factor;
	}

	public void setSwipeScrollDurationFactor(double factor) {
		mSwipeScrollFactor = factor;
		if (mScroller != null) {
			mScroller.mFactor = factor;
		}
	}

	/**
	 * Starts (or restarts) the timer; calling it again never adds a second timer.
	 */
	public void startAutoScroll() {
		mAutoScroll = true;
		schedule();
	}

	private void schedule() {
		mHandler.removeCallbacks(mScrollNext);
		if (mAutoScroll && !mTouching && getWindowToken() != null) {
			mHandler.postDelayed(mScrollNext, mInterval);
		}
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		if (adapter == null || adapter.getCount() <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next >= adapter.getCount()) {
			next = 0;
		}
		if (mScroller != null) {
			mScroller.mFactor = mAutoScrollFactor;
		}
		setCurrentItem(next, true);
		if (mScroller != null) {
			mScroller.mFactor = mSwipeScrollFactor;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
			mHandler.removeCallbacks(mScrollNext);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			schedule();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mScrollNext);
		super.onDetachedFromWindow();
	}

	/**
	 * ViewPager keeps its Scroller private; replacing it is the only way to stretch the animation.
	 * If that fails the pager keeps its own durations.
	 */
	private void setFactorScroller() {
		try {
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			mScroller = new FactorScroller(getContext(), (Interpolator) interpolatorField.get(null));
			scrollerField.set(this, mScroller);
		} catch (Exception e) {
			mScroller = null;
		}
	}

	private static class FactorScroller extends Scroller {

		double mFactor = 1.0;

		FactorScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
		}
	}
}
