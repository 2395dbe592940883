/*
 * Shows one image item in a zoomable view, plus an optional line naming where it came from. The
 * item travels in the fragment's arguments under "imgitem". onCreate reads it and builds the
 * loader options, then onCreateView shows a placeholder and starts an asynchronous load. When the
 * load completes, the bitmap goes through a Handler message with what == 1, and the handler puts
 * it into the view.
 */
package com.lanvetor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvetor.dm.ImgItem;
import com.lanvetor.view.ZoomImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImgReadFragment extends Fragment {

	/**
	 * Set in onCreate from the arguments bundle, so onCreateView can rely on it being present.
	 */
	protected ImgItem mImgItem;

	protected View mFragmentView;

	public ZoomImageView imgread_img;
	public TextView imgread_origininfo;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions imageOptions;

	public ImgReadFragment() {
	}

	/**
	 * The item is stored in the arguments rather than in a field because the framework recreates
	 * fragments through the no-argument constructor and restores only the arguments.
	 */
	public ImgReadFragment(ImgItem item) {
		Bundle data = new Bundle();
		data.putSerializable("imgitem", item);
		setArguments(data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImgItem = (ImgItem) getArguments().getSerializable("imgitem");

		// The placeholder is used while loading and on failure, and images are cached on disk.
		// RGB_565 stores 2 bytes per pixel instead of 4, so a 1000x1000 image takes about 2 MB
		// rather than 4 MB.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loadbg)
				.showImageOnFail(R.drawable.image_loadbg).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.imgread_fragment, container,
				false);

		imgread_img = (ZoomImageView) mFragmentView.findViewById(R.id.imgread_img);

		// loadImage is not given the view, so the view is filled by hand here until the callback
		// delivers the real bitmap.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.image_loadbg); //设置默认图片
		imgread_img.setImageBitmap(bitmap);

		imageLoader.loadImage(mImgItem.getImgurl(), imageOptions,
				new SimpleImageLoadingListener() 
				{
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
						super.onLoadingComplete(imageUri, view, bitmap);

						// Only a completed load posts a message; on failure nothing is posted and
						// the placeholder stays.
						Message msg = handler.obtainMessage();
						msg.what = 1;
						msg.obj = bitmap;
						handler.sendMessage(msg);
					}
			});
		// Expects "site|user". The bar is escaped because split takes a regex, and a missing or
		// empty user part shows as empty.
		if(mImgItem.getImgorigininfo().length()>0){ //原始网址
			imgread_origininfo = (TextView)mFragmentView.findViewById(R.id.imgread_origininfo);
			String[] origininfo_arr = mImgItem.getImgorigininfo().split("\\|", -1); //网址|用户
			imgread_origininfo.setText("图片来自："+origininfo_arr[0]+"网友 "+(origininfo_arr.length > 1 ? origininfo_arr[1] : ""));
			imgread_origininfo.setVisibility(View.VISIBLE);
		}

		return mFragmentView;
	}

	/**
	 * Ignores any message whose what is not 1; msg.obj must then be a Bitmap.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bitmap bitmap = (Bitmap) msg.obj;
				imgread_img.setImageBitmap(bitmap);
			}
		}
	};
	
}
