/*
 * Lists comparable items with the newest key first. Each row shows a name looked up from the
 * key-to-name map and an icon that shows whether the item is selected. The last two keys start
 * selected. onSelect toggles one key and redraws, and callers receive the selection list itself.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvetor.R;
import com.lanvetor.bo.CompareBo;

import java.util.ArrayList;
import java.util.HashMap;

public class CompareListItemAdapter extends BaseAdapter {

	Context mContext;
	HashMap<String, String> mCompareHash;	
	ArrayList<String> mComparePids;
	ArrayList<String> mCompareSelectedPids;

	public CompareListItemAdapter(Context context, CompareBo bo) {
		mContext = context;
		mCompareHash=bo.mCompareHash;
		mComparePids=bo.mCompareKeys;
		
		// the last two pids start out selected
		mCompareSelectedPids=new ArrayList<String>();
		// Example: keys a, b, c, d select c and d; a single key is selected alone; no keys select
		// nothing.
		for(int i=0; i<mComparePids.size(); i++){
			if(i>= mComparePids.size()-2){
				mCompareSelectedPids.add(mComparePids.get(i));
			}
		}
		
	}

	/**
	 * A key is added only when absent, so toggling through this method never creates duplicates.
	 */
	public void onSelect(String key){
		if(mCompareSelectedPids.contains(key)){
			mCompareSelectedPids.remove(key);
		}else{
			mCompareSelectedPids.add(key);
		}
		CompareListItemAdapter.this.notifyDataSetChanged();
	}
	
	public ArrayList<String> getCompareSelectedPids(){
		// Returns the live list, not a copy; changes made by the caller alter the selection
		// without redrawing.
		return mCompareSelectedPids;
	}
	
	@Override
	public int getCount() {
		return mComparePids.size();
	}

	// newest pid first
	@Override
	public Object getItem(int position) {
		int size=mComparePids.size();
		// Reverses the order: with 4 keys, position 0 reads index 3 and position 3 reads index 0.
		return mComparePids.get(size-position-1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.compare_list_item, parent,false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		String pid = (String) getItem(position);
		String pname = mCompareHash.get(pid);
		viewHolder.pname.setText(pname);
		
		if(mCompareSelectedPids.contains(pid)){
			viewHolder.compare_select.setImageResource(R.drawable.watch_compare_add);
		}else{
			viewHolder.compare_select.setImageResource(R.drawable.watch_compare_add_gray);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView compare_select;
		TextView pname;

		public ViewHolder(View v) {
			compare_select=(ImageView) v.findViewById(R.id.compare_select);
			pname=(TextView) v.findViewById(R.id.pname);
		}
	}

}
