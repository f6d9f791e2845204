package com.symetor.szeasybankone.fragment;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brivono.db.UnlockRecordItem;

import java.util.List;

/**
 * Pages over the given fragments; each PhoneItemFragment among them gets the mode and the callback.
 */
public class UnlockDataFragmentPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments;
    private final int mMode;
    private final Callback mCallback;

    public interface Callback {
        void onItemClick(UnlockRecordItem item);
        void getItems(int totalCounter, List<UnlockRecordItem> items);
        void onError(String msg);
    }

    public UnlockDataFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments, int mode, Callback callback) {
        super(fm);
        mFragments = fragments;
        mMode = mode;
        mCallback = callback;
        for (Fragment fragment : fragments) {
            setUp(fragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * After the activity is recreated the pager reuses the fragments that the FragmentManager
     * restored instead of the given ones, so those get the mode and callback here.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        setUp((Fragment) item);
        return item;
    }

    private void setUp(Fragment fragment) {
        if (fragment instanceof PhoneItemFragment) {
            ((PhoneItemFragment) fragment).setMode(mMode);
            ((PhoneItemFragment) fragment).setListener(mCallback);
        }
    }
}
