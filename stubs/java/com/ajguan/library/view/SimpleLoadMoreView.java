/*
 * Replacement for EasyRefreshLayout's SimpleLoadMoreView (the library is not served by any
 * registry; its home is JitPack): the footer that EasyRefreshLayout shows below its list while
 * more items load, or when there are none left.
 */
package com.ajguan.library.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class SimpleLoadMoreView extends TextView {

    public SimpleLoadMoreView(Context context) {
        super(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFF5F5F5);
        setTextColor(0xFF999999);
        loading();
    }

    public void loading() {
        setText("正在加载...");
    }

    public void loadNothing() {
        setText("没有更多数据了");
    }
}
