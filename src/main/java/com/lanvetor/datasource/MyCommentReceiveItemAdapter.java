/*
 * Lists comments as CmsCommentItem rows with author, time, content, source article and an avatar
 * loaded through the shared ImageLoader. When a comment has a parent, the parent's text is shown
 * under a "my comment" label; otherwise that line is hidden. Each row's reply button passes the
 * row's own item to the OnReplyBtnClickListener given to the constructor, so the caller decides
 * what a reply does.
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

public class MyCommentReceiveItemAdapter extends BaseAdapter{
	
	Context mContext;
	
	View mListView;
	
	ArrayList<CmsCommentItem> mComment;
	
	ImageLoader imageLoader ;
	
	DisplayImageOptions imageOptions;
	
	OnReplyBtnClickListener mReplyListener;
	
	public MyCommentReceiveItemAdapter(Context context,View listview,ArrayList<CmsCommentItem> objects,OnReplyBtnClickListener listener) {
		imageLoader = ImageLoader.getInstance();
		this.mContext = context;
		this.mListView=listview;
		this.mComment = objects;
		this.mReplyListener = listener;
		// The avatar option uses the face drawable both while loading and on failure.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.face)
		.showImageOnFail(R.drawable.face)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return mComment.size();
	}

	@Override
	public Object getItem(int position) {
		return mComment.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the comment's cid, so ids follow items rather than positions.
		return mComment.get(position).getCid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;
		ViewHolder viewHolder;
		// The item is final so that the anonymous click listener below can capture it.
		final CmsCommentItem item = (CmsCommentItem) getItem(position);
		if(convertView == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.mycomment_receive_item,parent,false);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		}else{
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}
		
		viewHolder.comment_author.setText(item.getAuthor());
		viewHolder.comment_time.setText(item.getCommenttime());
		viewHolder.comment_content.setText(item.getComment());
		// The article subject is wrapped as "from article《subject》".
		viewHolder.comment_subject.setText("来自文章《"+item.getSubject()+"》");
		
		// A parentid above 0 marks a reply. getParent() is called without a null check, so such an
		// item must carry its parent.
		if(item.getParentid() > 0){
			String s = "我的评论："+item.getParent().getComment();
			viewHolder.comment_content_parent.setText(s);
			viewHolder.comment_content_parent.setVisibility(View.VISIBLE);
		}else{
			viewHolder.comment_content_parent.setVisibility(View.GONE);
		}
		
		imageLoader.displayImage(item.getAuthorAvatar(), viewHolder.comment_author_avatar, imageOptions);
		
		// A new listener is set on every bind and replaces the previous one, so a recycled row's
		// button always reports its current item.
		viewHolder.comment_reply.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The listener is called with no null check, so the constructor must receive a
				// non-null listener for taps to work.
				mReplyListener.onClick(item);
			}
			
		});
		return v;
	}
	
	private class ViewHolder{
		ImageView comment_author_avatar;
		TextView comment_author;
		TextView comment_time;
		TextView comment_content;
		TextView comment_content_parent;
		TextView comment_reply;
		TextView comment_subject;
		public ViewHolder(View v){
			comment_author_avatar = (ImageView) v.findViewById(R.id.comment_author_avatar);
			comment_author = (TextView) v.findViewById(R.id.comment_author);
			comment_time = (TextView) v.findViewById(R.id.comment_time);
			comment_content = (TextView) v.findViewById(R.id.comment_content);
			comment_content_parent = (TextView) v.findViewById(R.id.comment_content_parent);
			comment_reply = (TextView) v.findViewById(R.id.comment_reply);
			comment_subject = (TextView) v.findViewById(R.id.comment_subject);
		}
	}
	
	/**
	 * Callback the hosting screen implements to receive the comment whose reply button was tapped.
	 */
	public interface OnReplyBtnClickListener{
		public void onClick(CmsCommentItem item);
	}

}
