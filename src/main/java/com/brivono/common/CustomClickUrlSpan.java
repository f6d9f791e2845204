package com.brivono.common;

import android.text.style.URLSpan;
import android.view.View;

/**
 * A URL span whose click goes to the listener instead of opening the URL; getURL() still gives
 * the URL.
 */
public class CustomClickUrlSpan extends URLSpan {

    public interface OnLinkClickListener {
        void onLinkClick(View view);
    }

    private final OnLinkClickListener mListener;

    public CustomClickUrlSpan(String url, OnLinkClickListener listener) {
        super(url);
        this.mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (mListener != null) {
            mListener.onLinkClick(widget);
        }
    }
}
