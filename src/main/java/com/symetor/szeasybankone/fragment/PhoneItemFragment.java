/*
 * Shows one pull-to-refresh list of records that pages through the server's results. A refresh
 * fetches the first page of 10 from index 0 and replaces the list. Load more fetches the next page
 * from respCounter while totalCounter is larger, and appends it. getDatas runs netRequest on an io
 * thread, parses the reply, updates the two counters there and delivers items or an error message
 * on the main thread. mMode chooses the endpoint and getType the type field, which subclasses
 * override. The server codes 2206 and 2204 are not reported to the callback; instead they open a
 * dialog that exits the app.
 */
package com.symetor.szeasybankone.fragment;

import com.brivono.net.NetConstants;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ajguan.library.EasyRefreshLayout;
import com.ajguan.library.view.SimpleLoadMoreView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.App;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.activity.BaseActivity;
import com.symetor.szeasybankone.adapter.CustomUnlockRecordAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.brivono.common.HandlerPost;
import com.brivono.common.Log;
import com.brivono.db.UnlockRecordItem;
import com.brivono.db.User;
import com.brivono.exception.TdrException;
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

public class PhoneItemFragment extends BaseFragment {
    public static final String TAG = "PhoneItemFragment";
    /**
     * The offset used by refresh; load more uses respCounter as its offset instead.
     */
    protected static final int startIndex = 0;
    /**
     * Page size sent with every request, for both refresh and load more.
     */
    protected static final int size = 10;
    protected EasyRefreshLayout easylayout;
    /**
     * The total record count from the last successful response; onLoadMore compares it with
     * respCounter to decide whether another page exists.
     */
    protected int totalCounter;
    /**
     * Running count of records received since the last refresh. getDatas adds each response's
     * count to it on the io thread, and it is the startIndex of the next load more.
     */
    protected int respCounter;
    protected int mMode; // 0 解封 1 封停
    protected UnlockDataFragmentPagerAdapter.Callback mListener;

    /**
     * The no-argument form leaves mMode at 0 and mListener null. mMode is read at each fetch, so
     * setMode takes effect from the next refresh or load more.
     */
    public PhoneItemFragment() {
        super();
    }

    public PhoneItemFragment(Activity activity) {
        super(activity);
    }

    public PhoneItemFragment(Activity activity, int mode, UnlockDataFragmentPagerAdapter.Callback callback) {
        super(activity);
        mMode = mode;
        mListener = callback;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setListener(UnlockDataFragmentPagerAdapter.Callback listener) {
        mListener = listener;
    }

    /**
     * Sent as the request's type field; subclasses override it, as BankItemFagment does with 2.
     */
    protected int getType() {
        return 1;
    }

    @Override
    protected void lazyLoad() {
        // Does nothing until the fragment is marked visible and initView has set easylayout, so a
        // call before the view exists is ignored.
        if (!isVisible || easylayout == null) {
            return;
        }
        easylayout.autoRefresh(0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(mActivity).inflate(R.layout.custom_unlock_record_layout, null);
        initView(rootView);
        // Starts the first refresh at once when the fragment is already visible as its view is
        // created.
        lazyLoad();
        return rootView;
    }

    protected void initView(View rootView) {
        easylayout = rootView.findViewById(R.id.easylayout);
        final RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_gray));
        // The adapter is held only by these listeners and the RecyclerView, not by a field.
        final CustomUnlockRecordAdapter adapter = new CustomUnlockRecordAdapter(mActivity);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                UnlockRecordItem item = (UnlockRecordItem) adapter.getItem(position);
                if (item != null && mListener != null) {
                    mListener.onItemClick(item);
                }
            }
        });
        easylayout.addEasyEvent(new EasyRefreshLayout.EasyEvent() {
            @Override
            public void onLoadMore() {
                // Example with a total of 25: a refresh brings respCounter to 10, and load more
                // fetches from 10 and then from 20, reaching 25. The next load more finds the
                // counts equal and shows nothing to load. If respCounter is larger than the total,
                // neither branch runs.
                if (totalCounter == respCounter) {
                    easylayout.loadNothing();
                    new HandlerPost(500, true) {

                        @Override
                        public void doAction() {
                            easylayout.closeLoadView();
                        }
                    };
                } else if (totalCounter > respCounter) {
                    // Starts at the count already received. getDatas adds the new page's count to
                    // respCounter before these items are appended.
                    getDatas(mMode, getType(), respCounter, size, new UnlockDataFragmentPagerAdapter.Callback() {
                        @Override
                        public void onItemClick(UnlockRecordItem item) {

                        }

                        @Override
                        public void onError(String message) {
                            BaseActivity.showToast(message);
                            // On failure respCounter is left unchanged, so the next load more asks
                            // for the same offset again.
                            easylayout.loadMoreComplete();
                        }

                        @Override
                        public void getItems(int type, List<UnlockRecordItem> items) {
                            adapter.addData(items);
                            easylayout.loadMoreComplete();
                        }
                    });
                }
            }

            @Override
            public void onRefreshing() {
                if (!adapter.hasEmptyView()) {
                    View view = LayoutInflater.from(mActivity).inflate(R.layout.no_data_layout, null);
                    adapter.setEmptyView(view);
                }
                // Reset before the first page so the response's count becomes the new running
                // total; a first page of 10 leaves respCounter at 10.
                respCounter = 0;
                getDatas(mMode, getType(), startIndex, size, new UnlockDataFragmentPagerAdapter.Callback() {
                    @Override
                    public void onItemClick(UnlockRecordItem item) {

                    }

                    @Override
                    public void onError(String message) {
                        BaseActivity.showToast(message);
                        // The list keeps its records, so paging goes on from its end.
                        respCounter = adapter.getData().size();
                        easylayout.refreshComplete();
                    }

                    @Override
                    public void getItems(int type, List<UnlockRecordItem> items) {
                        // Replaces the whole list, so records from earlier pages are dropped.
                        adapter.setNewInstance(items);
                        easylayout.refreshComplete();
                    }
                });
            }
        });
        easylayout.setRefreshHeadView(easylayout.getDefaultRefreshView());
        easylayout.setLoadMoreView(new SimpleLoadMoreView(mActivity));
        LinearLayoutManager manager = new LinearLayoutManager(mActivity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    //获取解封/封停数据
    protected void getDatas(int mode, int type, int start, int size, UnlockDataFragmentPagerAdapter.Callback callback) {
        Observable.create(new ObservableOnSubscribe<List<UnlockRecordItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<UnlockRecordItem>> emitter) throws Throwable {
                // If netRequest or the parsing throws, Observable.create routes the exception to
                // onError, which reports the generic failure text.
                String rsp = netRequest(mode, type, start, size);
                // A null parse result gives a plain Exception, which the observer also reports
                // with the generic failure text.
                JSONObject rspObject = JSONObject.parseObject(rsp);
                List<UnlockRecordItem> result = new ArrayList<>();
                if (rspObject == null) {
                    emitter.onError(new Exception("empty response"));
                    return;
                }
                int resultCode = rspObject.getIntValue("resultCode");
                String error = "";
                if (resultCode == 0) {
                    JSONObject respdata = rspObject.getJSONObject("respdata");
                    if (respdata != null) {
                        // Both counters are written on the io thread before the items are handed
                        // to the main thread, so the success callbacks in initView already see the
                        // updated counts.
                        totalCounter = respdata.getIntValue("totalCounter");
                        respCounter += respdata.getIntValue("respCounter");
                        JSONArray datas = respdata.getJSONArray("datas");
                        if (datas != null && !datas.isEmpty()) {
                            for (int i = 0; i < datas.size(); i++) {
                                JSONObject data = datas.getJSONObject(i);
                                UnlockRecordItem item = new UnlockRecordItem();
                                item.setType(data.getIntValue("type"));
                                item.setMobile(data.getString("mobile"));
                                item.setCarrierNo(data.getIntValue("carrierNo"));
                                item.setCardNumber(data.getString("cardNumber"));
                                item.setCardBank(data.getString("cardBank"));
                                item.setBusinessSN(data.getString("businessSN"));
                                item.setBusinessTime(data.getLongValue("businessTime"));
                                item.setLastHanderTime(data.getLongValue("lastHandlerTime"));
                                item.setBusinessStatus(data.getIntValue("businessStatus"));
                                item.setStatusDesc(data.getString("statusDesc"));
                                item.setFailReasonDesc(data.getString("failReasonDesc"));
                                item.setStatusTipMessage(data.getString("statusTipMessage"));
                                result.add(item);
                            }
                        }
                    }
                } else {
                    error = rspObject.getString("errorMsg");
                }

                // Only a non-empty errorMsg makes this an error. A non-zero resultCode without one
                // reaches onNext as an empty list, the same as a successful empty page.
                if (!TextUtils.isEmpty(error)) {
                    emitter.onError(new TdrException(resultCode, error));
                } else {
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidScheduler.mainThread())
                .subscribe(new Observer<List<UnlockRecordItem>>() {
                    @Override
                    public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                        Log.i(TAG, "onSubscribe");
                    }

                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull List<UnlockRecordItem> unlockRecordItems) {
                        Log.i(TAG, "onNext:" + unlockRecordItems);
                        if (callback != null) {
                            // type is always -1 here; the listeners in initView ignore it.
                            callback.getItems(-1, unlockRecordItems);
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        Log.i(TAG, "onError=" + e.getMessage());
                        // Only TdrException carries a server code; any other error gets the
                        // generic failure text.
                        TdrException tdrException = e instanceof TdrException ? (TdrException) e : null;
                        if (tdrException == null) {
                            if (callback != null) {
                                callback.onError("获取数据失败");
                            }
                            return;
                        }
                        int code = tdrException.getErrorCode();
                        String message = tdrException.getErrorMsg();
                        // 2206 and 2204 end the session: show the message, then exit
                        if (code != 2206 && code != 2204) {
                            if (callback != null) {
                                callback.onError(e.getMessage());
                            }
                        } else {
                            // The host activity must be a BaseActivity for this cast.
                            BaseActivity baseActivity = (BaseActivity) getActivity();
                            baseActivity.showDialog(
                                    "提示",
                                    message,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // On the dialog's click, the app exits through
                                            // App.exit(1) and then the host activity is finished.
                                            App app = (App) getActivity().getApplication();
                                            app.exit(1);
                                            getActivity().finish();
                                        }
                                    },
                                    null
                            );
                        }

                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onComplete()");
                    }
                });
    }

    /**
     * Builds the request body, posts it and returns the raw response for getDatas to parse, so
     * exceptions propagate to the caller. requestType 0 sends userName to the record URL, and any
     * other value sends idNumber to the data URL. Either field is left out when
     * User.getUserLastLogin() returns null.
     */
    private String netRequest(int requestType, int type, int start, int size) {
        JSONObject param = new JSONObject();
        String url = null;
        User currentUser = User.getUserLastLogin();
        param.put("type", type);
        param.put("startIndex", start);
        param.put("size", size);
        if (requestType == 0) {
            if (currentUser != null) {
                param.put("userName", currentUser.getUuid());
            }
            url = NetConstants.GetUnlockRecordURL;
        } else {
            if (currentUser != null) {
                param.put("idNumber", currentUser.getIDNumber());
            }
            url = NetConstants.GetUnlockDatasURL;
        }
        NetRequestByOkHttpClient requestByOkHttpClient = new NetRequestByOkHttpClient();
        String rsp = requestByOkHttpClient.postRequest(url, param.toJSONString());
        if (requestType == 0) {
            Log.i(TAG, "获取解封记录： " + rsp);
        } else {
            Log.i(TAG, "获取封停数据： " + rsp);
        }
        return rsp;
    }
}
