/*
 * Activity that pages through the invite tip fragments from InviteFriendsTipAdapter. It recolours
 * the pager background and status bar as the first two pages scroll, and keeps itself in mObj for
 * other code.
 */
package com.bralevia.slam.book.welcome;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.bralevia.common.viewpager.CustomViewPager;
import com.bralevia.slam.book.R;
import com.bralevia.slam.book.adapter.InviteFriendsTipAdapter;

/**
 * Pager over the invite tip pages. mObj holds the most recently created instance until it is
 * destroyed.
 */
public class SelectFriendsViewPager extends FragmentActivity implements ViewPager.OnPageChangeListener {
    public CustomViewPager viewPager;
    public static SelectFriendsViewPager mObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        viewPager = (CustomViewPager) findViewById(R.id.welcome_pager);
        InviteFriendsTipAdapter mAdapter = new InviteFriendsTipAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current one alive, so their fragments are not
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(2);
        mObj = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed pager is not kept in memory through mObj.
        if (mObj == this) {
            mObj = null;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the left edge, so during any drag between pages 0 and 1 the
        // welcome colours apply. Only when page 1 is fully showing does the status bar switch to
        // primaryDark, and the background keeps the welcome colour. Pages 2 and later change
        // nothing.
        if (position == 0) {
            viewPager.setBackgroundColor(getResources().getColor(R.color.welcome_page));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(getResources().getColor(R.color.welcome_page_dark));
        } else if (position == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(getResources().getColor(R.color.primaryDark));
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
