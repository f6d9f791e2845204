/*
 * Sends the trimmed text from the feedback field to the server as JSON, together with the uuid of
 * the last logged-in user when there is one. The request runs on an io thread, and its result
 * comes back to the main thread through AndroidScheduler. A progress dialog covers the time
 * between subscribing and the result. Success toasts and closes the screen. Result codes 2204 and
 * 2206 open a dialog that ends the app. Any other server code toasts the server's message, and
 * other failures toast a generic text.
 */
package com.symetor.szeasybankone.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.App;
import com.symetor.szeasybankone.R;
import com.brivono.common.Log;
import com.brivono.common.Utils;
import com.brivono.db.User;
import com.brivono.exception.TdrException;
import com.brivono.net.NetConstants;
import com.brivono.net.NetRequestByOkHttpClient;
import com.brivono.rxjava.AndroidScheduler;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Sends the user's feedback text to the server.
 */
public class FeedbackActivity extends BaseActivity {
    private static final String TAG = "FeedbackActivity";
    private EditText et_feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ((TextView) findViewById(R.id.title_text_view)).setText("意见反馈");
        View back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.VISIBLE);
        et_feedback = findViewById(R.id.et_feedback);
        // The back and submit buttons share this activity's onClick, which tells them apart by
        // view id.
        View[] views = {back_btn, findViewById(R.id.btn_submit)};
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_submit:
                // The keyboard is hidden before the toast or progress dialog appears.
                setHideKey();
                processFeedback();
                break;
        }
    }

    /*
     意见反馈协议
     POST /suggestion/add {userName: 用户uuid, content}
     应答字段: resultCode, errorMsg
     */
    private void processFeedback() {
        // Trimming means text made only of whitespace counts as empty, and no request is sent.
        String content = et_feedback.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("请输入反馈内容");
            return;
        }

        // Because of subscribeOn, this body runs on an io thread. Because of observeOn, the
        // observer's onNext and onError are posted to the main looper, where touching views and
        // finishing the screen is allowed.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Throwable {
                JSONObject param = new JSONObject();
                // With no last-login user, userName is left out of the request and only content is
                // sent.
                User currentUser = User.getUserLastLogin();
                if (currentUser != null) {
                    param.put("userName", currentUser.getUuid());
                }
                param.put("content", content);
                String rsp = new NetRequestByOkHttpClient().postRequest(NetConstants.FeedbackURL, param.toJSONString());
                Log.i(TAG, "意见反馈： " + rsp);
                JSONObject rspObject = JSONObject.parseObject(rsp);
                // fastjson's getIntValue reads a missing resultCode as 0, so such a reply is
                // treated as success.
                int resultCode = rspObject.getIntValue("resultCode");
                if (resultCode != 0) {
                    // A non-zero code travels to onError as a TdrException carrying the code and
                    // errorMsg, which onError reads back.
                    emitter.onError(new TdrException(resultCode, rspObject.getString("errorMsg")));
                } else {
                    emitter.onNext(true);
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidScheduler.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the subscribing thread, here the main thread from
                        // onClick, so the dialog is up before the request starts.
                        Utils.showProgressDialog(mContext, "提交中......");
                    }

                    @Override
                    public void onNext(Boolean result) {
                        Utils.dismissProgressDialog();
                        showToast("提交成功，感谢您的反馈");
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.dismissProgressDialog();
                        // Anything other than a TdrException gets the generic text. This includes
                        // an exception thrown by the request or by parsing.
                        if (!(e instanceof TdrException)) {
                            showToast("提交失败");
                            return;
                        }
                        TdrException tdrException = (TdrException) e;
                        int errorCode = tdrException.getErrorCode();
                        // 2204 and 2206 mean the session is over, as on the other screens.
                        if (errorCode == 2206 || errorCode == 2204) {
                            // The null negative listener leaves a single button, and the dialog
                            // cannot be cancelled, so the only way out is the exit below.
                            showDialog("提示", tdrException.getErrorMsg(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // exit(1) finishes every open screen and kills the process.
                                    dialog.dismiss();
                                    ((App) getApplication()).exit(1);
                                }
                            }, null);
                        } else {
                            // For other server codes the screen stays open with the text intact,
                            // so the user can submit again.
                            showToast(tdrException.getErrorMsg());
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
