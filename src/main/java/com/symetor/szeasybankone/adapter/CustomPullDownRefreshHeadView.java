/*
 * The constructor only reads the application context into a local variable, and nothing is stored.
 */
package com.symetor.szeasybankone.adapter;

import android.content.Context;

public class CustomPullDownRefreshHeadView {
    public CustomPullDownRefreshHeadView(Context context){
        Context mContext = context.getApplicationContext();
    }
}
