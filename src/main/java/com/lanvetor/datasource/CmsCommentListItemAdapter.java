/*
 * Builds rows for a comment list. Each row shows the author, floor number, time, text and avatar
 * of one CmsCommentItem, plus the quoted parent comment when the item replies to another. Rows
 * take no clicks of their own; each row's reply button hands its item to the
 * OnReplyBtnClickListener passed in by the caller. Rows are recycled through a ViewHolder kept in
 * the view tag.
 */
package com.lanvetor.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvetor.R;
import com.lanvetor.dm.CmsCommentItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CmsCommentListItemAdapter extends BaseAdapter
{
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	Context     mContext;
	View        mListView;
	DisplayImageOptions imageOptions;
	ArrayList<CmsCommentItem> mComment;
	/**
	 * Must not be null, because the reply button calls it without a check.
	 */
	OnReplyBtnClickListener mReplyListener;
	
	int mPid           = 0;
		
	public CmsCommentListItemAdapter(Context context, View listview, ArrayList<CmsCommentItem> objects ,OnReplyBtnClickListener replylistener)
	{
		mContext      = context;
		mListView     = listview;
		mComment      = objects;
		mReplyListener= replylistener;
		
		// The avatar shows the face drawable while loading and when the load fails.
		imageOptions  = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.face)
   			    .showImageOnFail(R.drawable.face)
   			    .cacheOnDisk(true)
   			    .bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	@Override
	public int getCount() 
	{ 
	    return mComment.size(); 
	} 

	@Override 
	public Object getItem(int position) 
	{ 
	    return mComment.get(position); 
	} 

	@Override 
	public long getItemId(int position) 
	{ 
	     // The comment's own id serves as the row id.
	     return mComment.get(position).getId(); 
	} 
	
	@Override 
	public boolean isEnabled(int position) 
	{ 
	     // Every row is disabled, so the list neither highlights nor clicks rows; the reply button
	     // stays the only input.
	     return false; 
	} 
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 
	       View v;
	       ViewHolder viewHolder;
	       final CmsCommentItem item  = (CmsCommentItem) getItem(position);
	       
	       if(convertView == null) 
	       { 
	             v = LayoutInflater.from(mContext).inflate(R.layout.cms_comment_item, null);
	             viewHolder = new ViewHolder(v);
	             v.setTag(viewHolder);
	       } 
	       else
	       { 
	       	     v = convertView; 
	             viewHolder = (ViewHolder) v.getTag(); 
	       }
	       // 设置值
	       // Author
	       viewHolder.comment_author.setText(item.getAuthor());
	       // Appends 楼 to the floor number, so floor 5 shows as "5楼".
	       viewHolder.comment_floor.setText(item.getFloor()+"楼");
	       viewHolder.comment_time.setText(item.getCommenttime());
	       
	       // Content
	       viewHolder.comment_content.setText(item.getComment());
	       
	       // Parent Content
	       int parentid    = item.getParentid();
	       
	       // A positive parentid means getParent() is expected to return the replied-to comment.
	       // Visibility is set in both branches because a recycled row keeps the state of its last
	       // item.
	       if( parentid > 0 )
	       {
	    	   viewHolder.comment_content_parent.setVisibility(View.VISIBLE);
	    	   viewHolder.comment_content_parent.setText( item.getParent().getComment() );
	       }
	       else
	       {
	    	   // GONE, unlike INVISIBLE, also removes the quote's space from the layout.
	    	   viewHolder.comment_content_parent.setVisibility(View.GONE);
	       }
	       
	       // Images
	       imageLoader.displayImage(item.getAuthorAvatar(), viewHolder.comment_author_avatar, imageOptions);
	       
	       // Buttons
	       viewHolder.comment_reply.setOnClickListener(new View.OnClickListener(){
				// A new listener is attached on every getView, so a recycled row's button always
				// refers to the item it currently shows.
				@Override
				public void onClick(View v) {
					mReplyListener.onClick(item);
				}
	       });
		   return v; 
	}
	
	private class ViewHolder
	{
		ImageView comment_author_avatar;
		TextView comment_author;
		TextView comment_floor;
		TextView comment_time;
		TextView comment_content;
		
		TextView comment_content_parent;
		TextView comment_reply;
		
		public ViewHolder(View v)
		{
			this.comment_author_avatar = (ImageView) v.findViewById(R.id.comment_author_avatar);
			this.comment_author        = (TextView) v.findViewById(R.id.comment_author);
			this.comment_floor         = (TextView) v.findViewById(R.id.comment_floor);
			this.comment_time          = (TextView) v.findViewById(R.id.comment_time);
			this.comment_content       = (TextView) v.findViewById(R.id.comment_content);
			
			this.comment_content_parent        = (TextView) v.findViewById(R.id.comment_content_parent);
			this.comment_reply         = (TextView) v.findViewById(R.id.comment_reply);
		}
	}
	
	/**
	 * Callback for the reply button; it receives the comment being answered.
	 */
	public interface OnReplyBtnClickListener
	{
	       void onClick(CmsCommentItem item);
	} 

}
