/*
 * Logs a user in from the name and password fields. On an io thread it posts the mobile and a
 * SHA-256 digest of the password. On success it stores the returned user with the current time as
 * its last login, and saves the refresh token and the login name. Then it opens MainActivity and
 * closes itself. Registration and password recovery open on top of this screen, so onResume
 * refills the name field when the user comes back.
 */
package com.symetor.szeasybankone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.R;
import com.brivono.common.Log;
import com.brivono.common.Preferences;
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
 * The launcher: logs a user in with the login name (the registered mobile) and password, and
 * opens registration and password recovery.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    private EditText et_login_name, et_login_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_login_name = findViewById(R.id.et_login_name);
        et_login_password = findViewById(R.id.et_login_password);
        // All three views go to the same onClick, which switches on the view id.
        View[] views = {findViewById(R.id.btn_login), findViewById(R.id.register_view),
                findViewById(R.id.find_password_view)};
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RegisterActivity stores the new user's mobile as the login name, so coming back from
        // it fills the field.
        String loginName = Preferences.getLoginName();
        if (!TextUtils.isEmpty(loginName)) {
            et_login_name.setText(loginName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                setHideKey();
                processLogin();
                break;
            case R.id.register_view:
                // Login is not finished here, so returning from registration runs onResume and
                // picks up the stored login name.
                startActivity(new Intent(mContext, RegisterActivity.class));
                break;
            case R.id.find_password_view:
                startActivity(new Intent(mContext, FindPasswordActivity.class));
                break;
        }
    }

    /*
     登录协议
     POST /users/login {mobile, password: SHA-256 hex}
     应答字段: resultCode, errorMsg, respdata {uuid, IDNumber, name, mobile, refreshToken}
     */
    private void processLogin() {
        String loginName = et_login_name.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces are never part of the digest.
        String password = et_login_password.getText().toString().trim();
        if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(password)) {
            showToast("请输入账号和密码");
            return;
        }

        // The body runs on an io thread because of subscribeOn, and the observer's results come
        // back on the main looper.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Throwable {
                // The same digest is sent to the server and stored on the user below.
                String pwdStr = Utils.stringToDigest("SHA-256", password);
                JSONObject param = new JSONObject();
                param.put("mobile", loginName);
                param.put("password", pwdStr);
                String rsp = new NetRequestByOkHttpClient().postRequest(NetConstants.LoginURL, param.toJSONString());
                Log.i(TAG, "登录： " + rsp);
                JSONObject rspObject = JSONObject.parseObject(rsp);
                int resultCode = rspObject.getIntValue("resultCode");
                if (resultCode != 0) {
                    emitter.onError(new TdrException(resultCode, rspObject.getString("errorMsg")));
                    // Returning here skips every write, so a failed login leaves the stored user,
                    // token and login name unchanged.
                    return;
                }
                // These fields of respdata are copied onto a fresh User, which is then written
                // through User.insertOrUpdateSingleData.
                JSONObject respdata = rspObject.getJSONObject("respdata");
                User user = new User();
                user.setUuid(respdata.getString("uuid"));
                user.setIDNumber(respdata.getString("IDNumber"));
                user.setName(respdata.getString("name"));
                user.setMobile(respdata.getString("mobile"));
                user.setSHA265Pwd(pwdStr);
                // The latest login time makes it the last login, which the screens after this
                // one read.
                user.setLastLoginTime(System.currentTimeMillis());
                User.insertOrUpdateSingleData(user);
                // The token and the login name are saved only after a successful reply.
                // App.clearData later empties the token but keeps the name.
                Preferences.setRefreshToken(respdata.getString("refreshToken"));
                Preferences.setLoginName(loginName);
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidScheduler.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // This runs on the main thread that called subscribe, before the request
                        // starts.
                        Utils.showProgressDialog(mContext, "登录中......");
                    }

                    @Override
                    public void onNext(Boolean result) {
                        Utils.dismissProgressDialog();
                        startActivity(new Intent(mContext, MainActivity.class));
                        // Finishing the login screen keeps it from being underneath MainActivity,
                        // so Back from there does not return to it.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.dismissProgressDialog();
                        // A TdrException shows its own message. Any other failure, such as one
                        // thrown by the request or by parsing, shows the generic text.
                        showToast(e instanceof TdrException ? e.getMessage() : "登录失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
