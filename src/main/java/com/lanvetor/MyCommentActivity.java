/*
 * Shows two swipeable comment lists, received first and sent second, under a sliding tab strip,
 * and closes on the back label. actionStart opens the screen. onCreate requires a logged-in user,
 * builds the tab titles, then sets up the views, the pager and the tabs in that order.
 */
package com.lanvetor;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.lanvetor.application.BiaoApplication;
import com.lanvetor.bo.UserBo;
import com.lanvetor.datasource.MyCommentPagerAdapter;

import java.util.ArrayList;

public class MyCommentActivity extends FragmentActivity implements View.OnClickListener{
    private FragmentManager mFragmentManager;
    private UserBo mUserBo;
    private ArrayList<String> mTab;
    private ViewHolder mViewHolder;
    /**
     * Read from the user object in onCreate; when it is false the activity finishes.
     */
    private boolean isLogin = false;

    private class ViewHolder {
        public ViewPager viewPager;
        public TextView backView;

        /**
         * Looks the views up in the activity's content view, so the holder can only be built after
         * setContentView.
         */
        public ViewHolder() {
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            backView = (TextView) findViewById(R.id.back_view);
        }
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, MyCommentActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycomment_activity);

        BiaoApplication applicationContext = (BiaoApplication) getApplication();
        mUserBo = applicationContext.mUserBo;
        isLogin = mUserBo.isExists();
        // finish() only marks the activity to close, so onCreate goes on and still builds the
        // pager and tabs.
        if (!isLogin) {
            finish();
        }

        mFragmentManager = getSupportFragmentManager();
        // The order of these titles is the order of the pager pages; the list is handed to the
        // pager adapter.
        mTab = new ArrayList<>();
        mTab.add("收到的评论");
        mTab.add("发出的评论");

        initViews();
        initViewPager();
        initTabs();
    }

    private void initViews() {
        // Hides the platform action bar because the layout supplies its own back view;
        // getActionBar must return a bar here.
        ActionBar ab = getActionBar();
        ab.hide();

        mViewHolder = new ViewHolder();
        mViewHolder.backView.setOnClickListener(this);
    }

    private void initViewPager() {
        MyCommentPagerAdapter adapter = new MyCommentPagerAdapter(mFragmentManager, mTab);
        mViewHolder.viewPager.setAdapter(adapter);
    }

    private void initTabs() {
        // Sizes below are given in dp or sp and converted to whole pixels for this screen, e.g. 3
        // dp at density 3 gives 9 px, and 0 dp gives no underline at any density.
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.viewpager_tabs);

        tabs.setDividerColorResource(R.color.transparent);

        tabs.setIndicatorColorResource(R.color.textLinkColor);
        tabs.setUnderlineColorResource(R.color.grayBorder);

        tabs.setCurrentTextColorResource(R.color.textLinkColor);
        tabs.setTabBackground(R.color.transparent);

        // get display metrics
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // set indicator height
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                dm));

        // set underline height
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                dm));

        // set tab padding
        tabs.setTabPaddingLeftRight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                dm));

        // set tab margin
        tabs.setTabMarginLeftRight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                dm));

        // set text size
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));

        // Binding comes last, after the pager already has its adapter, because the strip builds
        // one tab for each page of that adapter.
        tabs.setViewPager(mViewHolder.viewPager);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_view:
                finish();
                break;
        }
    }
}
