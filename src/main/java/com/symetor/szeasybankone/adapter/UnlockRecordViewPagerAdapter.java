/*
 * Shows two pull-to-refresh lists of records as the two pages of a ViewPager. The constructor
 * builds both pages up front, keeping each page's layout and list adapter at the same index in two
 * parallel lists. instantiateItem attaches a page and starts an auto-refresh. The refresh calls
 * getLockDatas, which runs netRequest on an io thread and hands the records back on the main
 * thread through a Callback. Item clicks on either page go to the listener given to the
 * constructor, and load more only closes the footer without requesting another page.
 */
package com.symetor.szeasybankone.adapter;

import com.brivono.net.NetConstants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.ajguan.library.EasyRefreshLayout;
import com.ajguan.library.view.SimpleLoadMoreView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.activity.UnLockRecordActivity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.brivono.common.HandlerPost;
import com.brivono.common.Log;
import com.brivono.db.UnlockRecordItem;
import com.brivono.db.User;
import com.brivono.net.NetRequestByOkHttpClient;
import com.brivono.rxjava.AndroidScheduler;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Page views are never rebuilt: each time the ViewPager asks for a position, it gets the same
 * EasyRefreshLayout object back.
 */
public class UnlockRecordViewPagerAdapter extends PagerAdapter {
    public static final String TAG = "ViewPagerAdapter";

    /**
     * Cast from the constructor's Context, so the adapter must be built with an
     * UnLockRecordActivity or the constructor throws ClassCastException.
     */
    private UnLockRecordActivity mContext;
    /**
     * Parallel to mEasyRefreshLayouts: index 0 and 1 hold the adapter and layout for pages 0 and
     * 1, added together in the constructor.
     */
    private List<CustomUnlockRecordAdapter> mAdapters;
    private List<EasyRefreshLayout> mEasyRefreshLayouts;
    private int mMode;// 0 解封 1 封停
    /**
     * Receives item clicks from both pages; it may be null because each click checks it before
     * forwarding.
     */
    private Callback mListener;

    /**
     * Used in two ways: as the outside listener for item clicks, and as the result sink for
     * getLockDatas, where only getItems is called.
     */
    public interface Callback {
        void onItemClick(UnlockRecordItem item);
        void getItems(List<UnlockRecordItem> items);
    }

    /**
     * Builds both pages at once, so every view exists before the ViewPager asks for one; nothing
     * is fetched until instantiateItem starts an auto-refresh.
     */
    public UnlockRecordViewPagerAdapter(Context context, int mode, Callback listener) {
        this.mContext = (UnLockRecordActivity) context;
        this.mMode = mode;
        mListener = listener;
        mEasyRefreshLayouts = new ArrayList<>();
        mAdapters = new ArrayList<>();
        // The bound of 2 must match getCount, since instantiateItem and destroyItem look pages up
        // by position in the two lists.
        for (int i = 0; i < 2; i++) {
            // Inflated without a parent; the layout is attached to the ViewPager container later,
            // in instantiateItem.
            View rootView = LayoutInflater.from(mContext).inflate(R.layout.custom_unlock_record_layout, null);
            final EasyRefreshLayout easylayout = rootView.findViewById(R.id.easylayout);
            final RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
            recyclerView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_light_white));
            final CustomUnlockRecordAdapter adapter = new CustomUnlockRecordAdapter(mContext);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                    final UnlockRecordItem item = (UnlockRecordItem) adapter.getItem(position);
                    if (item != null && mListener != null) {
                        mListener.onItemClick(item);
                    }
                }
            });
            mEasyRefreshLayouts.add(easylayout);
            mAdapters.add(adapter);
            // A copy of the loop index, because the anonymous EasyEvent cannot capture the
            // changing i; page 0 later requests type 1 and page 1 requests type 2.
            int pos = i;
            easylayout.addEasyEvent(new EasyRefreshLayout.EasyEvent() {
                @Override
                public void onLoadMore() {
                    // No further page is ever requested here; this only decides how the footer
                    // ends. With 5 rows the load finishes normally. With 0 or 1 rows, or with 12
                    // or more, it shows the nothing-to-load state and then closes the load view
                    // through a HandlerPost.
                    if (adapter.getItemCount() < 12) {
                        if (adapter.getItemCount() > 1) {
                            easylayout.loadMoreComplete();
                        } else {
                            easylayout.loadNothing();
                            new HandlerPost(500, true) {

                                @Override
                                public void doAction() {
                                    easylayout.closeLoadView();
                                }
                            };
                        }
                    } else {
                        easylayout.loadNothing();
                        new HandlerPost(500, true) {

                            @Override
                            public void doAction() {
                                easylayout.closeLoadView();
                            }
                        };
                    }
                }

                @Override
                public void onRefreshing() {
                    // The no-data view is inflated once per adapter, on the first refresh, and
                    // kept for every later refresh.
                    if (!adapter.hasEmptyView()) {
                        View view = LayoutInflater.from(mContext).inflate(R.layout.no_data_layout, null);
                        adapter.setEmptyView(view);
                    }
                    // Always asks for the first 15 records from index 0, with the page position
                    // plus one as the type.
                    getLockDatas(pos + 1, 0, 15, new Callback() {
                        @Override
                        public void onItemClick(UnlockRecordItem item) {

                        }

                        @Override
                        public void getItems(List<UnlockRecordItem> items) {
                            // An empty or failed fetch comes here as an empty list from onError in
                            // getLockDatas, so the no-data layout shows.
                            adapter.setNewInstance(items);
                            new HandlerPost(200, true) {

                                @Override
                                public void doAction() {
                                    easylayout.refreshComplete();
                                }
                            };
                        }
                    });
                }
            });
            easylayout.setRefreshHeadView(easylayout.getDefaultRefreshView());
            easylayout.setLoadMoreView(new SimpleLoadMoreView(mContext));
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public int getCount() {
        // Fixed at two to match the layouts and adapters created in the constructor.
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the layout view itself as the page key, so an identity
        // comparison is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The same prebuilt layout is reused on every call, and autoRefresh restarts the fetch
        // each time, so a page that comes back after destroyItem reloads its first 15 records.
        EasyRefreshLayout layout = mEasyRefreshLayouts.get(position);
        container.addView(layout);
        layout.autoRefresh(0);
        return layout;
    }

    //获取解封/封停数据
    private List<UnlockRecordItem> netRequest(int requestType, int type, int start, int size) {
        // Because finally returns the list, callers never see an exception: a throw from the user
        // lookup, the request or the parsing, a null parse, a non-zero resultCode or a missing
        // respdata all give an empty list.
        List<UnlockRecordItem> result = new ArrayList<>();
        try {
            JSONObject param = new JSONObject();
            param.put("idNumber", User.getUserLastLogin().getIDNumber());
            param.put("type", type);
            param.put("startIndex", start);
            param.put("size", size);
            String url = null;
            // requestType 0 selects GetUnlockRecordURL and any other value selects
            // GetUnlockDatasURL; getLockDatas always passes 1.
            if (requestType == 0) {
                url = NetConstants.GetUnlockRecordURL;
            } else {
                url = NetConstants.GetUnlockDatasURL;
            }
            NetRequestByOkHttpClient requestByOkHttpClient = new NetRequestByOkHttpClient();
            String rsp = requestByOkHttpClient.postRequest(url, param.toJSONString());
            if (requestType == 0) {
                Log.i(TAG, "获取解封记录： " + rsp);
            } else {
                Log.i(TAG, "获取封停数据： " + rsp);
            }
            JSONObject rspObject = JSONObject.parseObject(rsp);
            if (rspObject == null) {
                return result;
            }
            int resultCode = rspObject.getIntValue("resultCode");
            String error = "";
            if (resultCode == 0) {
                JSONObject respdata = rspObject.getJSONObject("respdata");
                if (respdata != null) {
                    int totalCounter = respdata.getIntValue("totalCounter");
                    int respCounter = respdata.getIntValue("respCounter");
                    JSONArray datas = respdata.getJSONArray("datas");
                    if (datas != null && !datas.isEmpty()) {
                        for (int i = 0; i < datas.size(); i++) {
                            JSONObject data = datas.getJSONObject(i);
                            // Only type, mobile, cardNumber and cardBank are copied from each
                            // record; the other item fields are not set here.
                            UnlockRecordItem item = new UnlockRecordItem();
                            item.setType(data.getIntValue("type"));
                            item.setMobile(data.getString("mobile"));
                            item.setCardNumber(data.getString("cardNumber"));
                            item.setCardBank(data.getString("cardBank"));
                            result.add(item);
                        }
                    }
                }
            } else {
                error = rspObject.getString("errorMsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    //获取封停数据
    private void getLockDatas(int type, int start, int size, Callback callback) {
        // netRequest runs on an io thread and the result is delivered on the main thread. When
        // callback is non-null, getItems runs there once per call: either with the records, or
        // with a new empty list when none came back.
        Observable.create(new ObservableOnSubscribe<List<UnlockRecordItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<UnlockRecordItem>> emitter) throws Throwable {
                List<UnlockRecordItem> result = netRequest(1, type, start, size);
                if (result.isEmpty()) {
                    // An empty result is turned into an error whatever its cause, so the observer
                    // maps every such case to the same empty-list path.
                    emitter.onError(new Exception("error:empty data"));
                } else {
                    emitter.onNext(result);
                }
                // After onError this call has no effect, since the emitter has already terminated.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidScheduler.mainThread())
                .subscribe(new Observer<List<UnlockRecordItem>>() {
                    @Override
                    public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                        Log.e(TAG, "onSubscribe");
                    }

                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull List<UnlockRecordItem> unlockRecordItems) {
                        Log.e(TAG, "onNext:" + unlockRecordItems);
                        if (callback != null) {
                            callback.getItems(unlockRecordItems);
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        Log.e(TAG, "onError=" + e.getMessage());
                        if (callback != null) {
                            callback.getItems(new ArrayList<>());
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.e(TAG, "onComplete()");
                    }
                });
    }

    //获取解封记录
    private void getUnLockRecords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = new JSONObject();
                    param.put("userName", User.getUserLastLogin().getUuid());
                    param.put("startIndex", 0);
                    param.put("size", 15);
                    NetRequestByOkHttpClient requestByOkHttpClient = new NetRequestByOkHttpClient();
                    String rsp = requestByOkHttpClient.postRequest(NetConstants.GetUnlockRecordURL, param.toJSONString());
                    Log.i(TAG, "获取解封记录： " + rsp);
                    JSONObject rspObject = JSONObject.parseObject(rsp);
                    if (rspObject == null) {
                        return;
                    }
                    int resultCode = rspObject.getIntValue("resultCode");
                    String error = "";
                    if (resultCode == 0) {
                        int totalCounter = rspObject.getIntValue("totalCounter");

                    } else {
                        error = rspObject.getString("errorMsg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private List<UnlockRecordItem> initData(int position) {
        List<UnlockRecordItem> data = new ArrayList<>();
        if (mMode == 1) {

        } else {
            getUnLockRecords();
        }

        return null;
    }

    private void setData(int position) {
        List<UnlockRecordItem> data = initData(position);
        mAdapters.get(position).setData(data);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        mEasyRefreshLayouts.get(position).removeAllViews();
        // Detaches the layout that instantiateItem added at this position; the layout object stays
        // in mEasyRefreshLayouts so it can be added again.
        container.removeView(mEasyRefreshLayouts.get(position));
    }
}
