package com.lanvetor.datasource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvetor.ImgReadActivity;
import com.lanvetor.R;
import com.lanvetor.dm.ImgItem;
import com.lanvetor.dm.SimpleItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * One row per photo type: its name, then a 3-column grid of its thumbnails. Tapping a thumbnail
 * opens the photo reader.
 */
public class ImgGroupItemAdapter extends BaseAdapter
{
	Context mContext;
	View mListView;
	ArrayList<SimpleItem> mData;
	
	DisplayImageOptions imageOptions;
	
	public ImgGroupItemAdapter(Context context, View listview, ArrayList<SimpleItem> objects,
			DisplayImageOptions imageOptions)
	{
		mContext = context;
		mListView = listview;
		mData = objects;
		this.imageOptions = imageOptions;
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is the photo type id.
		return mData.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SimpleItem data = (SimpleItem) getItem(position);
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.img_group_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
			viewHolder.img_group_grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					ImgItem img = (ImgItem) parent.getAdapter().getItem(position);
					ImgReadActivity.actionStart(mContext, img.getId(), img.getPid());
				}
			});
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.img_group_name.setText(data.getName());
		
		ArrayList<ImgItem> imgs = data.getImgItemList();
		if (imgs == null)
		{
			imgs = new ArrayList<ImgItem>();
		}
		GridView grid = viewHolder.img_group_grid;
		ImgGridItemAdapter adapter = new ImgGridItemAdapter(mContext, grid, imgs, imageOptions);
		grid.setAdapter(adapter);
		
		// A grid inside a list row does not scroll, so it is given the height of all its rows:
		// each row of three is measured by its first cell at the adapter's cell width. The spacing
		// is the grid's verticalSpacing in img_group_item (10dp).
		int spacing = (int) (mContext.getResources().getDisplayMetrics().density * 10);
		int rows = (imgs.size() + 2) / 3;
		int height = grid.getPaddingTop() + grid.getPaddingBottom();
		for (int i = 0; i < rows; i++)
		{
			View cell = adapter.getView(i * 3, null, grid);
			cell.measure(View.MeasureSpec.makeMeasureSpec(adapter.width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += cell.getMeasuredHeight();
			if (i > 0)
			{
				height += spacing;
			}
		}
		ViewGroup.LayoutParams lp = grid.getLayoutParams();
		lp.height = height;
		grid.setLayoutParams(lp);
		
		return convertView;
	}
	
	private class ViewHolder
	{
		TextView img_group_name;
		GridView img_group_grid;
		
		public ViewHolder(View v)
		{
			img_group_name = (TextView) v.findViewById(R.id.img_group_name);
			img_group_grid = (GridView) v.findViewById(R.id.img_group_grid);
		}
	}
}
