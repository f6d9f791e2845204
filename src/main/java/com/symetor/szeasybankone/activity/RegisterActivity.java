/*
 * Drives a registration screen with six text fields, a consent toggle, a button that requests an
 * SMS code and a button that submits the form. Every edit runs updateViewsState, which shows or
 * hides each field's clear button and enables the send and submit buttons. countdownSeconds is
 * shared by that check and the main-thread Handler callback, and it keeps the send button locked
 * during a 60-second countdown after a code is sent. Both network calls run in an Observable on
 * the io scheduler and report to an Observer on the main thread, with server failures carried as
 * TdrException codes.
 */
package com.symetor.szeasybankone.activity;

import com.brivono.net.NetConstants;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.R;
import com.brivono.common.AutoDismissDialog;
import com.brivono.common.Log;
import com.brivono.common.Preferences;
import com.brivono.common.Utils;
import com.brivono.exception.TdrException;
import com.brivono.net.NetRequestByOkHttpClient;
import com.brivono.rxjava.AndroidScheduler;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RegisterActivity extends BaseActivity
{
    private static final String TAG = "RegisterActivity";

    private TextView yhfwxy_view;
    private TextView ysbhzy_view;
    /**
     * Image toggled by hand in onClick; isPrivacyChecked starts false, so the user must tap it
     * once before checkDataValid will pass.
     */
    private ImageView privacy_checkbox;
    private boolean isPrivacyChecked;

    /**
     * Each of these fields feeds textWatcher, so any change in any of them re-evaluates the
     * enabled state of both action buttons.
     */
    private EditText et_idcard, et_name, et_phone;
    private EditText et_verify_code, et_password1, et_password2;

    /**
     * The clear views exist for five fields; the verification code field has none and is only
     * emptied in code after certain error codes.
     */
    private View btn_regeister, idcard_del_view, name_del_view;
    private View phone_del_view, password1_del_view, password2_del_view;
    private Button send_verifycode_btn;

    /**
     * Spinner view that rotateAnimation turns while a registration request is in flight.
     */
    private View loading_process;
    private RotateAnimation rotateAnimation;

    /**
     * One shared watcher for all six fields, so the button state always reflects every field at
     * once, not just the one that changed.
     */
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            updateViewsState();
        }
    };

    /**
     * Binds views, registers this activity as click listener for every tappable view and attaches
     * the shared watcher. No initial updateViewsState call happens here, so button enabled states
     * start as the layout defines them until the first edit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regeister);

        TextView title_text_view = findViewById(R.id.title_text_view);
        TextView func_btn = findViewById(R.id.func_btn);
        loading_process = findViewById(R.id.loading_process);

        et_idcard = findViewById(R.id.et_idcard);
        et_name = findViewById(R.id.et_name);
        et_phone = findViewById(R.id.et_phone);

        et_verify_code = findViewById(R.id.et_verify_code);
        et_password1 = findViewById(R.id.et_password1);
        et_password2 = findViewById(R.id.et_password2);

        btn_regeister = findViewById(R.id.btn_regeister);
        send_verifycode_btn = findViewById(R.id.send_verifycode_btn);

        idcard_del_view = findViewById(R.id.idcard_del_view);
        name_del_view = findViewById(R.id.name_del_view);
        phone_del_view = findViewById(R.id.phone_del_view);
        password1_del_view = findViewById(R.id.password1_del_view);
        password2_del_view = findViewById(R.id.password2_del_view);

        yhfwxy_view = findViewById(R.id.yhfwxy_view);
        ysbhzy_view = findViewById(R.id.ysbhzy_view);
        privacy_checkbox = findViewById(R.id.privacy_checkbox);

        title_text_view.setText(R.string.register);
        // The header's function button is repurposed as a way back to login; its click simply
        // finishes this activity.
        func_btn.setVisibility(View.VISIBLE);
        func_btn.setText(R.string.now_login);

        setAnimation();

        // One loop wires every clickable view to onClick, which dispatches on the view id.
        View [] views =
        {
            btn_regeister, func_btn, send_verifycode_btn, idcard_del_view, name_del_view,
            phone_del_view, password1_del_view, password2_del_view, yhfwxy_view, ysbhzy_view, privacy_checkbox
        };
        for (View view: views)
        {
            view.setOnClickListener(this);
        }

        et_name.addTextChangedListener(textWatcher);
        et_idcard.addTextChangedListener(textWatcher);
        et_phone.addTextChangedListener(textWatcher);
        et_verify_code.addTextChangedListener(textWatcher);
        et_password1.addTextChangedListener(textWatcher);
        et_password2.addTextChangedListener(textWatcher);

        et_name.requestFocus();
    }

    /**
     * Recomputes UI state from the current text of all six fields. A clear view is visible only
     * while its field is non-empty, e.g. typing one character into the name field shows
     * name_del_view and clearing it hides it again. The register button is enabled only when all
     * six fields are non-empty after trimming, except the phone, which is checked untrimmed; full
     * format checks wait for checkDataValid.
     */
    private void updateViewsState()
    {
        String idNumberStr = et_idcard.getText().toString().trim();
        String nameStr = et_name.getText().toString().trim();
        String phoneStr = et_phone.getText().toString();
        String verifyCodeStr = et_verify_code.getText().toString().trim();
        String passwordStr1 = et_password1.getText().toString().trim();
        String passwordStr2 = et_password2.getText().toString().trim();

        // The send button is enabled only while no countdown is running, which is when countdownSeconds still
        // holds its reset value 59; the phone text is not trimmed here, unlike the other fields.
        send_verifycode_btn.setEnabled(!TextUtils.isEmpty(phoneStr) && Utils.isMobileByNotExactly(phoneStr) && countdownSeconds == 59);
        idcard_del_view.setVisibility(TextUtils.isEmpty(idNumberStr) ? View.GONE : View.VISIBLE);
        name_del_view.setVisibility(TextUtils.isEmpty(nameStr) ? View.GONE : View.VISIBLE);
        phone_del_view.setVisibility(TextUtils.isEmpty(phoneStr) ? View.GONE : View.VISIBLE);
        password1_del_view.setVisibility(TextUtils.isEmpty(passwordStr1) ? View.GONE : View.VISIBLE);
        password2_del_view.setVisibility(TextUtils.isEmpty(passwordStr2) ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(idNumberStr) && !TextUtils.isEmpty(nameStr) && !TextUtils.isEmpty(verifyCodeStr)
                && !TextUtils.isEmpty(phoneStr) && !TextUtils.isEmpty(passwordStr1)
                && !TextUtils.isEmpty(passwordStr2))
        {
            btn_regeister.setEnabled(true);
        }
        else
        {
            btn_regeister.setEnabled(false);
        }

    }

    /**
     * Builds a spinner animation: one full turn around the view's centre every 1000 ms, repeated
     * without end at constant speed because of the linear interpolator.
     */
    private void setAnimation()
    {
        rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        switch (v.getId())
        {
            // Hides the keyboard before validation so any toast or focus change that follows is
            // visible.
            case R.id.btn_regeister:
                setHideKey();
                processRegister();
                break;
            case R.id.func_btn:
                setHideKey();
                finish();
                break;

            case R.id.idcard_del_view:
                et_idcard.setText("");
                break;

            case R.id.name_del_view:
                et_name.setText("");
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

            // Flips the consent flag and swaps the icon to match; the flag is read only in
            // checkDataValid.
            case R.id.privacy_checkbox:
                isPrivacyChecked = !isPrivacyChecked;
                int resId = isPrivacyChecked ? R.mipmap.checked_icon : R.mipmap.unchecked_icon;
                privacy_checkbox.setImageResource(resId);
                break;
            // No phone check happens here because the button can only be enabled once
            // updateViewsState has accepted the number.
            case R.id.send_verifycode_btn:
                processSendVerifyCode();
                break;

            // Both links open the same web activity, differing only in the title and URL extras
            // they pass.
            case R.id.yhfwxy_view:
                intent = new Intent(mContext, WebviewActivity.class);
                intent.putExtra("title", "用户服务");
                intent.putExtra("url", NetConstants.UserServingURL);
                startActivity(intent);
                break;

            case R.id.ysbhzy_view:
                intent = new Intent(mContext, WebviewActivity.class);
                intent.putExtra("title", "隐私保护");
                intent.putExtra("url", NetConstants.PrivacyURL);
                startActivity(intent);
                break;
        }
    }

    /**
     * Message codes for mHandler: one tick of the visible countdown, and the end of the countdown
     * window.
     */
    private static final int UPDATE_TIME_CODE = 0;
    private static final int CANCEL_UPDATE_TIME_CODE = 1;

    /**
     * Value shown by the next countdown tick; 59 is the idle value that updateViewsState treats as
     * "no countdown running".
     */
    private int countdownSeconds = 59;

    /**
     * Builds mHandler on the main looper so the callback may touch views directly.
     */
    @Override
    protected void setHandler()
    {
        mHandler = new Handler(getMainLooper(), mHandlerCallback);
    }

    /**
     * Runs the send-code countdown. Returning false lets the plain Handler's own handleMessage
     * also run, which for a Handler built this way does nothing extra.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {

            switch (msg.what)
            {
                case UPDATE_TIME_CODE:
                    // Shows the current value, then lowers it by one. With the first tick one
                    // second after a successful send, ticks at 1 s, 2 s and 3 s show 59, 58 and
                    // 57, so the label counts down once per second.
                    send_verifycode_btn.setText(String.format("剩余(%d秒)", countdownSeconds--));
                    // Each tick schedules the next, so the chain runs until the cancel message or
                    // onDestroy removes pending ticks.
                    mHandler.sendEmptyMessageDelayed(UPDATE_TIME_CODE, 1000);
                    break;
                case CANCEL_UPDATE_TIME_CODE:
                    // The cancel message is posted 60 s after a successful send; it resets countdownSeconds to 59
                    // so the next countdown starts from the top and drops any tick still queued.
                    countdownSeconds = 59;
                    // Stops the self-scheduling tick chain before restoring the button label and
                    // enabling it.
                    mHandler.removeMessages(UPDATE_TIME_CODE);
                    send_verifycode_btn.setText("发送验证码");
                    send_verifycode_btn.setEnabled(true);

                    break;
            }

            // 返回true，系统就不处理这个消息了，只有你来处理
            return false;
        }
    };


    /*
     发送验证码协议
     GET /authCode/smsYzm/{mobile}
     应答字段: resultCode, errorMsg
    */
    private void processSendVerifyCode()
    {
        // Requests an SMS code for the typed phone number off the main thread; only a resultCode
        // of 0 is emitted as a value, and every other outcome arrives as an error.
        Observable.create(new ObservableOnSubscribe<Integer>()
                {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Integer> emitter) throws Throwable
                    {
                        // The number is trimmed here, so leading or trailing spaces are not sent
                        // in the request path.
                        String phoneStr = et_phone.getText().toString().trim();

                        String url = NetConstants.GetVerifyCodeURL + phoneStr;
                        String rsp = new NetRequestByOkHttpClient().get(url);

                        // A response that cannot be parsed into an object yields null and is
                        // reported as a TdrException with code -1.
                        JSONObject rspObject = JSONObject.parseObject(rsp);
                        if (rspObject != null)
                        {
                            int resultCode = rspObject.getIntValue("resultCode");
                            if (resultCode ==0)
                            {
                                emitter.onNext(resultCode);
                            }
                            else
                            {
                                emitter.onError(new TdrException(resultCode, rspObject.getString("errorMsg")));
                            }
                        }
                        else
                        {
                            emitter.onError(new TdrException(-1, "发送失败"));
                        }
                    }

                }).observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Integer>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        // Disables the send button as soon as the request starts, so repeated taps
                        // cannot fire parallel requests.
                        send_verifycode_btn.setEnabled(false);
                    }

                    @Override
                    public void onNext(Integer result)
                    {
                        if (result != 0)
                        {
                            return;
                        }

                        // Clears any earlier tick or cancel message so two countdowns never
                        // overlap, then starts a fresh one: first tick after 1 s, reset after 60
                        // s.
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.sendEmptyMessageDelayed(UPDATE_TIME_CODE, 1000);
                        mHandler.sendEmptyMessageDelayed(CANCEL_UPDATE_TIME_CODE, 60*1000);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // Errors that are not TdrException, such as an exception thrown by the
                        // request itself, get a generic toast and a re-enabled button but leave
                        // any scheduled handler messages in place.
                        if (!(e instanceof TdrException))
                        {
                            BaseActivity.showToast("发送失败");
                            send_verifycode_btn.setEnabled(true);
                            return;
                        }
                        TdrException tdrException = (TdrException) e;

                        BaseActivity.showToast(tdrException.getErrorMsg());
                        int errorCode = tdrException.getErrorCode();
                        // Codes from 2100 up to 2198 empty the code field and focus it, the same
                        // range processRegister's error path also handles.
                        if (errorCode >= 2100 && errorCode < 2199)
                        {
                            et_verify_code.setText("");
                            et_verify_code.requestFocus();
                        }

                        // Drops any pending countdown messages before re-enabling the button, so
                        // no late tick relabels it.
                        mHandler.removeCallbacksAndMessages(null);
                        send_verifycode_btn.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Checks fields in a fixed order: name, ID number, phone, password rules, password match, then
     * consent. The first failure shows a toast, focuses the offending field with the cursor at its
     * end where a field applies, and returns false. The verification code is not checked here;
     * updateViewsState only enables the register button once it is non-empty.
     */
    private boolean checkDataValid()
    {
        String idNumber = et_idcard.getText().toString().trim();
        String nameStr = et_name.getText().toString().trim();
        String phoneStr = et_phone.getText().toString().trim();
        String pwdStr1 = et_password1.getText().toString().trim();
        String pwdStr2 = et_password2.getText().toString().trim();

        if (!Utils.isValidName(nameStr))
        {
            et_name.setSelection(et_name.length());
            et_name.requestFocus();
            showToast("请输入合法的姓名");
            return false;
        }

        if (!Utils.isIDNumber(idNumber))
        {
            et_idcard.setSelection(et_idcard.length());
            et_idcard.requestFocus();
            showToast("请输入正确的身份证号");
            return false;
        }

        if (!Utils.isMobileByNotExactly(phoneStr))
        {
            et_phone.setSelection(et_phone.length());
            et_phone.requestFocus();
            showToast("请输入有效的手机号码");
            return false;
        }

        if (!Utils.isValidPassword(pwdStr1))
        {
            et_password1.setSelection(et_password1.length());
            et_password1.requestFocus();
            showToast("密码应为8-16位字母和数字组合");
            return false;
        }

        // A mismatch focuses the first password field, not the second.
        if (!pwdStr1.equals(pwdStr2))
        {
            et_password1.setSelection(et_password1.length());
            et_password1.requestFocus();
            showToast("两次输入密码不一致");
            return false;
        }

        // Consent is checked last, so its toast appears only after every field is valid.
        if (!isPrivacyChecked)
        {
            showToast("请勾选同意协议");
            return false;
        }

        return true;
    }

    /*
     注册协议
     POST /users/register
     应答字段: resultCode, errorMsg
     */
    private void processRegister()
    {
        // Returns before any network work when validation fails, leaving spinner and dialogs
        // untouched.
        setHideKey();

        if (!checkDataValid())
        {
            return;
        }

        // Sends the registration on the io scheduler; a resultCode of 0 emits true and completes,
        // and any other code becomes a TdrException carrying the server's errorMsg.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Throwable
            {
                // The ID number is upper-cased before sending, so a lowercase letter typed into
                // the field is submitted in upper case.
                String idNumber = et_idcard.getText().toString().trim().toUpperCase();
                String nameStr = et_name.getText().toString().trim();
                String passwordStr = et_password1.getText().toString().trim();
                // The password goes through a SHA-256 digest before it is put in the request; the
                // digest is what the server receives.
                String pwdStr = Utils.stringToDigest("SHA-256", passwordStr);
                String phoneStr = et_phone.getText().toString().trim();
                String securitycode = et_verify_code.getText().toString().trim();

                JSONObject param = new JSONObject();
                param.put("idNumber", idNumber);
                param.put("idName", nameStr);
                param.put("password", pwdStr);
                param.put("mobile", phoneStr);
                param.put("securityCode", securitycode);
                // Consent is always sent as true, since checkDataValid has already refused the
                // form while the toggle is unchecked.
                param.put("agreeFlag", true);

                String rsp = new NetRequestByOkHttpClient().postRequest(NetConstants.RegisterURL, param.toJSONString());
                Log.i(TAG, "注册： " + rsp);
                JSONObject rspObject = JSONObject.parseObject(rsp);
                int resultCode = rspObject.getIntValue("resultCode");
                if (resultCode != 0)
                {
                    emitter.onError(new TdrException(resultCode, rspObject.getString("errorMsg")));
                }
                else
                {
                    // Saves the phone number as the login name only after the server reports
                    // success.
                    Preferences.setLoginName(phoneStr);
                    emitter.onNext(true);
                    emitter.onComplete();
                }
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidScheduler.mainThread())
                .subscribe(new Observer<Boolean>()
                {
                    // Starts the spinner and a progress dialog as the request begins; both onNext
                    // and onError stop them again.
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        loading_process.setVisibility(View.VISIBLE);
                        loading_process.startAnimation(rotateAnimation);

                        Utils.showProgressDialog(mContext, "注册中......");
                    }

                    @Override
                    public void onNext(Boolean result)
                    {
                        // The emitter only sends true, so the success path below runs once per
                        // successful registration.
                        if (!result)
                        {
                            return;
                        }

                        loading_process.setVisibility(View.GONE);
                        loading_process.clearAnimation();
                        Utils.dismissProgressDialog();

                        // Shows a non-cancelable success dialog with a timeout of 5; pressing its
                        // positive button closes the dialog, returns RESULT_OK to the caller and
                        // finishes this screen.
                        AutoDismissDialog.Builder builder = new AutoDismissDialog.Builder(mContext)
                                .setStatusMessage("注册成功")
                                .setTimeout(5)
                                .setPositiveBtn(R.string.g_ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                        AutoDismissDialog dlg = builder.create();
                        dlg.setCancelable(false);
                        dlg.show();
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // The toast shows the exception's message first, then the spinner and
                        // progress dialog are cleared for every error type.
                        BaseActivity.showToast(e.getMessage());

                        loading_process.setVisibility(View.GONE);
                        loading_process.clearAnimation();
                        Utils.dismissProgressDialog();

                        // Only TdrException carries a server code, so other errors stop after the
                        // toast with no field focused.
                        if (!(e instanceof TdrException))
                        {
                            return;
                        }
                        TdrException tdrException = (TdrException) e;
                        int errorCode = tdrException.getErrorCode();
                        String errorMsg = tdrException.getErrorMsg();

                        // Code 1002 covers several format errors, so the exact errorMsg text
                        // decides whether the phone field or the ID field gets focus; any other
                        // text for this code focuses nothing.
                        if (errorCode == 1002)
                        {
                            if (errorMsg.equals("手机号格式有误"))
                            {
                                et_phone.setSelection(et_phone.length());
                                et_phone.requestFocus();
                            }
                            else if (errorMsg.equals("身份证号格式有误"))
                            {
                                et_idcard.setSelection(et_idcard.length());
                                et_idcard.requestFocus();
                            }

                        }

                        // Code 1202 and codes from 2100 up to 2198 empty the verification code
                        // field and focus it for a fresh entry.
                        if (errorCode == 1202 || (errorCode >= 2100 && errorCode < 2199))
                        {
                            et_verify_code.setText("");
                            et_verify_code.requestFocus();
                        }

                        // The remaining codes each move focus to one field: 2202 to the ID number,
                        // 2207 to the phone, and 2209 or 2301 to the name. These checks are
                        // independent, but each compares against a different value, so at most one
                        // of them matches.
                        if (errorCode == 2202)
                        {
                            et_idcard.setSelection(et_idcard.length());
                            et_idcard.requestFocus();
                        }
                        if (errorCode == 2207)
                        {
                            et_phone.setSelection(et_phone.length());
                            et_phone.requestFocus();
                        }
                        if (errorCode == 2209 || errorCode == 2301)
                        {
                            et_name.setSelection(et_name.length());
                            et_name.requestFocus();
                        }

                    }

                    @Override
                    public void onComplete()
                    {
                    }
                });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removes every pending tick and reset so no countdown message reaches the views of a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }
}
