/*
 * Adapter that serves week fragments to a pager in the order of the array it was given.
 */
package cc.diffusion.progression.android.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages through the given week fragments (previous, current and next week).
 */
public class WeekPagerAdapter extends FragmentPagerAdapter {

    private final WeekFragment[] fragments;

    public WeekPagerAdapter(FragmentManager fm, WeekFragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The array is kept as passed in, so position indexes it directly and the page count
        // follows its length; no fragment is created here.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
