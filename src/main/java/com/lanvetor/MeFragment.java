/*
 * Shows the user's own page, switching between a logged-in panel (avatar, name, credit, logout
 * row) and a logged-out panel with a login button. The login state is read once from UserBo into
 * isLogin and read again in onStart, so the panels are redrawn only when that state has changed,
 * for example on return from the login screen. Every click comes back to onClick, which opens the
 * collect, compare or comment screens, shows a notice for items that are not open yet, or confirms
 * a logout and then redraws.
 */
package com.lanvetor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.bo.UserBo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class MeFragment extends Fragment implements View.OnClickListener{

	private View mFragmentView;
	private viewHolder mViewHolder;
	private UserBo mUserBo;
	/**
	 * Cached result of mUserBo.isExists(); it picks the panel in _updateViews and decides whether
	 * collect and comment open their own screens or the login screen.
	 */
	private Boolean isLogin;
	ImageLoader imageLoader = ImageLoader.getInstance();  
	/**
	 * Built in onCreateView before the first _updateViews, which passes it to displayImage; it
	 * shows the same placeholder while loading and on failure, caches on disk and decodes as
	 * RGB_565.
	 */
	DisplayImageOptions imageOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.me_fragment,container, false);
		mUserBo = new UserBo(this.getActivity());
		isLogin = mUserBo.isExists();
	    
	    imageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.image_loadbg)
        .showImageOnFail(R.drawable.image_loadbg)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
	    
		// The holder must be built after the inflate above, since its fields call findViewById on
		// mFragmentView as the holder is constructed.
		_initViews();
		_updateViews();

		return mFragmentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Another screen may have logged the user in or out while this fragment was stopped; when
		// the stored state still matches the cached one, no redraw is done.
		if (mUserBo.isExists() != isLogin) {
			isLogin = mUserBo.isExists();
			_updateViews();
		}
	}

	private void _initViews() {
		mViewHolder = new viewHolder();
	}

	/**
	 * Called on create, on a state change seen in onStart and after a confirmed logout; each call
	 * sets the visibility of every panel for the current state, so it may be called again with
	 * either state.
	 */
	private void _updateViews() {
		if (isLogin) {
			HashMap<String, String> userinfo = mUserBo.getUserInfo();
			mViewHolder.unlogin_user_info.setVisibility(View.GONE);
			mViewHolder.login_user_info.setVisibility(View.VISIBLE);
			// avatar, username, credit_name and credit_value are keys of the map from getUserInfo;
			// a credit name of "Points" with a value of "20" would show as "Points:20".
			imageLoader.displayImage(userinfo.get("avatar"), mViewHolder.user_avatar,imageOptions);
			mViewHolder.user_name.setText(userinfo.get("username"));
			mViewHolder.user_credit.setText(userinfo.get("credit_name")+":"+userinfo.get("credit_value"));
			mViewHolder.logout_wrap.setVisibility(View.VISIBLE);
			mViewHolder.logout.setOnClickListener(this);
			mViewHolder.my_collect.setOnClickListener(this);
			mViewHolder.my_comment.setOnClickListener(this);
			mViewHolder.account_link.setOnClickListener(this);
		}
		else {
			mViewHolder.unlogin_user_info.setVisibility(View.VISIBLE);
			mViewHolder.login_user_info.setVisibility(View.GONE);
			mViewHolder.logout_wrap.setVisibility(View.GONE);
			// In the logged-out state the logout and account rows lose their listener, so a tap on
			// a hidden row does nothing.
			mViewHolder.logout.setOnClickListener(null);
			mViewHolder.my_collect.setOnClickListener(null);
			mViewHolder.my_comment.setOnClickListener(null);
			mViewHolder.account_link.setOnClickListener(null);
			mViewHolder.login_btn.setOnClickListener(this);
			// Replaces any avatar that the loader drew while logged in with the default face
			// image.
			mViewHolder.user_avatar.setImageResource(R.drawable.face);
		}
		mViewHolder.my_collect.setOnClickListener(this);
		mViewHolder.my_comment.setOnClickListener(this);
		mViewHolder.compare.setOnClickListener(this);
		mViewHolder.clear_cache.setOnClickListener(this);
		mViewHolder.feedback.setOnClickListener(this);
	}

	private class viewHolder {
		public View unlogin_user_info = mFragmentView.findViewById(R.id.unlogin_user_info);
		public View login_user_info = mFragmentView.findViewById(R.id.login_user_info);
		public View logout_wrap = mFragmentView.findViewById(R.id.logout_wrap);
		public ImageView user_avatar = (ImageView) mFragmentView.findViewById(R.id.user_avatar);
		public TextView login_btn = (TextView)mFragmentView.findViewById(R.id.login_btn);
		public TextView user_name = (TextView)mFragmentView.findViewById(R.id.user_name);
		public TextView user_credit = (TextView) mFragmentView.findViewById(R.id.user_credit);
		public View my_collect = mFragmentView.findViewById(R.id.my_collect);
		public View compare = mFragmentView.findViewById(R.id.compare);
		public View my_comment = mFragmentView.findViewById(R.id.my_comment);
		public View account_link = mFragmentView.findViewById(R.id.account_link);
		public TextView clear_cache = (TextView)mFragmentView.findViewById(R.id.clear_cache);
		public TextView feedback = (TextView)mFragmentView.findViewById(R.id.feedback);
		public TextView logout = (TextView)mFragmentView.findViewById(R.id.logout);
	}
	
	/**
	 * Logged-out users are sent to the login screen with 3, the same argument that every login
	 * entry in this fragment passes.
	 */
	private void toMyCollect() {
		if (isLogin) {
			MyCollectActivity.actionStart(this.getActivity());
		}
		else {
			LoginRegActivity.actionStart(this.getActivity(), 3);
		}
	}
	
	private void toCompare() {
		CompareListActivity.actionStart(this.getActivity());
	}
	
	private void toMyComment() {
		if (isLogin) {
			MyCommentActivity.actionStart(this.getActivity());
		}
		else {
			LoginRegActivity.actionStart(this.getActivity(), 3);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_btn:
				LoginRegActivity.actionStart(this.getActivity(), 3);
				break;
			case R.id.my_collect:
				toMyCollect();
				break;
			case R.id.compare:
				toCompare();
				break;
			case R.id.my_comment:
				toMyComment();
				break;
			case R.id.account_link:
			// These three ids fall through to one shared notice that the feature is not open yet.
			case R.id.clear_cache:
			case R.id.feedback:
				Toast.makeText(this.getActivity(), "此功能暂未开放", Toast.LENGTH_SHORT).show();
				break;
			case R.id.logout:
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
			    alertDialog.setMessage("确定要注销登录吗？");
			    // Only the confirm button logs out; isLogin is then read again from UserBo rather
			    // than set directly, and the panels are redrawn from it.
			    alertDialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mUserBo.logout();
								isLogin = mUserBo.isExists();
								_updateViews();
								Toast.makeText(MeFragment.this.getActivity(), "退出成功", Toast.LENGTH_SHORT).show();
							}
						});
				alertDialog.setNegativeButton("取消", null);
				alertDialog.show();
				break;
			default:
				break;
		}
	}

}
