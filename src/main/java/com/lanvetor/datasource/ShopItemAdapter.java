/*
 * Binds shop records to list rows showing name, address, type and repair badges, and phone and map
 * actions. getView fills a recycled or newly inflated row through its ViewHolder and decides
 * whether each action is live. A live action gets a "tel_N" or "map_N" tag and this adapter as its
 * click listener. onClick turns that tag back into a position and passes the record to the
 * listener given at construction, while whole rows stay unclickable.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvetor.R;
import com.lanvetor.dm.ShopItem;

import java.util.List;

public class ShopItemAdapter extends BaseAdapter implements View.OnClickListener {
	Context mContext;
	List<ShopItem> mData;
	OnShopItemButtonClickListener mButtonListener;
	
	/**
	 * Action icons for the disabled and enabled states, resolved once in the constructor and
	 * reused for every row.
	 */
	Drawable mGrayPhoneIcon;
	Drawable mGrayMapIcon;
	Drawable mPhoneIcon;
	Drawable mMapIcon;
	
	public ShopItemAdapter(Context context, List<ShopItem> objects, 
			OnShopItemButtonClickListener listener) {
		mContext = context;
		mData = objects;
		mButtonListener = listener;
		
		mGrayPhoneIcon = mContext.getResources().getDrawable(R.drawable.shop_phone_gray);
		mGrayMapIcon = mContext.getResources().getDrawable(R.drawable.shop_map_gray);
		mPhoneIcon = mContext.getResources().getDrawable(R.drawable.shop_phone);
		mMapIcon = mContext.getResources().getDrawable(R.drawable.shop_map);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mData.get(position).getSid();
	}
	
	/**
	 * Returning false for every position disables row clicks and selection, so taps reach only the
	 * phone and map views.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShopItem data = (ShopItem) getItem(position);
		ViewHolder viewHolder;

		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.shop_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.title.setText(data.getSname());
		viewHolder.address.setText(data.getSaddress());
		
		int type = data.getStype();
		// Values 1 to 4 pick the matching badge and any other value hides it; each case sets
		// VISIBLE again because a recycled row may have been hidden earlier.
		switch(type) {
		case 1:
			viewHolder.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.shop_type_1));
			viewHolder.type.setVisibility(View.VISIBLE);
			break;
		case 2:
			viewHolder.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.shop_type_2));
			viewHolder.type.setVisibility(View.VISIBLE);
			break;
		case 3:
			viewHolder.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.shop_type_3));
			viewHolder.type.setVisibility(View.VISIBLE);
			break;
		case 4:
			viewHolder.type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.shop_type_4));
			viewHolder.type.setVisibility(View.VISIBLE);
			break;
		default:
			viewHolder.type.setVisibility(View.GONE);
			break;
		}
		
		int isrepair = data.getIsrepair();
		if(isrepair > 0) {
			viewHolder.isrepair.setVisibility(View.VISIBLE);
		} else {
			viewHolder.isrepair.setVisibility(View.GONE);
		}
		
		String tel = "";
		// With both numbers empty the phone action is disabled and its listener removed, so a
		// recycled row cannot call out for a previous shop. Otherwise the label joins both
		// numbers, e.g. "123" and "456" give "tel:123 ; 456", or shows whichever one is non-empty.
		if("".equals(data.getStel()) && "".equals(data.getSmobile())) {
			tel = "暂无电话";
			viewHolder.tel.setOnClickListener(null);
			viewHolder.tel.setTextColor(mContext.getResources().getColor(R.color.grayBorder));
			viewHolder.tel.setCompoundDrawablesWithIntrinsicBounds(mGrayPhoneIcon, null, null, null);
		} else {
			if(!"".equals(data.getStel()) && !"".equals(data.getSmobile())) {
				tel = data.getStel() + " ; " + data.getSmobile();
			} else if(!"".equals(data.getStel())) {
				tel = data.getStel();
			} else if(!"".equals(data.getSmobile())) {
				tel = data.getSmobile();
			}
			// The position tag is rewritten on every bind, so onClick resolves the shop now shown
			// rather than one this view held before recycling.
			viewHolder.tel.setTag("tel_" + position);
			viewHolder.tel.setOnClickListener(this);
			viewHolder.tel.setTextColor(mContext.getResources().getColor(R.color.textLinkColor));
			viewHolder.tel.setCompoundDrawablesWithIntrinsicBounds(mPhoneIcon, null, null, null);
		}
		viewHolder.tel_text.setText("tel:" + tel);
		
		// The map action is live only when both coordinates are non-zero; a zero on either axis
		// disables it.
		if(data.getX() != 0 && data.getY() != 0) {
			viewHolder.map.setTextColor(mContext.getResources().getColor(R.color.textLinkColor));
			viewHolder.map.setCompoundDrawablesWithIntrinsicBounds(mMapIcon, null, null, null);
			viewHolder.map.setTag("map_" + position);
			viewHolder.map.setOnClickListener(this);
		} else {
			viewHolder.map.setTextColor(mContext.getResources().getColor(R.color.grayBorder));
			viewHolder.map.setCompoundDrawablesWithIntrinsicBounds(mGrayMapIcon, null, null, null);
			viewHolder.map.setOnClickListener(null);
		}
		
		return convertView;
	}
	
	public interface OnShopItemButtonClickListener {
		public void startMap(ShopItem data);
		public void startPhone(ShopItem data);
	}
	
	@Override
	public void onClick(View v) {
		// Tags look like "map_3", giving prefix "map" and position 3. Prefixes other than map and
		// tel match no case, and the click is ignored.
		String[] tagsplit = ((String) v.getTag()).split("_");
		String pre = tagsplit[0];
		int position = Integer.parseInt(tagsplit[1]);
		
		switch(pre) {
		case "map":
			mButtonListener.startMap((ShopItem) this.getItem(position));
			break;
		case "tel":
			mButtonListener.startPhone((ShopItem) this.getItem(position));
			break;
		}
	}

	private class ViewHolder {
		TextView title;
		ImageView type;
		ImageView isrepair;
		TextView address;
		TextView tel_text;
		TextView tel;
		TextView map;
		
		public ViewHolder(View v) {
			title = (TextView) v.findViewById(R.id.shop_item_title);
			type = (ImageView) v.findViewById(R.id.shop_item_type);
			isrepair = (ImageView) v.findViewById(R.id.shop_item_isrepair);
			address = (TextView) v.findViewById(R.id.shop_item_address);
			tel_text = (TextView) v.findViewById(R.id.shop_item_tel_text);
			tel = (TextView) v.findViewById(R.id.shop_item_tel);
			map = (TextView) v.findViewById(R.id.shop_item_map);
		}
	}
}
