package com.lanvetor.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 文件名：ZoomImageView.java
 * 功能：可缩放的ImageView，双指缩放、双击放大/还原、放大后拖动
 * The image first fits the view. While it is not zoomed the view does not scroll, so its pager
 * takes horizontal swipes; once zoomed it keeps the touches and pans the image.
 */
public class ZoomImageView extends ImageView
{
	private final static float MAX_SCALE = 4f;
	private final static float DOUBLE_TAP_SCALE = 2f;
	
	private Matrix mBaseMatrix = new Matrix(); // fits the image into the view
	private Matrix mSuppMatrix = new Matrix(); // the user's zoom and pan on top of it
	private Matrix mDrawMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	
	public ZoomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float scale = getScale();
				float factor = detector.getScaleFactor();
				if (scale * factor > MAX_SCALE)
				{
					factor = MAX_SCALE / scale;
				}
				else if (scale * factor < 1f)
				{
					factor = 1f / scale;
				}
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (isZoomed())
				{
					mSuppMatrix.reset();
				}
				else
				{
					mSuppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				applyMatrix();
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				if (isZoomed() && !mScaleDetector.isInProgress())
				{
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
	}
	
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// the super constructor may get here before the fields exist
		if (mSuppMatrix != null)
		{
			mSuppMatrix.reset();
			updateBaseMatrix();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		updateBaseMatrix();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (getDrawable() == null)
		{
			return super.onTouchEvent(ev);
		}
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		// zoomed or pinching: the pager must not take the gesture
		ViewParent parent = getParent();
		if (parent != null)
		{
			parent.requestDisallowInterceptTouchEvent(isZoomed() || ev.getPointerCount() > 1);
		}
		return true;
	}
	
	/**
	 * Only a zoomed image scrolls, and only while part of it is hidden on that side.
	 */
	@Override
	public boolean canScrollHorizontally(int direction)
	{
		if (!isZoomed())
		{
			return false;
		}
		RectF rect = getDisplayRect();
		if (direction < 0)
		{
			return rect.left < 0;
		}
		return rect.right > getWidth();
	}
	
	private boolean isZoomed()
	{
		return getScale() > 1.01f;
	}
	
	private float getScale()
	{
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}
	
	private void updateBaseMatrix()
	{
		Drawable d = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || width <= 0 || height <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
		{
			return;
		}
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, width, height);
		mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}
	
	private void applyMatrix()
	{
		checkBounds();
		setImageMatrix(getDrawMatrix());
	}
	
	private Matrix getDrawMatrix()
	{
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}
	
	private RectF getDisplayRect()
	{
		RectF rect = new RectF();
		Drawable d = getDrawable();
		if (d != null)
		{
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			getDrawMatrix().mapRect(rect);
		}
		return rect;
	}
	
	/**
	 * Centres an image smaller than the view and keeps a larger one from leaving a gap at an edge.
	 */
	private void checkBounds()
	{
		RectF rect = getDisplayRect();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float dx = 0, dy = 0;
		if (rect.height() <= height)
		{
			dy = (height - rect.height()) / 2 - rect.top;
		}
		else if (rect.top > 0)
		{
			dy = -rect.top;
		}
		else if (rect.bottom < height)
		{
			dy = height - rect.bottom;
		}
		if (rect.width() <= width)
		{
			dx = (width - rect.width()) / 2 - rect.left;
		}
		else if (rect.left > 0)
		{
			dx = -rect.left;
		}
		else if (rect.right < width)
		{
			dx = width - rect.right;
		}
		mSuppMatrix.postTranslate(dx, dy);
	}
}
