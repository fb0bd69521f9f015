/*
 * Pages through slideshow images, creating one fragment per page. Each fragment gets a Bundle with
 * the image URL, its description and its position.
 */
package com.ixsatra.allafrica.android.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixsatra.allafrica.android.fragments.SlideShowPagerItemFragment;

import java.util.ArrayList;

public class SlideShowPagerAdapter extends FragmentStatePagerAdapter {
	
	private ArrayList<String> images;
	private ArrayList<String> desc;
	
	public SlideShowPagerAdapter(FragmentManager fm,ArrayList<String> images,ArrayList<String> desc) {
		super(fm);
		this.images = images;
		this.desc = desc;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle b = new Bundle();
		b.putString("url", images.get(position));
		// desc is indexed by the same position, so it must have at least as many entries as
		// images, or this throws.
		b.putString("desc", desc.get(position));
		b.putInt("position", position);
		return SlideShowPagerItemFragment.init(b);
	}

	@Override
	public int getCount() {
		// The page count follows images alone.
		return this.images.size();
	}

}
