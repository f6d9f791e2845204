/*
 * Drives a screen with two modes chosen by the "mode" intent extra: CHANGE_PASSWORD_CODE changes a
 * password given the old one, and any other value resets it from a name, an ID number, a mobile
 * number and an SMS code. Every text edit feeds updateViewsState, which toggles the clear buttons
 * and enables the send-code and confirm buttons, while all clicks route through onClick. Sending a
 * code runs a GET request on an RxJava io thread and, on success, starts a handler-driven 60
 * second countdown that shares countdownSeconds with the button-state logic. Confirming runs
 * checkDataValid, then posts a SHA-256 digest of the new password with the mode's fields and saves
 * that digest to the last logged-in user on success.
 */
package com.symetor.szeasybankone.activity;

import com.brivono.net.NetConstants;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.App;
import com.symetor.szeasybankone.R;
import com.brivono.common.AutoDismissDialog;
import com.brivono.common.Log;
import com.brivono.common.Utils;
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

/**
 * 1. 需要先发送手机验证码
 * 2. 需要提交个人信息
 */
public class FindPasswordActivity extends BaseActivity {
    private static final String TAG = "FindPasswordActivity";
    private EditText et_old_password;
    private EditText et_name;
    private EditText et_idcard;
    private EditText et_phone;
    private EditText et_verify_code;
    private EditText et_password1;
    private EditText et_password2;
    private View btn_confirm;
    private Button send_verifycode_btn;

    private View idcard_del_view;
    private View name_del_view;
    private View phone_del_view;
    private View old_password_del_view;
    private View password1_del_view;
    private View password2_del_view;

    private View loading_process;
    private View find_password_layout;
    private View old_password_layout;
    /**
     * Value of the "mode" intent extra that switches the screen into change-password mode; any
     * other value, or no extra at all, leaves mode at 0 and the screen in find-password mode.
     */
    public static final int CHANGE_PASSWORD_CODE = 1;
    /**
     * Set once in onCreate and read by updateViewsState, checkDataValid, the submit request and
     * its result handlers, so all of them agree on which fields count.
     */
    private int mode;

    /**
     * One watcher is shared by all seven edit fields, so afterTextChanged recomputes the whole
     * screen state whichever field changed, including after a clear button empties a field.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateViewsState();
        }
    };
    /**
     * Built by setAnimation in onCreate and started on loading_process only while a submission is
     * pending.
     */
    private RotateAnimation rotateAnimation;
    private static final int UPDATE_TIME_CODE = 0;
    private static final int CANCEL_UPDATE_TIME_CODE = 1;
    /**
     * Holds 59 whenever no countdown is running; updateViewsState treats any other value as a
     * countdown in progress and keeps the send button disabled.
     */
    private int countdownSeconds = 59;
    /**
     * Runs on mHandler, which setHandler binds to the main looper, so both branches may touch
     * views directly.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case UPDATE_TIME_CODE: {
                    // Shows the current value, then decrements it, so the first tick one second
                    // after a successful send shows (59秒), the next (58秒), and so on.
                    send_verifycode_btn.setText(String.format("(%d秒)", countdownSeconds--));
                    // Each tick re-posts the next one; the chain stops only when the cancel
                    // message removes the queued tick.
                    mHandler.sendEmptyMessageDelayed(UPDATE_TIME_CODE, 1000);
                    break;
                }
                case CANCEL_UPDATE_TIME_CODE: {
                    // Posted 60 seconds after a successful send; resetting to 59 first means the
                    // next updateViewsState call may allow sending again.
                    countdownSeconds = 59;
                    mHandler.removeMessages(UPDATE_TIME_CODE);
                    send_verifycode_btn.setText("发送验证码");
                    send_verifycode_btn.setEnabled(true);
                    break;
                }
            }
            return false;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        TextView title_text_view = findViewById(R.id.title_text_view);
        TextView back_btn = findViewById(R.id.back_btn);
        TextView func_btn = findViewById(R.id.func_btn);

        loading_process = findViewById(R.id.loading_process);
        find_password_layout = findViewById(R.id.find_password_layout);
        old_password_layout = findViewById(R.id.old_password_layout);
        et_old_password = findViewById(R.id.et_old_password);
        old_password_del_view = findViewById(R.id.old_password_del_view);

        et_name = findViewById(R.id.et_name);
        et_idcard = findViewById(R.id.et_idcard);
        et_phone = findViewById(R.id.et_phone);
        et_verify_code = findViewById(R.id.et_verify_code);
        et_password1 = findViewById(R.id.et_password1);
        et_password2 = findViewById(R.id.et_password2);
        btn_confirm = findViewById(R.id.btn_confirm);
        send_verifycode_btn = findViewById(R.id.send_verifycode_btn);

        idcard_del_view = findViewById(R.id.idcard_del_view);
        name_del_view = findViewById(R.id.name_del_view);
        phone_del_view = findViewById(R.id.phone_del_view);
        password1_del_view = findViewById(R.id.password1_del_view);
        password2_del_view = findViewById(R.id.password2_del_view);

        title_text_view.setText(R.string.find_password);
        // Find-password defaults: no back button, and the function button is labelled for login
        // and simply closes this screen.
        back_btn.setVisibility(View.GONE);
        func_btn.setVisibility(View.VISIBLE);
        func_btn.setText(R.string.now_login);

        // Layout visibility and focus are set for find mode first and overridden below only when
        // the change-password extra is present.
        find_password_layout.setVisibility(View.VISIBLE);
        old_password_layout.setVisibility(View.GONE);
        et_name.requestFocus();
        // Without the extra, mode keeps its field default of 0, which is find-password mode.
        if(getIntent().hasExtra("mode")){
            mode = getIntent().getIntExtra("mode", 0);
            if(mode == CHANGE_PASSWORD_CODE){
                title_text_view.setText(R.string.change_password);
                back_btn.setVisibility(View.VISIBLE);
                func_btn.setVisibility(View.GONE);

                find_password_layout.setVisibility(View.GONE);
                old_password_layout.setVisibility(View.VISIBLE);
                et_old_password.requestFocus();
            }
        }

        // The animation must exist before any submission can start it in the request's
        // onSubscribe.
        setAnimation();
        // Every clickable view shares this activity's onClick, which switches on the view id.
        View[] touch_views = {btn_confirm, back_btn, func_btn, send_verifycode_btn, idcard_del_view,
                name_del_view, phone_del_view, old_password_del_view,
                password1_del_view, password2_del_view};
        for (View touch_view : touch_views) {
            touch_view.setOnClickListener(this);
        }
        // Watchers are attached only at the end, and updateViewsState is not called here, so the
        // buttons keep their layout-defined state until the first edit.
        et_name.addTextChangedListener(textWatcher);
        et_idcard.addTextChangedListener(textWatcher);
        et_phone.addTextChangedListener(textWatcher);
        et_verify_code.addTextChangedListener(textWatcher);
        et_old_password.addTextChangedListener(textWatcher);
        et_password1.addTextChangedListener(textWatcher);
        et_password2.addTextChangedListener(textWatcher);
    }

    /**
     * Recomputes button and clear-icon state from the current field contents; it checks only
     * emptiness, while format rules are enforced later by checkDataValid when confirm is tapped.
     */
    private void updateViewsState() {
        String passwordStr1 = et_password1.getText().toString();
        String passwordStr2 = et_password2.getText().toString();
        password1_del_view.setVisibility(TextUtils.isEmpty(passwordStr1) ? View.GONE : View.VISIBLE);
        password2_del_view.setVisibility(TextUtils.isEmpty(passwordStr2) ? View.GONE : View.VISIBLE);
        // Change mode needs just the old password and both new entries; the identity fields are
        // hidden and ignored.
        if(mode == CHANGE_PASSWORD_CODE){
            String oldPwdStr = et_old_password.getText().toString();
            old_password_del_view.setVisibility(TextUtils.isEmpty(oldPwdStr) ? View.GONE : View.VISIBLE);
            if(TextUtils.isEmpty(oldPwdStr) || TextUtils.isEmpty(passwordStr1) || TextUtils.isEmpty(passwordStr2)){
                btn_confirm.setEnabled(false);
            }else{
                btn_confirm.setEnabled(true);
            }
        }else{
            String idNumberStr = et_idcard.getText().toString();
            String nameStr = et_name.getText().toString();
            String phoneStr = et_phone.getText().toString();
            String verifyCodeStr = et_verify_code.getText().toString();
            // Sending is allowed only when the phone text passes Utils.isMobileByNotExactly and
            // countdownSeconds is 59, meaning no countdown tick has run yet.
            send_verifycode_btn.setEnabled(!TextUtils.isEmpty(phoneStr)
                    && Utils.isMobileByNotExactly(phoneStr) && countdownSeconds == 59);
            idcard_del_view.setVisibility(TextUtils.isEmpty(idNumberStr) ? View.GONE : View.VISIBLE);
            name_del_view.setVisibility(TextUtils.isEmpty(nameStr) ? View.GONE : View.VISIBLE);
            phone_del_view.setVisibility(TextUtils.isEmpty(phoneStr) ? View.GONE : View.VISIBLE);
            // Confirm turns on only when all six find-mode fields are non-empty; one empty field,
            // such as the SMS code, keeps it disabled.
            if(TextUtils.isEmpty(idNumberStr) || TextUtils.isEmpty(nameStr)
                    || TextUtils.isEmpty(verifyCodeStr) || TextUtils.isEmpty(phoneStr)
                    || TextUtils.isEmpty(passwordStr1) || TextUtils.isEmpty(passwordStr2)){
                btn_confirm.setEnabled(false);
            }else{
                btn_confirm.setEnabled(true);
            }
        }
    }

    /**
     * One full turn about the view's centre per 1000 ms, repeating without end, with a linear
     * interpolator so the spinner turns at a constant speed.
     */
    private void setAnimation() {
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both buttons leave the screen; in find mode the function button is the way back to
            // login.
            case R.id.func_btn:
            case R.id.back_btn:
                setHideKey();
                finish();
                break;
            case R.id.btn_confirm:
                setHideKey();
                processFindPwd();
                break;
            // Clearing a field fires the shared watcher, which then hides this clear icon because
            // the field is empty.
            case R.id.idcard_del_view:
                et_idcard.setText("");
                break;
            case R.id.name_del_view:
                et_name.setText("");
                break;
            case R.id.old_password_del_view:
                et_old_password.setText("");
                break;
            case R.id.password1_del_view:
                et_password1.setText("");
                break;
            case R.id.password2_del_view:
                et_password2.setText("");
                break;
            case R.id.phone_del_view:
                et_phone.setText("");
                break;
            case R.id.send_verifycode_btn:
                processSendVerifyCode();
                break;
        }
    }

    /**
     * Binds mHandler to the main looper with mHandlerCallback, so countdown messages and delayed
     * finishes run on the UI thread.
     */
    @Override
    protected void setHandler() {
        mHandler = new Handler(getMainLooper(), mHandlerCallback);
    }

    /**
     * 发送验证码
     */
    private void processSendVerifyCode() {
        // Requests an SMS code for the entered phone; the network call runs on an io thread, and
        // results come back on the main thread.
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Throwable {
                String phoneStr = et_phone.getText().toString().trim();
                NetRequestByOkHttpClient netRequest = new NetRequestByOkHttpClient();
                // The trimmed phone number is appended directly to the base URL as its final part.
                String url = NetConstants.GetVerifyCodeURL + phoneStr;
                String rsp = netRequest.get(url);
                JSONObject rspObject = JSONObject.parseObject(rsp);
                // A null parse result is reported as a failure with code -1 rather than treated as
                // success.
                if(rspObject != null){
                    int resultCode = rspObject.getIntValue("resultCode");
                    // Only resultCode 0 counts as sent; any other code becomes a TdrException
                    // carrying the server's errorMsg.
                    if (resultCode == 0) {
                        emitter.onNext(resultCode);
                    }else{
                        String errorMsg = rspObject.getString("errorMsg");
                        TdrException exception = new TdrException(resultCode, errorMsg);
                        emitter.onError(exception);
                    }
                }else{
                    emitter.onError(new TdrException(-1, "发送失败"));
                }
            }
        }).observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Integer>() {
                    // Disables the send button as soon as the request starts, blocking repeat taps
                    // while it is in flight.
                    @Override
                    public void onSubscribe(Disposable d) {
                        send_verifycode_btn.setEnabled(false);
                    }

                    @Override
                    public void onNext(Integer result) {
                        if(result != 0) return;
                        // Drops any queued ticks or cancels before scheduling a fresh 60 second
                        // cycle: the first tick at 1 s and the reset at 60 s.
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.sendEmptyMessageDelayed(UPDATE_TIME_CODE, 1000);
                        mHandler.sendEmptyMessageDelayed(CANCEL_UPDATE_TIME_CODE, 60*1000);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any non-TdrException is wrapped with code -1 and a generic send-failed
                        // message, so the toast always has text.
                        TdrException tdrException = e instanceof TdrException ? (TdrException) e : new TdrException(-1, "发送失败");
                        if(tdrException == null) return;
                        showToast(tdrException.getErrorMsg());
                        int errorCode = tdrException.getErrorCode();
                        // Codes 2100 to 2198 inclusive clear and focus the code field; for
                        // example, 2150 clears it but 2199 does not.
                        if(errorCode >= 2100 && errorCode < 2199){
                            et_verify_code.setText("");
                            et_verify_code.requestFocus();
                        }
                        // Clears any pending countdown messages and lets the user try sending
                        // again straight away.
                        mHandler.removeCallbacksAndMessages(null);
                        send_verifycode_btn.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Returns false at the first failing rule, after moving the cursor to the end of the offending
     * field, focusing it and showing a toast, so the order of checks decides which message the
     * user sees.
     */
    private boolean checkDataValid() {
        String idNumber = et_idcard.getText().toString().trim();
        String nameStr = et_name.getText().toString().trim();
        String phoneStr = et_phone.getText().toString().trim();
        String oldPwdStr = et_old_password.getText().toString();
        String pwdStr1 = et_password1.getText().toString().trim();
        String pwdStr2 = et_password2.getText().toString().trim();
        // Change mode checks the old password format, the new password format, that both entries
        // match, and finally that the new password differs from the old one.
        if(mode == CHANGE_PASSWORD_CODE){
            if (!Utils.isValidPassword(oldPwdStr)) {
                et_old_password.setSelection(et_old_password.length());
                et_old_password.requestFocus();
                showToast("密码应为8-16位字母和数字组合");
                return false;
            } else if (!Utils.isValidPassword(pwdStr1)) {
                et_password1.setSelection(et_password1.length());
                et_password1.requestFocus();
                showToast("密码应为8-16位字母和数字组合");
                return false;
            } else if (!pwdStr1.equals(pwdStr2)) {
                et_password1.setSelection(et_password1.length());
                et_password1.requestFocus();
                showToast("两次输入密码不一致");
                return false;
            } else if(oldPwdStr.equals(pwdStr1)){
                et_old_password.setSelection(et_old_password.length());
                et_old_password.requestFocus();
                showToast("新旧密码不能相同");
                return false;
            }
        }else{
            // Find mode checks the name, ID number, phone and password format, then that both
            // entries match; the SMS code is checked only for emptiness by updateViewsState.
            if (!Utils.isValidName(nameStr)) {
                et_name.setSelection(et_name.length());
                et_name.requestFocus();
                showToast("请输入合法的姓名");
                return false;
            } else if (!Utils.isIDNumber(idNumber)) {
                et_idcard.setSelection(et_idcard.length());
                et_idcard.requestFocus();
                showToast("请输入正确的身份证号");
                return false;
            } else if (!Utils.isMobileByNotExactly(phoneStr)) {
                et_phone.setSelection(et_phone.length());
                et_phone.requestFocus();
                showToast("请输入有效的手机号码");
                return false;
            } else if (!Utils.isValidPassword(pwdStr1)) {
                et_password1.setSelection(et_password1.length());
                et_password1.requestFocus();
                showToast("密码应为8-16位字母和数字组合");
                return false;
            } else if (!pwdStr1.equals(pwdStr2)) {
                et_password1.setSelection(et_password1.length());
                et_password1.requestFocus();
                showToast("两次输入密码不一致");
                return false;
            }
        }
        return true;
    }

    /**
     * Validates the input, then submits either a change or a reset request off the main thread,
     * showing a spinner and progress dialog until a result arrives.
     */
    private void processFindPwd() {
        setHideKey();
        if (!checkDataValid()) {
            return;
        }

       Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Throwable {
                String passwordStr = et_password1.getText().toString().trim();
                // Only a digest of the password is sent, computed by Utils with the algorithm name
                // "SHA-256"; the old password is digested the same way below.
                String pwdStr = Utils.stringToDigest("SHA-256", passwordStr);

                JSONObject param = new JSONObject();
                NetRequestByOkHttpClient netRequest = new NetRequestByOkHttpClient();
                String rsp = null;
                if(mode == CHANGE_PASSWORD_CODE){
                    String oldPasswordStr = et_old_password.getText().toString().trim();
                    String oldPwdStr = Utils.stringToDigest("SHA-256", oldPasswordStr);
                    param.put("oldPassword", oldPwdStr);
                    param.put("newPassword", pwdStr);

                    String url = NetConstants.ModifyPwdURL;
                    rsp = netRequest.postRequest(url, param.toJSONString());
                    Log.i(TAG, "修改密码： " + rsp);
                }else{
                    // The ID number is upper-cased, so a trailing lowercase x is sent as X.
                    String idNumber = et_idcard.getText().toString().trim().toUpperCase();
                    String name = et_name.getText().toString().trim();
                    String phoneStr = et_phone.getText().toString().trim();
                    String securitycode = et_verify_code.getText().toString().trim();

                    param.put("idNumber", idNumber);
                    param.put("idName", name);
                    param.put("password", pwdStr);
                    param.put("mobile", phoneStr);
                    param.put("securityCode", securitycode);
                    String url = NetConstants.FindPwdURL;
                    rsp = netRequest.postRequest(url, param.toJSONString());
                    Log.i(TAG, "找回密码： " + rsp);
                }
                JSONObject rspObject = JSONObject.parseObject(rsp);
                int resultCode = rspObject.getIntValue("resultCode");
                // A non-zero resultCode becomes a TdrException that onError maps to field focus or
                // an exit dialog.
                if(resultCode != 0){
                    String errorMsg = rspObject.getString("errorMsg");
                    TdrException tdrException = new TdrException(resultCode, errorMsg);
                    emitter.onError(tdrException);
                }else{
                    // On success the new digest is stored on the last logged-in user, if there is
                    // one, so the saved credential matches the new password.
                    User currentUser = User.getUserLastLogin();
                    if(currentUser != null) {
                        currentUser.setSHA265Pwd(pwdStr);
                        User.insertOrUpdateSingleData(currentUser);
                    }
                    emitter.onNext(true);
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io())
               .observeOn(AndroidScheduler.mainThread())
               .subscribe(new Observer<Boolean>() {
                   // Shows both the rotating spinner and a progress dialog before the request
                   // runs; each exit path below hides both.
                   @Override
                   public void onSubscribe(Disposable d) {
                       loading_process.setVisibility(View.VISIBLE);
                       loading_process.startAnimation(rotateAnimation);
                       Utils.showProgressDialog(mContext, "提交中......");
                   }

                   @Override
                   public void onNext(Boolean result) {
                       if(!result) return;
                       loading_process.setVisibility(View.GONE);
                       loading_process.clearAnimation();
                       Utils.dismissProgressDialog();
                       // Change mode shows a toast and closes after 2.5 seconds with RESULT_OK;
                       // onDestroy drops this delayed close if the activity is destroyed first.
                       if(mode == CHANGE_PASSWORD_CODE){
                           showToast("修改成功");
                           mHandler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   setResult(Activity.RESULT_OK);
                                   finish();
                               }
                           }, 2500);
                       }else {
                           // Find mode shows a non-cancelable dialog with a 5 second timeout; its
                           // OK button returns RESULT_OK and closes the screen.
                           AutoDismissDialog.Builder builder = new AutoDismissDialog.Builder(mContext)
                                   .setStatusMessage("找回成功")
                                   .setTimeout(5)
                                   .setPositiveBtn(R.string.g_ok, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           dialog.dismiss();
                                           setResult(Activity.RESULT_OK);
                                           finish();
                                       }
                                   });
                           AutoDismissDialog dlg = builder.create();
                           dlg.setCancelable(false);
                           dlg.show();
                       }
                   }

                   @Override
                   public void onError(Throwable e) {
                       // Non-TdrException failures are wrapped with code -1 and a generic
                       // submit-failed message.
                       TdrException tdrException = e instanceof TdrException ? (TdrException) e : new TdrException(-1, "提交失败");
                       if(tdrException == null) return;
                       int errorCode = tdrException.getErrorCode();
                       String errorMsg = tdrException.getErrorMsg();
                       // Codes 2206 and 2204 show a dialog whose button hides the loading views,
                       // calls the App's exit with 1 and closes this screen.
                       if(errorCode == 2206 || errorCode == 2204){
                           showDialog("提示", errorMsg, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                                   loading_process.setVisibility(View.GONE);
                                   loading_process.clearAnimation();
                                   Utils.dismissProgressDialog();

                                   ((App)getApplication()).exit(1);
                                   finish();
                               }
                           }, null);
                       }else {
                           // Code 2203 points back to the old password only in change mode and
                           // replaces the server message with a fixed one.
                           if (errorCode == 2203 && mode == CHANGE_PASSWORD_CODE) {
                               et_old_password.setSelection(et_old_password.length());
                               et_old_password.requestFocus();
                               errorMsg = "原密码错误";
                           }else if(errorCode == 1002){
                               // For code 1002, the field to focus is chosen by matching the
                               // server's message text exactly; any other text focuses nothing.
                               if(errorMsg.equals("手机号格式有误")){
                                   et_phone.setSelection(et_phone.length());
                                   et_phone.requestFocus();
                               }else if(errorMsg.equals("身份证号格式有误")){
                                   et_idcard.setSelection(et_idcard.length());
                                   et_idcard.requestFocus();
                               }
                           } else if(errorCode == 1202 || (errorCode >= 2100 && errorCode < 2199)) {
                               et_verify_code.setText("");
                               et_verify_code.requestFocus();
                           }else if(errorCode == 2201){
                               et_idcard.setSelection(et_idcard.length());
                               et_idcard.requestFocus();
                           }else if(errorCode == 2208){
                               et_phone.setSelection(et_phone.length());
                               et_phone.requestFocus();
                           }else if(errorCode == 2209 || errorCode == 2301 ){
                               et_name.setSelection(et_name.length());
                               et_name.requestFocus();
                           }
                           // All codes except 2206 and 2204 end here, showing the message after
                           // focusing a field, if one was chosen, and hiding the loading views.
                           showToast(errorMsg);
                           loading_process.setVisibility(View.GONE);
                           loading_process.clearAnimation();
                           Utils.dismissProgressDialog();
                       }
                   }

                   @Override
                   public void onComplete() {

                   }
               });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending countdown ticks, the countdown reset and the delayed finish, so none of
        // them run against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }
}
