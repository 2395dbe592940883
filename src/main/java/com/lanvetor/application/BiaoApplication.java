/*
 * Configures app-wide services at start-up: the shared image loader gets a 300 MB, 1000-file disk
 * cache, or an unbounded one if that cache cannot be opened, plus a 2 MB memory cache. It then
 * reads the installed version code, sends an asynchronous request for the latest server version,
 * opens the LitePal database and creates the user store. The server reply fills serverVersion and
 * mAppVersionItem only later, in the callback, so code reading them right after onCreate sees the
 * defaults. showToast reuses one Toast, so a new message replaces the text on screen instead of
 * queueing behind it.
 */
package com.lanvetor.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.lanvetor.bo.UserBo;
import com.lanvetor.dm.AppVersionItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePalApplication;
import org.litepal.tablemanager.Connector;

public class BiaoApplication extends LitePalApplication 
{
	/**
	 * Created by initUser at the end of onCreate, and replaced by a new instance on each later
	 * initUser call.
	 */
	public UserBo mUserBo;
	
	public static boolean isDebugMode          = false;
	public static String  downloadDir          = "biao12/download"; // for save download 
	/**
	 * Relative path that StorageUtils.getOwnCacheDirectory resolves in onCreate to the image
	 * loader's disk cache folder; the local File named cacheDir there shadows this field, hence
	 * this.cacheDir.
	 */
	public static String  cacheDir             = "biao12/cache";    // for save ImageLoader cache 
	
	public AppVersionItem mAppVersionItem;
	
	//App version
	public int localVersion  = 1;
	/**
	 * Stays 1 until a successful getVersionCode reply overwrites it; localVersion is read from the
	 * package, so the two can be compared once the reply has arrived.
	 */
	public int serverVersion = 1;
	
	/**
	 * Created on the first showToast call and reused for every call after it.
	 */
	private Toast mToast;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		//init ImageLoader
		File cacheDir    = StorageUtils.getOwnCacheDirectory(getApplicationContext(), this.cacheDir);
		// A given disk cache takes no size or file count from the builder, so the limits go to the
		// cache itself: 300 Mb and 1000 files.
		DiskCache diskCache;
		try 
		{
			// The limit 300 * 1024 * 1024 is 314,572,800 bytes, which still fits in an int; if
			// LruDiscCache throws IOException for the folder, the fallback below keeps disk
			// caching but with no size or count limit.
			diskCache = new LruDiscCache(cacheDir, null, DefaultConfigurationFactory.createFileNameGenerator(), 300 * 1024 * 1024, 1000);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			diskCache = new UnlimitedDiscCache(cacheDir);
		}
		// As with the disk cache, the bound comes from the cache object itself: LruMemoryCache is
		// built with 2 * 1024 * 1024 = 2,097,152 bytes.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
		
			.diskCache( diskCache ) // 默认缓存使用
	    
	        .memoryCache( new LruMemoryCache( 2 * 1024 * 1024 ) )
	        .memoryCacheSize( 2 * 1024 * 1024 ) 

	        .build();

        // Must run before any adapter calls displayImage, since ImageLoader throws if it is used
        // before init.
        ImageLoader.getInstance().init(configuration);
        
        //Get App version
        try 
        {
            PackageInfo packageInfo;
        	packageInfo   = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        	// If the package lookup fails, localVersion keeps its default of 1.
        	this.localVersion = packageInfo.versionCode;
		} 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
        
        // Created before the request is sent because the success callback writes into this object.
        mAppVersionItem = new AppVersionItem();
        // Returns at once; the reply is handled later in the callback.
        getVersionCode(); //Get Version Code form server side
        
        //init Database
        Connector.getDatabase();
        
        //init UserBo
        this.initUser();
	}//oF onCreate
	
	/**
	 * Sends the signed request c=version&a=latest with os=1, a timestamp t and a sign built from t
	 * and "version.latest". A zero error_code copies the reply's data fields into serverVersion
	 * and mAppVersionItem, and a nonzero code shows error_msg as a toast.
	 */
	public void getVersionCode()
	{
		String controller = "version";
		String action = "latest";
		
		int os = 1;//Android
		long t = BuildToken.buildTimestamp(); 
		// The same t is sent in the params, so the sign and the timestamp sent with it match.
		String sign = BuildToken.buildSign(t,controller+"."+action);
		
		RequestParams params  = new RequestParams();
		params.put("os",os);
		params.put("t",t);
		params.put("sign",sign);

		AsyncHttp.get("c="+controller+"&a="+action, params, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
			{
				// Decodes the body with the platform default charset.
				String result = new String(responseBody);
				JSONObject jsonObject;
				try 
				{
					jsonObject = new JSONObject(result);
					
					// A missing or non-integer error_code throws JSONException; it is caught
					// below, and nothing is updated.
					int error_code = jsonObject.getInt("error_code");
					
					if(error_code != 0) 
					{
				    	 String error_msg = jsonObject.getString("error_msg");
						 Toast.makeText(BiaoApplication.this, error_msg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						JSONObject data   = jsonObject.getJSONObject("data");
						// If any later field is missing, getString throws partway through, so the
						// setters already called keep their new values.
						serverVersion     = data.getInt("version_code");
						
						mAppVersionItem.setVersionCode( serverVersion );
						mAppVersionItem.setVersionName( data.getString("version_name") );
						mAppVersionItem.setVersionTitle( data.getString("version_title") );
						mAppVersionItem.setDownUrl( data.getString("version_downurl") );
						mAppVersionItem.setVersionInfo( data.getString("version_info") );
					}
					
				}
				catch (JSONException e) 
				{
				       e.printStackTrace();
				}
			}
			// Network or HTTP failures are ignored, leaving the default version values.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) 
			{
			}
		});
	}
	
	/**
	 * Updating the one existing Toast makes rapid calls show only the latest text.
	 */
	public void showToast(String text, int duration) 
	{
	    if (mToast == null) 
	    {
	        mToast = Toast.makeText(this, text, duration);
	    } 
	    else 
	    {
	        mToast.setText(text);
	        mToast.setDuration(duration);
	    }
	    mToast.show();
	}
	
	public void initUser()
	{
		this.mUserBo = new UserBo(this);
	}
	
}// oF Application
