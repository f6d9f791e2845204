/*
 * Replacement for com.ajguan.library.EasyRefreshLayout (not served by any registry; its home is
 * JitPack), written from the app's calls. It wraps one scrolling child (the RecyclerView of the
 * record lists):
 * - refresh: autoRefresh, or pulling the list down from its top past the head view's height,
 *   shows the head view and calls EasyEvent.onRefreshing; refreshComplete hides it again;
 * - load more: scrolling the RecyclerView down to its end shows the load-more view and calls
 *   EasyEvent.onLoadMore; loadMoreComplete hides it, loadNothing says there is nothing more and
 *   closeLoadView hides it.
 * At most one refresh or load runs at a time: the other requests are ignored meanwhile.
 */
package com.ajguan.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ajguan.library.view.SimpleLoadMoreView;

public class EasyRefreshLayout extends FrameLayout {

    public interface EasyEvent {
        void onLoadMore();

        void onRefreshing();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mHeadHeight;
    private final int mTouchSlop;
    private EasyEvent mEvent;
    private View mContent;
    private View mHeadView;
    private View mLoadMoreView;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mPulling;
    private float mDownY;

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeadHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = getChildAt(0);
        if (mContent instanceof RecyclerView) {
            ((RecyclerView) mContent).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // A drag that ends at the bottom, also of a list too short to scroll.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                        startLoadMore();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Scrolled (or laid out, dy 0) away from the top and down to the end.
                    if (recyclerView.canScrollVertically(-1) && !recyclerView.canScrollVertically(1)) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    public void addEasyEvent(EasyEvent event) {
        mEvent = event;
    }

    public View getDefaultRefreshView() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF999999);
        return view;
    }

    public void setRefreshHeadView(View view) {
        if (mHeadView != null) {
            removeView(mHeadView);
        }
        mHeadView = view;
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, mHeadHeight, Gravity.TOP));
    }

    public void setLoadMoreView(View view) {
        if (mLoadMoreView != null) {
            removeView(mLoadMoreView);
        }
        mLoadMoreView = view;
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Starts a refresh after delay milliseconds, as if the list had been pulled down.
     */
    public void autoRefresh(long delay) {
        if (mRefreshing || mLoading) {
            return;
        }
        mRefreshing = true;
        showHead("正在刷新...", mHeadHeight);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mEvent != null) {
                    mEvent.onRefreshing();
                }
            }
        }, delay);
    }

    public void refreshComplete() {
        mRefreshing = false;
        showHead(null, 0);
    }

    public void loadMoreComplete() {
        closeLoadView();
    }

    public void loadNothing() {
        if (mLoadMoreView instanceof SimpleLoadMoreView) {
            ((SimpleLoadMoreView) mLoadMoreView).loadNothing();
        }
    }

    public void closeLoadView() {
        mLoading = false;
        if (mLoadMoreView != null) {
            mLoadMoreView.setVisibility(GONE);
        }
    }

    private void startLoadMore() {
        if (mRefreshing || mLoading || mEvent == null) {
            return;
        }
        mLoading = true;
        if (mLoadMoreView != null) {
            if (mLoadMoreView instanceof SimpleLoadMoreView) {
                ((SimpleLoadMoreView) mLoadMoreView).loading();
            }
            mLoadMoreView.setVisibility(VISIBLE);
        }
        mEvent.onLoadMore();
    }

    /**
     * Moves the list down by offset and shows text in the head view above it; a null text hides
     * the head view.
     */
    private void showHead(String text, float offset) {
        if (mContent != null) {
            mContent.setTranslationY(offset);
        }
        if (mHeadView == null) {
            return;
        }
        if (mHeadView instanceof TextView && text != null) {
            ((TextView) mHeadView).setText(text);
        }
        mHeadView.setTranslationY(Math.min(offset, mHeadHeight) - mHeadHeight);
        mHeadView.setVisibility(text == null ? GONE : VISIBLE);
    }

    private float pullOffset(MotionEvent ev) {
        return Math.max(0, (ev.getY() - mDownY) / 2);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing || mLoading || mContent == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward drag while the list is at its top turns into a pull.
                if (ev.getY() - mDownY > mTouchSlop && !mContent.canScrollVertically(-1)) {
                    mPulling = true;
                }
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing || mLoading || mContent == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling && ev.getY() - mDownY > mTouchSlop && !mContent.canScrollVertically(-1)) {
                    mPulling = true;
                }
                if (mPulling) {
                    float offset = pullOffset(ev);
                    showHead(offset >= mHeadHeight ? "释放立即刷新" : "下拉刷新", offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = mPulling && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && pullOffset(ev) >= mHeadHeight;
                mPulling = false;
                showHead(null, 0);
                if (release) {
                    autoRefresh(0);
                }
                return true;
        }
        return true;
    }
}
