/*
 * Shows a vertical strip of de-duplicated brand letters and reports the letter under the finger.
 * The constructor builds the sorted letter list once; onDraw splits the view height into one equal
 * cell per letter; onTouchEvent maps the touch Y to the same cells. mChoose is shared by both, so
 * the touched letter is drawn highlighted, and it is reset to -1 when the finger lifts.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvetor.utility.PinyinComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Vertical strip of brand letters. The letters given (one per brand, unsorted) are de-duplicated
 * and ordered as PinyinComparator orders brands ("★" first, A-Z, "#" last). Touching a letter calls the listener and shows
 * the letter in the text view set by setTextView until the finger is lifted.
 */
public class BrandsSideBar extends View
{
	public static interface OnTouchingLetterChangedListener
	{
		public void onTouchingLetterChanged(String s);
	}
	
	/**
	 * Sorted, distinct letters; a cell's index in this list is its position from the top.
	 */
	private ArrayList<String> mLetters;
	private OnTouchingLetterChangedListener mListener;
	private TextView mTextView;
	/**
	 * Index into mLetters of the highlighted letter, kept so the listener fires only when the
	 * index changes.
	 */
	private int mChoose = -1; // 当前触摸的字母, -1 为无
	private Paint mPaint = new Paint();
	/**
	 * 12sp converted to pixels, the largest text size used.
	 */
	private float mTextSize;
	
	public BrandsSideBar(Context context, List<String> letters)
	{
		super(context);
		TreeSet<String> set = new TreeSet<String>(new Comparator<String>()
		{
			@Override
			public int compare(String a, String b)
			{
				// Letters of equal rank fall back to string order; returning 0 there would make
				// the TreeSet drop one of two distinct letters as a duplicate.
				int r = PinyinComparator.rank(a) - PinyinComparator.rank(b);
				return r != 0 ? r : a.compareTo(b);
			}
		});
		for (String letter : letters)
		{
			// Null and empty letters are skipped, so they never get a cell.
			if (letter != null && letter.length() > 0)
			{
				set.add(letter);
			}
		}
		mLetters = new ArrayList<String>(set);
		mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics());
		mPaint.setAntiAlias(true);
	}
	
	public void setTextView(TextView textView)
	{
		mTextView = textView;
	}
	
	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener)
	{
		mListener = listener;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mLetters.size() == 0)
		{
			return;
		}
		float cell = (float) getHeight() / mLetters.size();
		// The text size is capped at the cell height so letters do not overlap when there are many
		// of them.
		mPaint.setTextSize(Math.min(mTextSize, cell));
		for (int i = 0; i < mLetters.size(); i++)
		{
			String letter = mLetters.get(i);
			mPaint.setColor(i == mChoose ? Color.rgb(0xE0, 0x40, 0x20) : Color.DKGRAY);
			mPaint.setFakeBoldText(i == mChoose);
			float x = (getWidth() - mPaint.measureText(letter)) / 2;
			// Centres the baseline in cell i; ascent is negative, so with cell 40, ascent -11 and
			// descent 3 the baseline sits 24 pixels into the cell.
			float y = cell * i + (cell - mPaint.ascent() - mPaint.descent()) / 2;
			canvas.drawText(letter, x, y, mPaint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		// Lift and cancel are handled first, so the highlight and the popup letter are cleared
		// even when the list is empty.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			mChoose = -1;
			if (mTextView != null)
			{
				mTextView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		// Guards the division by getHeight() below.
		if (mLetters.size() == 0 || getHeight() == 0)
		{
			return true;
		}
		// Scales Y to a cell index; with height 520, 26 letters and Y 100 this gives 5, the sixth
		// letter.
		int index = (int) (event.getY() / getHeight() * mLetters.size());
		// Dragging above or below the view gives a Y outside it, so the index is clamped to the
		// first or last letter.
		index = Math.max(0, Math.min(mLetters.size() - 1, index));
		if (index != mChoose)
		{
			mChoose = index;
			String letter = mLetters.get(index);
			if (mListener != null)
			{
				mListener.onTouchingLetterChanged(letter);
			}
			if (mTextView != null)
			{
				mTextView.setText(letter);
				mTextView.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		// Returning true keeps the gesture's move and up events coming to this view.
		return true;
	}
}
