package com.bralevia.slam.book.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bralevia.slam.book.welcome.QuestionTipFragment;
import com.bralevia.slam.book.welcome.SelectQuestionsFragment;
import com.bralevia.slam.book.welcome.WelcomeUserFragment;

/**
 * The three pages of the welcome pager, in the order of ActivityWelcome's colours: welcome user,
 * question tip, choose questions.
 */
public class PageAdapter extends FragmentPagerAdapter {

	private static final int PAGE_COUNT = 3;

	public PageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new WelcomeUserFragment();
		case 1:
			return new QuestionTipFragment();
		default:
			return new SelectQuestionsFragment();
		}
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
