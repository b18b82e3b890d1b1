/*
 * Backs a swipeable tutorial with one page per image in the drawable array. Every page but the
 * final one is a TutorialFragment given its index through the "id" argument, and the final page is
 * a TutorialLastFragment with no arguments.
 */
package com.lanrinix.mail.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanrinix.mail.R;
import com.lanrinix.mail.tutorial.TutorialFragment;
import com.lanrinix.mail.tutorial.TutorialLastFragment;

public class TutorialAdapter extends FragmentPagerAdapter {
	/* Tutorial page images; the count defines the number of pages */
	private int GalImages[] = new int[] { R.drawable.tutorial_1,
			R.drawable.tutorial_2, R.drawable.tutorial_3, R.drawable.tutorial_4,
			R.drawable.tutorial_5 };

	Context context;

	public TutorialAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {

		return GalImages.length;

	}

	@Override
	public Fragment getItem(int position) {

		TutorialFragment frag = null;
		TutorialLastFragment lastFrag = null;

		// With five images, positions 0 to 3 get a TutorialFragment and position 4 gets the
		// closing page.
		if (position != GalImages.length - 1) {
			frag = new TutorialFragment();

			/* To pass the page position */
			Bundle bundle = new Bundle();
			// The index travels in the arguments bundle, which Android keeps when it recreates the
			// fragment.
			bundle.putInt("id", position);
			frag.setArguments(bundle);

			return frag;
		} else {
			lastFrag = new TutorialLastFragment();
			return lastFrag;
		}
	}

}
