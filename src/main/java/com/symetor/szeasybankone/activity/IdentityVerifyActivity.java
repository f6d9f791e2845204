/*
 * Runs the face-verification step: reads the customer's details from the launching intent, starts
 * a liveness capture (request 0), then crops the returned face, shrinks it to a JPEG of at most
 * 40K and base64-encodes it. processIdentityVerify posts that image with location and either phone
 * or bank-card data from an RxJava IO thread, and maps the reply onto the main thread for
 * updateResultView to render. The OCR button opens SelectOCRImageActivity (request 1) with the
 * server's businessSN, and its result goes through the same updateResultView. The verify-finished
 * flag, the last rendered result, the fail code and businessSN are saved across recreation, so a
 * restored screen shows the result again instead of restarting capture.
 */
package com.symetor.szeasybankone.activity;

import com.brivono.net.NetConstants;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.App;
import com.symetor.szeasybankone.R;
import com.sensetime.liveness.silent.SilentLivenessActivity;
import com.sensetime.liveness.silent.SilentLivenessImageHolder;
import com.brivono.common.Log;
import com.brivono.common.Preferences;
import com.brivono.common.Utils;
import com.brivono.exception.TdrException;
import com.brivono.net.NetRequestByOkHttpClient;
import com.brivono.rxjava.AndroidScheduler;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 人脸核验界面
 */

public class IdentityVerifyActivity extends BaseActivity {
    public static final String TAG = "IdentityVerifyActivity";
    private Button returnMainBtn, retryBtn, ocrBtn;
    private TextView status_textview, result_textview, textview_customer, textview_phone,
            textview_bankcard, textview_bank, tip_view, location_view;
    private View phone_layout, bank_layout,data_layout;
    private ImageView status_imageview;
    private View back_btn;
    /**
     * Filled from the intent in initData; type 2 selects the bank-card rows and request fields,
     * and any other value selects the phone ones.
     */
    private String name, idNumber, mobile, cardNumber, cardBank, iccid;
    private int type;
    /**
     * Base64 JPEG of the cropped face; onActivityResult sets it just before processIdentityVerify
     * reads it into the request.
     */
    private String image1;
    /**
     * Set on the IO thread as soon as a server reply arrives, even one with a non-zero resultCode,
     * so a recreated screen does not launch capture again.
     */
    private boolean mVerifyFinished;
    /**
     * These three mirror the arguments of the latest updateResultView call, so that
     * onSaveInstanceState can store what is on screen.
     */
    private int lastResult;
    private String lastMsg, lastTip, mFailReasonCode;
    /**
     * Comes from the server reply's respdata and is passed on to the OCR screen.
     */
    private String businessSN;
    private Dialog loadingDialog;

    /**
     * The customer fields are not saved because initData reads them from the intent again on every
     * onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState(): " + this);
        outState.putBoolean("mVerifyFinished", mVerifyFinished);
        outState.putInt("lastResult", lastResult);
        outState.putString("lastMsg", lastMsg);
        outState.putString("lastTip", lastTip);
        outState.putString("mFailReasonCode", mFailReasonCode);
        outState.putString("businessSN", businessSN);
    }

    /**
     * initView must run before initData, because initData writes into the views that initView
     * looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate(): " + this);
        setContentView(R.layout.activity_identity_verify);
        initView();
        initData();

        // A restored screen whose verification had finished is redrawn from the saved values;
        // without saved state, or before any reply, capture starts at once.
        if (savedInstanceState != null) {
            boolean verifyFinished = savedInstanceState.getBoolean("mVerifyFinished");
            Log.i(TAG, "read savedInstanceState: , mVerifyFinished: " + verifyFinished);
            int lastResult = savedInstanceState.getInt("lastResult");
            String lastMsg = savedInstanceState.getString("lastMsg");
            String lastTip = savedInstanceState.getString("lastTip");
            this.mFailReasonCode = savedInstanceState.getString("mFailReasonCode");
            this.businessSN = savedInstanceState.getString("businessSN");

            if (!verifyFinished) {
                activeFace();
            } else {
                updateResultView(lastResult, lastMsg, lastTip);
            }
        } else {
            activeFace();
        }
    }

    /**
     * Swaps the shared title bar for a standalone back button; data_layout stays hidden until
     * updateResultView shows it.
     */
    private void initView() {
        findViewById(R.id.titlebar).setVisibility(View.GONE);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.VISIBLE);
        back_btn.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text_view)).setText("");
        location_view = findViewById(R.id.location_view);
        location_view.setVisibility(View.GONE);
        data_layout = findViewById(R.id.data_layout);
        phone_layout = findViewById(R.id.phone_layout);
        bank_layout = findViewById(R.id.bank_layout);
        status_imageview = findViewById(R.id.status_imageview);
        result_textview = findViewById(R.id.result_textview);
        status_textview = findViewById(R.id.status_textview);
        textview_customer = findViewById(R.id.textview_customer);
        textview_phone = findViewById(R.id.textview_phone);
        textview_bankcard = findViewById(R.id.textview_bankcard);
        textview_bank = findViewById(R.id.textview_bank);
        tip_view = findViewById(R.id.tip_view);
        returnMainBtn = findViewById(R.id.return_main_btn);
        returnMainBtn.setOnClickListener(this);
        retryBtn = findViewById(R.id.retry_btn);
        retryBtn.setOnClickListener(this);
        ocrBtn = findViewById(R.id.ocr_btn);
        ocrBtn.setOnClickListener(this);
        data_layout.setVisibility(View.GONE);
    }

    /**
     * type defaults to 1 when the extra is missing, so that case shows the phone row.
     */
    private void initData() {
        Intent intent = getIntent();
        name = intent.getStringExtra("idName");
        mobile = intent.getStringExtra("mobile");
        idNumber = intent.getStringExtra("idNumber");
        type = intent.getIntExtra("type", 1);
        cardNumber = intent.getStringExtra("cardNumber");
        cardBank = intent.getStringExtra("cardBank");
        iccid = intent.getStringExtra("iccid");

        textview_customer.setText(name);
        if (type == 2) {
            phone_layout.setVisibility(View.GONE);
            bank_layout.setVisibility(View.VISIBLE);
            textview_bankcard.setText(cardNumber);
            textview_bank.setText(cardBank);
        } else {
            phone_layout.setVisibility(View.VISIBLE);
            bank_layout.setVisibility(View.GONE);
            textview_phone.setText(mobile);
        }
    }

    /**
     * The city from preferences is passed to the liveness screen; the result returns under request
     * code 0.
     */
    private void activeFace() {
        String city = Preferences.getCity();
        Intent intent = new Intent(mContext, SilentLivenessActivity.class);
        intent.putExtra("city", city);
        startActivityForResult(intent, 0);
    }

    /**
     * Retry only leaves this screen through onBackPressed; the OCR result comes back under request
     * code 1.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.ocr_btn:
                Intent intent = new Intent(mContext, SelectOCRImageActivity.class);
                intent.putExtra("businessSN", businessSN);
                startActivityForResult(intent, 1);
                break;
            case R.id.return_main_btn:
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
                break;
            case R.id.retry_btn:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Size is in KiB, with the integer and fractional parts added; for example 51,712 bytes gives
     * 50 + 512/1024 = 50.5. The quality drops by 10 per pass (100, 90, 80, ...), and the buffer is
     * re-encoded each time until it is 40K or less. The bytes returned are the last encoding. The
     * bitmap passed in is recycled here, so the caller must not use it afterwards.
     */
    private byte[] getMatchRequestBitmap(Bitmap src) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 100, os);
        int length = os.toByteArray().length;
        float size = length / 1024 + ((float) (length % 1024)) / 1024;
        Log.i(TAG, "src bitmap 'size: " + (src.getRowBytes() * src.getHeight()));
        Log.i(TAG, String.format("src fileLength: %d, fileSize: %.2fK", length, size));
        // dest is the same bitmap as src, so each pass re-encodes the original pixels at a lower
        // quality rather than compressing an already compressed image.
        Bitmap dest = src;
        int quality = 100;
        // 逐步降低 JPEG 质量，直到不超过 40K
        while (size > 40) {
            quality -= 10;
            os.reset();
            dest.compress(Bitmap.CompressFormat.JPEG, quality, os);
            length = os.toByteArray().length;
            size = length / 1024 + ((float) (length % 1024)) / 1024;
            Log.i(TAG, String.format("after compress quality:%d, dest fileLength: %d, fileSize: %.2fK", quality, length, size));
        }
        src.recycle();
        dest.recycle();
        return os.toByteArray();
    }

    /**
     * Does nothing for a null array or an empty path; otherwise it writes the whole array over any
     * existing file and logs the resulting length.
     */
    protected void saveArrayToFile(byte[] array, String filePath) {
        if (array == null || TextUtils.isEmpty(filePath)) return;
        try {
            File file = new File(filePath);
            // For a missing file, createNewFile is tried only when mkdirs reports that it created
            // the parent directories; otherwise execution goes on, and FileOutputStream creates
            // the file itself.
            if (!file.exists() && file.getParentFile().mkdirs() && !file.createNewFile()) return;
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(array);
            bos.close();
            long length = new File(filePath).length();
            float size = length / 1024 + ((float) (length % 1024)) / 1024;
            Log.i(TAG, String.format("saveArrayToFile, fileLength: %d, fileSize: %.2fK", length, size));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request 0 is the liveness capture and request 1 is the OCR screen; an OCR result is read
     * only when that screen returns RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                byte[] imageData = SilentLivenessImageHolder.getImageData();
                // A successful capture with no image bytes does nothing, leaving the screen
                // without a result view.
                if (imageData != null && imageData.length > 0) {
                    Bitmap source = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    Rect rect = SilentLivenessImageHolder.getFaceRect();
                    // The face rectangle is clamped to the bitmap. For example, (-10, 20, 700,
                    // 500) on a 640x480 image becomes (0, 20, 640, 480), giving a 640x460 crop.
                    int left = rect.left < 0 ? 0 : rect.left;
                    int top = rect.top < 0 ? 0 : rect.top;
                    int right = rect.right > source.getWidth() ? source.getWidth() : rect.right;
                    int bottom = rect.bottom > source.getHeight() ? source.getHeight() : rect.bottom;
                    Bitmap face = Bitmap.createBitmap(source, left, top, right - left, bottom - top);
                    byte[] array = getMatchRequestBitmap(face);
                    if (array != null) {
                        // NO_WRAP omits line breaks, so the string can go straight into a single
                        // JSON value.
                        image1 = Base64.encodeToString(array, Base64.NO_WRAP);
                        processIdentityVerify();
                    }
                }
            } else if (resultCode == 2) {
                // The permission names are taken from between the first and the last newline; for
                // example, "x\nCamera\ny" yields "Camera".
                String error = data.getStringExtra("error");
                int index1 = error.indexOf("\n");
                int index2 = error.lastIndexOf("\n");
                String permissions = data.getStringExtra("error").substring(index1 + 1, index2);
                updateResultView(1, String.format(getString(R.string.txt_lack_permission), permissions), "");
            } else if (resultCode == 3) {
                updateResultView(1, String.format(getString(R.string.txt_lack_permission), "相机"), "");
            } else if (resultCode == 4) {
                updateResultView(1, String.format(getString(R.string.txt_lack_permission), "存储"), "");
            } else {
                onBackPressed();
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            int result = data.getIntExtra("result", 0);
            String msg = data.getStringExtra("failReasonDesc");
            String tip = data.getStringExtra("statusTipMessage");
            // Set before updateResultView runs, because that method picks the failure buttons from
            // this code.
            mFailReasonCode = data.getStringExtra("failReasonCode");
            updateResultView(result, msg, tip);
        }
    }

    /**
     * Everything inside create runs on an IO scheduler thread, including the blocking POST, and
     * the observer callbacks run on the main thread. Exceptions thrown in the block, such as
     * network or parse failures, reach onError as non-TdrException errors.
     */
    private void processIdentityVerify() {
        Observable.create((ObservableOnSubscribe<JSONObject>) emitter -> {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("idNumber", idNumber);
            jsonObject.put("idName", name);
            jsonObject.put("type", type);

            // The position is sent as "latitude|longitude" in a single string.
            jsonObject.put("position", (Preferences.getLatitude() + "|" + Preferences.getLongitude()));
            jsonObject.put("positionAddress", Preferences.getAddress());
            jsonObject.put("cityCode", Preferences.getCityCode());
            jsonObject.put("areaCode", Preferences.getAdCode());
            jsonObject.put("image1", image1);
            if (type == 2) {
                jsonObject.put("cardNumber", cardNumber);
                jsonObject.put("cardBank", cardBank);
            } else {
                jsonObject.put("mobile", mobile);
                jsonObject.put("carrierNo", 0);
                jsonObject.put("iccid", iccid);

            }
            Log.i(TAG, "核验 req： " + jsonObject.toJSONString());
            String rsp = new NetRequestByOkHttpClient().postRequest(NetConstants.UnlockAuthExtURL, jsonObject.toJSONString());
            Log.i(TAG, "核验 rsp： " + rsp);

            mVerifyFinished = true;
            JSONObject rspObject = JSONObject.parseObject(rsp);
            int resultCode = rspObject.getIntValue("resultCode");
            // A non-zero resultCode ends the stream through onError with the server's code and
            // message, and onNext is never called.
            if (resultCode != 0) {
                String errorMsg = rspObject.getString("errorMsg");
                emitter.onError(new TdrException(resultCode, errorMsg));
            } else {
                JSONObject respdata = rspObject.getJSONObject("respdata");
                businessSN = respdata.getString("businessSN");
                int businessStatus = respdata.getIntValue("businessStatus");
                String statusDesc = respdata.getString("statusDesc");
                String statusTipMessage = respdata.getString("statusTipMessage");
                String failReasonDesc = respdata.getString("failReasonDesc");
                String failReasonCode = respdata.getString("failReasonCode");
                // Missing texts become empty strings, so updateResultView can call contains on msg
                // without hitting null.
                if (failReasonDesc == null) failReasonDesc = "";
                if (statusTipMessage == null) statusTipMessage = "";
                if (failReasonCode == null) failReasonCode = "";

                JSONObject resultObject = new JSONObject();
                // Status 1 maps to a failure (result 1) that carries the fail code, and 2 or 3 map
                // to submitted (result 0). Any other status emits an empty object, which onNext
                // reads as result 0 with null texts.
                if (businessStatus == 1) {
                    resultObject.put("result", 1);
                    resultObject.put("msg", failReasonDesc);
                    resultObject.put("tip", statusTipMessage);
                    resultObject.put("failReasonCode", failReasonCode);
                } else if (businessStatus == 2 || businessStatus == 3) {
                    resultObject.put("result", 0);
                    resultObject.put("msg", failReasonDesc);
                    resultObject.put("tip", statusTipMessage);
                }
                emitter.onNext(resultObject);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidScheduler.mainThread()).subscribe(new Observer<JSONObject>() {
            @Override
            public void onSubscribe(Disposable d) {
                // subscribe is called from the main thread in onActivityResult, and onSubscribe
                // runs on that thread, so the dialog appears before the background work starts.
                loadingDialog = Utils.showCustomProgressDialog(mContext, "提交中，请稍候...");
            }

            @Override
            public void onNext(JSONObject jsonObject) {
                Log.i(TAG, "onNext(): " + jsonObject);
                int result = jsonObject.getIntValue("result");
                String msg = jsonObject.getString("msg");
                String tip = jsonObject.getString("tip");
                // For results without a failReasonCode key this stores null, and updateResultView
                // then treats null the same as an empty code.
                mFailReasonCode = jsonObject.getString("failReasonCode");
                updateResultView(result, msg, tip);
            }

            @Override
            public void onError(Throwable e) {
                Log.i(TAG, "onError(): " + e.getMessage());
                // Errors end the stream without onComplete, so the dialog has to be dismissed
                // here.
                loadingDialog.dismiss();
                TdrException exception = e instanceof TdrException ? (TdrException) e : null;
                if (exception == null) {
                    updateResultView(1, "服务器异常，请稍后重试", "");
                    return;
                }

                int errorCode = exception.getErrorCode();
                String errorMsg = exception.getErrorMsg();

                // For these two codes the server message is shown in a dialog, and confirming it
                // exits the app with code 1 and finishes this screen instead of showing a result.
                if (errorCode == 2206 || errorCode == 2204) {
                    showDialog("提示", errorMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((App) getApplication()).exit(1);
                            finish();
                        }
                    }, null);
                } else if (errorCode == 2303) {
                    // 2303 has its own branch in updateResultView, which splits the message into a
                    // title and a tip.
                    updateResultView(2303, exception.getErrorMsg(), "");
                } else {
                    updateResultView(1, exception.getErrorMsg(), "");
                }
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "onComplete()");
                // Runs only after onNext on the success path; the error path dismisses the dialog
                // itself.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Stores the arguments for onSaveInstanceState and hides the back button, so the user leaves
     * through the result buttons. A result value outside 0, 1, 2 and 2303 changes only those
     * fields and the back button. processIdentityVerify never produces 2 here; it can arrive from
     * the OCR screen.
     */
    private void updateResultView(int result, String msg, String tip) {
        lastResult = result;
        lastMsg = msg;
        lastTip = tip;
        back_btn.setVisibility(View.GONE);
        switch (result) {
            case 0://已提交
                result_textview.setTextColor(mContext.getResources().getColor(R.color.text_light_orange));
                result_textview.setText("已提交");
                status_textview.setText(msg);
                status_imageview.setBackgroundResource(R.mipmap.yellow_head_bg);
                tip_view.setText(tip);
                data_layout.setVisibility(View.VISIBLE);
                returnMainBtn.setVisibility(View.VISIBLE);
                retryBtn.setVisibility(View.GONE);
                ocrBtn.setVisibility(View.GONE);
                break;
            case 1://核验失败
                result_textview.setTextColor(mContext.getResources().getColor(R.color.txt_lowpower));
                // The network message and permission messages replace the headline, and the status
                // and tip lines are cleared.
                if ("网络异常，请检查网络连接".equals(msg) || msg.contains("使用该功能需要以下权限")) {
                    result_textview.setText(msg);
                    status_textview.setText("");
                    tip_view.setText("");
                } else {
                    result_textview.setText("核验失败");
                    status_textview.setTextColor(mContext.getResources().getColor(R.color.txt_lowpower));
                    status_textview.setText(msg);
                    tip_view.setText(tip);
                }
                status_imageview.setBackgroundResource(R.mipmap.verify_fail2);
                data_layout.setVisibility(View.VISIBLE);
                returnMainBtn.setVisibility(View.VISIBLE);
                // Buttons depend on the fail code: "4001" shows the OCR button; "4003" or "4005"
                // show it relabelled "重新上传"; an empty code, null, or one not starting with "400"
                // (for example "5001") shows retry; any other "400" code (for example "4002")
                // shows neither.
                if ("4001".equals(mFailReasonCode)) {
                    retryBtn.setVisibility(View.GONE);
                    ocrBtn.setVisibility(View.VISIBLE);
                } else if ("4003".equals(mFailReasonCode) || "4005".equals(mFailReasonCode)) {
                    retryBtn.setVisibility(View.GONE);
                    ocrBtn.setText("重新上传");
                    ocrBtn.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(mFailReasonCode) || !mFailReasonCode.startsWith("400")) {
                    retryBtn.setVisibility(View.VISIBLE);
                    ocrBtn.setVisibility(View.GONE);
                } else {
                    retryBtn.setVisibility(View.GONE);
                    ocrBtn.setVisibility(View.GONE);
                }
                break;
            case 2://核验成功
                result_textview.setTextColor(mContext.getResources().getColor(R.color.label_green));
                result_textview.setText("核验成功");
                status_textview.setText("");
                status_imageview.setBackgroundResource(R.mipmap.verify_correct2);
                // With exactly two parts the second one is shown, otherwise the first: "A|B" shows
                // "B", "A" shows "A", and "A|B|C" shows "A".
                String[] array = msg.split("\\|");
                if (array.length == 2) {
                    msg = array[1];
                } else {
                    msg = array[0];
                }
                tip_view.setText(msg);
                data_layout.setVisibility(View.VISIBLE);
                returnMainBtn.setVisibility(View.VISIBLE);
                retryBtn.setVisibility(View.GONE);
                ocrBtn.setVisibility(View.GONE);
                break;
            case 2303://核验失败
                result_textview.setTextColor(mContext.getResources().getColor(R.color.txt_lowpower));
                result_textview.setText("核验失败");
                status_textview.setTextColor(mContext.getResources().getColor(R.color.txt_lowpower));
                // "T|H" puts T in the status line and H in the tip; any other split shows only the
                // first part, with an empty tip.
                String[] array1 = msg.split("\\|");
                String title;
                String tip1 = "";
                if (array1.length == 2) {
                    title = array1[0];
                    tip1 = array1[1];
                } else {
                    title = array1[0];
                }
                status_textview.setText(title);
                tip_view.setText(tip1);
                status_imageview.setBackgroundResource(R.mipmap.verify_fail2);
                data_layout.setVisibility(View.VISIBLE);
                returnMainBtn.setVisibility(View.VISIBLE);
                retryBtn.setVisibility(View.GONE);
                ocrBtn.setVisibility(View.GONE);
                break;
        }
    }
}
