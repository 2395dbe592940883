/*
 * Shows a welcome layout, marks the first launch as seen and reports a custom "onCreate" event to
 * StatService, then after two seconds starts MainActivity with an empty bundle and finishes
 * itself, so going back does not return here.
 */
package com.lanvetor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.lanvetor.bo.AccessBo;
import com.tencent.stat.StatService;

public class WelcomeActivity extends Activity 
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.welcome_activity);
    	
    	mAccessBo = new AccessBo(WelcomeActivity.this);
		
		//首次使用
		if (mAccessBo.getIsFirstAccess()) 
		{
			mAccessBo.setHasFirstAccessed();
		}
		
		StatService.trackCustomEvent(this, "onCreate", "");
    	
    	handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 设置活动参数
				Bundle bundle = new Bundle();
				// 启动主活动
				MainActivity.actionStart(WelcomeActivity.this, bundle);
				// 关闭当前活动
				WelcomeActivity.this.finish();
			}
		}, 2000);
    	
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Leaving the screen before the delay ends must not open the main screen afterwards.
    	handler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Built on the main thread with the activity, so the delayed runnable runs there and onDestroy
     * can clear it.
     */
    private Handler handler = new Handler();
    private AccessBo mAccessBo;
}
