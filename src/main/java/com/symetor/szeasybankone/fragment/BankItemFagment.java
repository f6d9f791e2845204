/*
 * Reuses PhoneItemFragment's list, refresh and paging unchanged, and only overrides getType so
 * each request sends type 2 instead of 1.
 */
package com.symetor.szeasybankone.fragment;

import android.app.Activity;

public class BankItemFagment extends PhoneItemFragment {
    public static final String TAG = "BankItemFagment";
    public BankItemFagment() {
        super();
    }
    public BankItemFagment(Activity activity) {
        super(activity);
    }

    public BankItemFagment(Activity activity, int mode, UnlockDataFragmentPagerAdapter.Callback callback) {
        super(activity, mode, callback);
    }
    @Override
    protected int getType() {
        return 2;
    }
}
