package com.symetor.szeasybankone.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * A ViewPager page that loads its data lazily: lazyLoad() runs whenever the page becomes the
 * visible one, and again when its screen comes back to the front.
 */
public abstract class BaseFragment extends Fragment {
    protected Activity mActivity;
    /**
     * Whether this page is the pager's current one, as the pager last told it.
     */
    protected boolean isVisible;

    public BaseFragment() {
        super();
    }

    public BaseFragment(Activity activity) {
        super();
        mActivity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            lazyLoad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isVisible) {
            lazyLoad();
        }
    }

    protected abstract void lazyLoad();
}
