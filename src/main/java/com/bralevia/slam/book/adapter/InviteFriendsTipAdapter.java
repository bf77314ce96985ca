/*
 * Supplies a fixed two-page fragment pager, building a new fragment for each position asked for
 * and passing the FragmentManager to FragmentPagerAdapter, which keeps and reattaches the pages it
 * has made.
 */
package com.bralevia.slam.book.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bralevia.slam.book.welcome.InviteFragmentWrapper;
import com.bralevia.slam.book.welcome.InviteFriendsTipFragment;

/**
 * The two pages of SelectFriendsViewPager: the invite tip, then the invite hub.
 */
public class InviteFriendsTipAdapter extends FragmentPagerAdapter {

	private static final int PAGE_COUNT = 2;

	public InviteFriendsTipAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new InviteFriendsTipFragment();
		// Covers position 1, the only other position a count of two allows.
		default:
			return new InviteFragmentWrapper();
		}
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
