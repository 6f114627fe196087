/*
 * Supplies the picker's tab pages from FragmentMusicListing instances added through addFragment.
 * It records the tag each page fragment receives when the pager instantiates it, so refresh and
 * scrollTo can find the live fragment through the FragmentManager. Page titles come from
 * ActivityMusicPicker.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private List<FragmentMusicListing> fragments = new ArrayList<>();
    private List<String> fragmentTagList = new ArrayList<>();
    private FragmentManager fm;
    private Activity activity;

    /**
     * The activity must be an ActivityMusicPicker. One empty tag is stored per category so that
     * instantiateItem can set any position; the page count comes from the fragments added, not
     * from this list.
     */
    ViewPagerAdapter(Activity activity, FragmentManager fm) {
        super(fm);
        this.fm = fm;
        this.activity = activity;
        for (int i=0; i<((ActivityMusicPicker)activity).getCategoryCount(); i++) {
            fragmentTagList.add("");
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The tag is recorded because the FragmentManager may hand back a fragment it already
        // holds instead of the one in the list.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentTagList.set(position, fragment.getTag());
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ((ActivityMusicPicker)activity).getCategoryLabelWithCount(position);
    }

    void addFragment(FragmentMusicListing fragment) {
        fragments.add(fragment);
    }

    void refresh() {
        for (int i = 0; i < getCount(); i++) {
            refresh(i);
        }
    }


    /**
     * The lookup gives null for a page that has not been instantiated yet, and then nothing is
     * refreshed.
     */
    void refresh(int musicCategoryId) {
        FragmentMusicListing fragment = (FragmentMusicListing) getFragment(musicCategoryId);
        if (fragment != null) {
            fragment.getMusicListAdapter().notifyDataSetChanged();
        }
    }

    void refresh(int musicCategoryId, int id) {
        FragmentMusicListing fragment = (FragmentMusicListing) getFragment(musicCategoryId);
        if (fragment != null) {
            // The new row is announced at adapter position id.
            fragment.getMusicListAdapter().notifyItemInserted(id);
        }
    }

    private Fragment getFragment(int musicCategoryId) {
        return fm.findFragmentByTag(fragmentTagList.get(musicCategoryId));
    }

    /**
     * Requires the page to have been instantiated already, since the fragment is used without a
     * null check.
     */
    public void scrollTo(int musicCategoryId, int position) {
        FragmentMusicListing fragmentMusicListing = (FragmentMusicListing) fm.findFragmentByTag(fragmentTagList.get(musicCategoryId));
        fragmentMusicListing.scrollTo(position);
    }
}
