/*
 * Collects a person's name, ID number and either phone number plus ICCID digits or bank card plus
 * issuing bank, then checks them and starts IdentityVerifyActivity. The "type" extra picks the
 * mode once in onCreate, and that mode decides which rows are shown, which checks checkDataValid
 * runs and which fields enable the verify button. Text watchers on the inputs keep the clear
 * buttons and the verify button in step with the text, and bank card edits trigger a background
 * lookup that fills in the bank name. In SIM mode, a click on verify first runs an RxJava request
 * that compares the ICCID digits against the server record; in bank mode, it starts the next
 * screen straight away.
 */
package com.symetor.szeasybankone.activity;

import com.brivono.net.NetConstants;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.App;
import com.symetor.szeasybankone.R;
import com.brivono.common.Log;
import com.brivono.common.Utils;
import com.brivono.exception.TdrException;
import com.brivono.net.NetRequestByOkHttpClient;
import com.brivono.rxjava.AndroidScheduler;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class UnLockActivity extends BaseActivity {

    private static final String TAG = "UnLockActivity";
    /**
     * The input fields are looked up in onCreate before any watcher or prefill touches them,
     * because the watchers read every field.
     */
    private EditText et_idcard; // 身份证号码
    private EditText et_name; // 办卡人姓名
    private EditText et_phone; // 手机号码
    private EditText et_bankcard; // 开户行卡号
    private EditText et_bank; // 开户行
    private EditText et_iccid; // ICCID后5位
    /**
     * Enabled only while all of the current mode's required fields are non-empty after trimming;
     * see updateViewsState.
     */
    private View btn_verify;

    /**
     * Each clear view is visible only while its field has text, and a click on it empties that
     * field.
     */
    private View idcard_del_view;
    private View name_del_view;
    private View phone_del_view;
    private View bankcard_del_view;
    private View bank_del_view;
    private View iccid_del_view;
    /**
     * Created in onSubscribe of the ICCID request and dismissed in onComplete or onError, so it
     * spans one network round trip.
     */
    private Dialog loadingDialog;


    /**
     * Read from the "type" extra with default 1, so a missing extra gives SIM mode; any value
     * other than 2 shows the SIM layout and runs the SIM checks.
     */
    private int mode; // 模式, 1：解封手机卡，2：解冻银行卡
    private TextView title_text_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate(): " + this);
        setContentView(R.layout.activity_un_lock);

        // The mode must be set before the prefill at the end of onCreate, because setText fires
        // the watchers and updateViewsState branches on mode.
        mode = getIntent().getIntExtra("type", 1);
        title_text_view = findViewById(R.id.title_text_view);
        TextView back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.VISIBLE);

        View sim_logo_layout = findViewById(R.id.sim_logo_layout);
        ImageView bankcard_logo_imageview = findViewById(R.id.bankcard_logo_imageview);
        TextView tip_textview = findViewById(R.id.tip_textview);
        et_idcard = findViewById(R.id.et_idcard);
        et_name = findViewById(R.id.et_name);

        View phone_layout = findViewById(R.id.phone_layout);
        et_phone = findViewById(R.id.et_phone);

        View iccid_layout = findViewById(R.id.iccid_layout);
        et_iccid = findViewById(R.id.et_iccid);

        View bankcard_layout = findViewById(R.id.bankcard_layout);
        et_bankcard = findViewById(R.id.et_bankcard);

        View bank_layout = findViewById(R.id.bank_layout);
        et_bank = findViewById(R.id.et_bank);

        btn_verify = findViewById(R.id.btn_verify);

        idcard_del_view = findViewById(R.id.idcard_del_view);
        name_del_view = findViewById(R.id.name_del_view);
        phone_del_view = findViewById(R.id.phone_del_view);
        bankcard_del_view = findViewById(R.id.bankcard_del_view);
        bank_del_view = findViewById(R.id.bank_del_view);
        iccid_del_view = findViewById(R.id.iccid_del_view);

        // et_bankcard gets its own watcher instead of textWatcher, so its edits run the bank
        // lookup rather than updateViewsState directly.
        et_idcard.addTextChangedListener(textWatcher);
        et_name.addTextChangedListener(textWatcher);
        et_phone.addTextChangedListener(textWatcher);
        et_bankcard.addTextChangedListener(bankCardNoTextWatcher);
        et_bank.addTextChangedListener(textWatcher);
        et_iccid.addTextChangedListener(textWatcher);

        View views[] = {back_btn, btn_verify,
                phone_del_view, bankcard_del_view, bank_del_view, idcard_del_view,
                name_del_view,
                iccid_del_view};
        for (View v : views) {
            v.setOnClickListener(this);
        }

        // Only the rows for the chosen mode are shown; the hidden fields still exist and are still
        // read by the validation and verify code.
        if (mode == 2) { // 解冻银行卡
            title_text_view.setText("解冻银行卡");
            bankcard_logo_imageview.setVisibility(View.VISIBLE);
            sim_logo_layout.setVisibility(View.GONE);
            bankcard_layout.setVisibility(View.VISIBLE);
            bank_layout.setVisibility(View.VISIBLE);
            phone_layout.setVisibility(View.GONE);
            iccid_layout.setVisibility(View.GONE);
        } else {
            title_text_view.setText("解封手机卡");
            bankcard_logo_imageview.setVisibility(View.GONE);
            sim_logo_layout.setVisibility(View.VISIBLE);
            bankcard_layout.setVisibility(View.GONE);
            bank_layout.setVisibility(View.GONE);
            phone_layout.setVisibility(View.VISIBLE);
            iccid_layout.setVisibility(View.VISIBLE);
        }

        // The listeners are already attached, so each setText here fires a watcher; a prefilled
        // card number of 16 or more digits starts a bank lookup at once.
        Intent it = getIntent(); //获得Intent对象
        et_name.setText(it.getStringExtra("idName"));
        et_idcard.setText(it.getStringExtra("idNumber"));
        et_phone.setText(it.getStringExtra("mobile"));
        et_bankcard.setText(it.getStringExtra("cardNumber"));
        et_bank.setText(it.getStringExtra("cardBank"));

        // In SIM mode with a prefilled phone, only the ICCID is likely still missing, so focus
        // goes there with the cursor at the end; otherwise the name field gets focus.
        if (mode == 1) {
            if (!et_phone.getText().toString().isEmpty()) {
                et_iccid.setSelection(et_iccid.getText().length());
                et_iccid.requestFocus();
            } else {
                et_name.requestFocus();
            }
        } else {
            // In bank mode the default focus is kept when a card number was passed in.
            if (et_bankcard.getText().toString().isEmpty()) {
                et_name.requestFocus();
            }
        }
    }

    /**
     * 检查数据是否有效
     */
    private boolean checkDataValid() {
        // Spaces are removed from the card number so that grouped input such as "6222 0212 3456
        // 7890" is checked as 16 digits.
        String idNumberStr = et_idcard.getText().toString().trim();
        String idNameStr = et_name.getText().toString().trim();
        String phoneStr = et_phone.getText().toString().trim();
        String bankCardNoStr = et_bankcard.getText().toString().trim().replace(" ", "");
        String bankStr = et_bank.getText().toString().trim();
        String iccid_str = et_iccid.getText().toString().trim();

        // The checks run in a fixed order (name, ID number, then the mode's own fields) and stop
        // at the first failure, focusing that field with the cursor at its end and showing a
        // toast.
        if (!Utils.isValidName(idNameStr)) {
            et_name.setSelection(et_name.length());
            et_name.requestFocus();
            showToast("请输入合法的姓名");
            return false;
        } else if (!Utils.isIDNumber(idNumberStr)) {
            et_idcard.setSelection(et_idcard.length());
            et_idcard.requestFocus();
            showToast("请输入正确的身份证号");
            return false;
        } else if (mode == 2) {
            if (!Utils.isValidBankCardNo(bankCardNoStr)) {
                et_bankcard.setSelection(et_bankcard.length());
                et_bankcard.requestFocus();
                showToast("请输入有效的银行卡号");
                return false;
            } else if (!Utils.isValidName(bankStr)) {
                et_bank.setSelection(et_bank.length());
                et_bank.requestFocus();
                showToast("请输入有效的发卡行");
                return false;
            }
        } else {
            if (!Utils.isMobileByNotExactly(phoneStr)) {
                et_phone.setSelection(et_phone.length());
                et_phone.requestFocus();
                showToast("请输入有效的手机号码");
                return false;
            } else if (iccid_str.length() != 5) {
                et_iccid.setSelection(et_iccid.length());
                et_iccid.requestFocus();
                showToast("ICCID后5位不能为空");
                return false;
            }
        }

        return true;
    }


    /**
     * 校验 ICCID 通过后的回调
     */
    interface checkValidICCIDCallback {
        /**
         * Called on the main thread from onNext only when the server check passes; it is not
         * called on any error.
         */
        public void onValid();
    }

    /**
     * Runs the phone lookup on the io scheduler and delivers the result on the main thread, with a
     * progress dialog for the whole request.
     */
    private void checkValidICCID(String phoneNumber, String idNumberStr, String idNameStr, String iccidStr, checkValidICCIDCallback callback) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Throwable {
                NetRequestByOkHttpClient mClient = new NetRequestByOkHttpClient();

                // 查询接口（手机卡解封调用）
                String rsp = mClient.postRequest(String.format(NetConstants.FetchPhoneLockedInfoURL, phoneNumber), new JSONObject().toJSONString());
                Log.i(TAG, "FetchPhoneLockedInfoURL： " + rsp);

                // accountType: 用户类型，企业:1
                JSONObject rspObject = JSONObject.parseObject(rsp);
                int resultCode = rspObject.getIntValue("resultCode");
                // A non-zero resultCode becomes a TdrException that carries the server's code and
                // message, which onError uses to pick a toast or a dialog.
                if (resultCode != 0) {
                    String errorMsg = rspObject.getString("errorMsg");
                    emitter.onError(new TdrException(resultCode, errorMsg));
                } else {
                    JSONObject respdata = rspObject.getJSONObject("respdata");

                    int accountType = respdata.getIntValue("accountType");
                    // Accounts with accountType 1 are rejected before any ICCID comparison.
                    if (accountType == 1) {
                        emitter.onError(new TdrException(-1, "该手机号为企业用户，暂不支持此操作"));
                    } else {
                        String idNumber = respdata.getString("idNumber");
                        String idName = respdata.getString("idName");
                        String iccid = respdata.getString("iccid");
                        // 去掉输入的最后一位，与服务端 ICCID 的后4位比较
                        String iccid_str = iccidStr.substring(0, iccidStr.length() - 1);

                        // When the server returns no ICCID, the check passes without any
                        // comparison.
                        if (TextUtils.isEmpty(iccid)) {
                            emitter.onNext(true);
                            emitter.onComplete();
                        } else {
                            if (!iccid_str.equalsIgnoreCase(iccid.substring(iccid.length() - 4))) {
                                emitter.onError(new TdrException(-1, "ICCID验证失败"));
                            } else {
                                emitter.onNext(true);
                                emitter.onComplete();
                            }
                        }
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidScheduler.mainThread())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the subscribing thread, which is the click handler's
                        // thread here, so the dialog shows before the request starts.
                        loadingDialog = Utils.showCustomProgressDialog(mContext, "");
                    }

                    @Override
                    public void onNext(Boolean result) {
                        // The dialog stays open here; it is dismissed in onComplete, which the
                        // emitter sends right after onNext.
                        if (callback != null) {
                            callback.onValid();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // Any exception thrown inside subscribe, such as a JSON parse failure,
                        // reaches here as a plain Throwable and gets the generic server-error
                        // toast.
                        TdrException exception = e instanceof TdrException ? (TdrException) e : null;
                        if (exception == null) {
                            showToast("服务器异常，请稍后重试");
                            return;
                        }
                        int errorCode = exception.getErrorCode();
                        String errorMsg = exception.getErrorMsg();
                        // Only for error codes 2206 and 2204 does a dialog appear whose confirm
                        // button calls App.exit(1) and closes this screen; every other
                        // TdrException just shows its message in a toast.
                        if (errorCode == 2206 || errorCode == 2204) {
                            showDialog("提示", errorMsg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ((App) getApplication()).exit(1);
                                            finish();
                                        }
                                    },
                                    null);
                        } else {
                            showToast(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                })
        ;
    }

    /**
     * 处理验证
     */
    private void processVerify() {
        // The keyboard is hidden before validation, so the toasts and the next screen are not
        // covered by it.
        setHideKey();

        if (!checkDataValid()) {
            return;
        }

        // The ID number is upper-cased before it is passed on, so a trailing lower-case x is sent
        // as X.
        String idcardStr = et_idcard.getText().toString().trim().toUpperCase();
        String nameStr = et_name.getText().toString().trim();
        String phoneStr = et_phone.getText().toString().trim();
        String bankCardNoStr = et_bankcard.getText().toString().trim().replace(" ", "");
        String bankStr = et_bank.getText().toString().trim();
        String iccid_str = et_iccid.getText().toString().trim();

        // Bank mode passes the hidden ICCID field unchanged, while SIM mode passes only the first
        // four of the five typed characters, the same part that was compared with the server.
        if (mode == 2) {
            Intent it = new Intent(mContext, IdentityVerifyActivity.class);
            it.putExtra("idNumber", idcardStr);
            it.putExtra("idName", nameStr);
            it.putExtra("type", mode);
            it.putExtra("mobile", phoneStr);
            it.putExtra("iccid", iccid_str);
            it.putExtra("cardNumber", bankCardNoStr);
            it.putExtra("cardBank", bankStr);
            startActivity(it);
        } else {
            // The strings are captured as effectively final locals, so the callback uses the
            // values from this click even if the fields change during the request.
            checkValidICCID(phoneStr, idcardStr, nameStr, iccid_str, new checkValidICCIDCallback() {
                @Override
                public void onValid() {
                    Intent it = new Intent(mContext, IdentityVerifyActivity.class);
                    it.putExtra("idNumber", idcardStr);
                    it.putExtra("idName", nameStr);
                    it.putExtra("type", mode);
                    it.putExtra("mobile", phoneStr);
                    String iccid = iccid_str.substring(0, iccid_str.length() - 1);
                    it.putExtra("iccid", iccid);
                    it.putExtra("cardNumber", bankCardNoStr);
                    it.putExtra("cardBank", bankStr);
                    startActivity(it);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the eight views registered in onCreate reach this switch; clicks from any other
        // view fall through with no effect.
        switch (v.getId()) {
            case R.id.back_btn:
                setHideKey();
                finish();
                break;
            case R.id.btn_verify:
                processVerify();
                break;
            case R.id.phone_del_view:
                // Clearing a field fires its watcher, which then hides this clear view and may
                // disable the verify button.
                et_phone.setText("");
                break;
            case R.id.bankcard_del_view:
                et_bankcard.setText("");
                break;
            case R.id.bank_del_view:
                et_bank.setText("");
                break;
            case R.id.idcard_del_view:
                et_idcard.setText("");
                break;
            case R.id.name_del_view:
                et_name.setText("");
                break;
            case R.id.iccid_del_view:
                et_iccid.setText("");
                break;
        }
    }


    /**
     * Shared by every input except the card number; only afterTextChanged does work, so the
     * refresh sees the final text.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateViewsState();
        }
    };

    /**
     * Separate from textWatcher so that card edits run the bank lookup; updateBankViewsState_bak
     * removes and re-adds this same instance while it reformats the text.
     */
    private TextWatcher bankCardNoTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateBankViewsState();
        }
    };

    /**
     * 更新视图控件状态
     */
    private void updateViewsState() {
        // The fields are read again from scratch on each change, so the result depends only on the
        // current text and not on which field changed.
        String idcardStr = et_idcard.getText().toString().trim();
        String nameStr = et_name.getText().toString().trim();
        String phoneStr = et_phone.getText().toString().trim();
        String bankCardNoStr = et_bankcard.getText().toString().trim().replace(" ", "");
        String bankStr = et_bank.getText().toString().trim();
        String iccid_str = et_iccid.getText().toString().trim();

        idcard_del_view.setVisibility(TextUtils.isEmpty(idcardStr) ? View.GONE : View.VISIBLE);
        name_del_view.setVisibility(TextUtils.isEmpty(nameStr) ? View.GONE : View.VISIBLE);
        phone_del_view.setVisibility(TextUtils.isEmpty(phoneStr) ? View.GONE : View.VISIBLE);
        bankcard_del_view.setVisibility(TextUtils.isEmpty(bankCardNoStr) ? View.GONE : View.VISIBLE);
        bank_del_view.setVisibility(TextUtils.isEmpty(bankStr) ? View.GONE : View.VISIBLE);
        iccid_del_view.setVisibility(TextUtils.isEmpty(iccid_str) ? View.GONE : View.VISIBLE);

        // Mode 2 needs the card number, bank, ID number and name; mode 1 needs the phone, ICCID,
        // ID number and name. For any other mode the button state is left as it is.
        if (mode == 2) {
            if (TextUtils.isEmpty(bankCardNoStr) || TextUtils.isEmpty(bankStr)
                    || TextUtils.isEmpty(idcardStr) || TextUtils.isEmpty(nameStr)) {
                btn_verify.setEnabled(false);
            } else {
                btn_verify.setEnabled(true);
            }
        } else if (mode == 1) {
            if (TextUtils.isEmpty(phoneStr) || TextUtils.isEmpty(iccid_str)
                    || TextUtils.isEmpty(idcardStr) || TextUtils.isEmpty(nameStr)) {
                btn_verify.setEnabled(false);
            } else {
                btn_verify.setEnabled(true);
            }
        }
    }


    /**
     * 更新视图控件状态
     */
    private void updateBankViewsState() {
        // Only the card field's clear view is updated here; updateViewsState runs for card edits
        // only when another field changes, such as et_bank updates set from this path.
        String bankCardNoStr = et_bankcard.getText().toString();
        Log.i(TAG, "updateViewsState bankcardStr: " + bankCardNoStr);

        bankCardNoStr = bankCardNoStr.trim().replace(" ", "");
        bankcard_del_view.setVisibility(TextUtils.isEmpty(bankCardNoStr) ? View.GONE : View.VISIBLE);
        // Example: "6222 0212 3456 7890" strips to 16 digits and starts a lookup, while 15 digits
        // clear the bank name; each keystroke at 16 digits or more starts another lookup.
        if (bankCardNoStr.length() >= 16) {
            checkBankCardInfo(bankCardNoStr);
        } else {
            // The bank name is cleared through mHandler.post rather than inline, so it runs after
            // the current text-change callback returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    et_bank.setText("");
                }
            });
        }
    }

    /**
     * 更新视图控件状态
     */
    private void updateBankViewsState_bak() {
        // The cursor positions are saved before setText, which resets the selection.
        int startIndex = et_bankcard.getSelectionStart();
        int endIndex = et_bankcard.getSelectionEnd();

        String bankCardNoStr = et_bankcard.getText().toString().trim().replace(" ", "");
        // Only edits made while the field has focus and holds at least 4 digits are regrouped, so
        // programmatic prefill is not reformatted while the field is unfocused.
        if(et_bankcard.hasFocus() && bankCardNoStr.length() >= 4){
            // The watcher is removed during setText; otherwise the rewrite would call this method
            // again without end.
            et_bankcard.removeTextChangedListener(bankCardNoTextWatcher);

            // 每4位插入一个空格
            String ss = "";
            // A space follows every fourth digit, including the last group: "12345678" becomes
            // "1234 5678 ".
            for (int i = 0; i < bankCardNoStr.length(); i++) {
                char c = bankCardNoStr.charAt(i);

                ss += c;
                if ((i + 1) % 4 == 0) {
                    ss += " ";
                }
            }
            bankCardNoStr = ss;
            et_bankcard.setText(bankCardNoStr);

            // When the text ends with a space, the saved cursor moves one place right; typing the
            // fourth digit takes "1234" with the cursor at 4 to "1234 " with the cursor at 5.
            if(ss.charAt(ss.length()-1) == " ".charAt(0)){
                startIndex ++;
                endIndex ++;
            }
            et_bankcard.setSelection(startIndex,endIndex);

            // The watcher is attached again only after the new text and selection are in place.
            et_bankcard.addTextChangedListener(bankCardNoTextWatcher);
        }

        Log.i(TAG, "updateViewsState bankcardStr: " + bankCardNoStr);

        // The grouped text has its spaces stripped again, so the length check and the lookup use
        // the plain digits, as in updateBankViewsState.
        bankCardNoStr = bankCardNoStr.trim().replace(" ", "");
        bankcard_del_view.setVisibility(TextUtils.isEmpty(bankCardNoStr) ? View.GONE : View.VISIBLE);
        if (bankCardNoStr.length() >= 16) {
            checkBankCardInfo(bankCardNoStr);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    et_bank.setText("");
                }
            });
        }
    }

    /**
     * Each call starts a new thread, so several lookups can be in flight while the user types;
     * their results apply only if the card text still matches.
     */
    private void checkBankCardInfo(String bankCardNoStr) {
        bankCardNoStr = bankCardNoStr.trim().replace(" ", "");
        String finalBankCardNoStr = bankCardNoStr;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetRequestByOkHttpClient mClient = new NetRequestByOkHttpClient();
                    // The digits are put into the URL of a GET request; the response's resultCode,
                    // stat, validated and bank fields decide what happens.
                    String rsp = mClient.get(String.format(NetConstants.CheckBankCardInfoURL, finalBankCardNoStr));
                    JSONObject rspObject = JSONObject.parseObject(rsp);
                    Log.i(TAG, "checkBankCardInfo： " + rsp);
                    if (rspObject != null) {
                        int resultCode = rspObject.getIntValue("resultCode");
                        // A resultCode of -1 leaves the bank field unchanged.
                        if (-1 == resultCode) {
                            String errorMsg = rspObject.getString("errorMsg");
                        } else {
                            String stat = rspObject.getString("stat");
                            // stat is compared without regard to case, so "OK" and "ok" both go on
                            // to the validated check.
                            if (stat.toLowerCase().equals("ok")) {
                                boolean validated = rspObject.getBoolean("validated");
                                if (!validated) {
                                    // A card the service reports as not validated clears the bank
                                    // name, but only if the field still holds the same number.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 只采用当前卡号的查询结果
                                            if (finalBankCardNoStr.equals(et_bankcard.getText().toString().trim().replace(" ", ""))) {
                                                et_bank.setText("");
                                            }
                                        }
                                    });
                                } else {
                                    String bankcode = rspObject.getString("bank");
                                    // The bank code from the response is turned into a display
                                    // name on this background thread, before the UI post.
                                    String bankName = Utils.fetchBankInfo(bankcode);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (finalBankCardNoStr.equals(et_bankcard.getText().toString().trim().replace(" ", ""))) {
                                                et_bank.setText(bankName);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Network and parse failures end here, so the bank field keeps whatever it
                    // held before the lookup.
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
