/*
 * Supplies one WizardFragment per WizardResource to a pager, creating each page on first request
 * and caching it by position. The page count is the array length, and a null array is rejected
 * when the adapter is built.
 */
package com.zalvono.sylib.ui3.wizard;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class WizardFragmentAdapter extends FragmentPagerAdapter {

    WizardResource[] mResList;

    /**
     * Sized to the number of pages; filled lazily in getItem so each position is built at most
     * once by this adapter.
     */
    private SparseArray<Fragment> mFragments;

    public WizardFragmentAdapter(WizardResource[] resList, FragmentManager fm) {
        super(fm);

        mResList = resList;
        if (mResList == null) {
            throw new IllegalArgumentException("resIdList is null");
        }

        mFragments = new SparseArray<Fragment>(mResList.length);
    }

    @Override
    public Fragment getItem(int position) {
        if(mResList == null) {
            return null;
        }

        // Out-of-range positions return null rather than throwing.
        if(position < 0 || position >= mResList.length) {
            return null;
        }
        Fragment fragment= mFragments.get(position);
        if (fragment == null) {
            fragment = WizardFragment.newInstance(mResList[position]);
            mFragments.put(position, fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return mResList == null ? 0 : mResList.length;
    }
}
