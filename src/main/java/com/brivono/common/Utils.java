package com.brivono.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symetor.szeasybankone.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers. Those without a context parameter use App.getContext(); the dialog helpers
 * must run on the main thread.
 */
public class Utils {
    private static final String TAG = "Utils";

    private static ProgressDialog mProgressDialog;
    private static Dialog mProgressBarDialog;
    private static Context mProgressBarContext;
    private static ProgressBar mProgressBar;
    private static TextView mProgressText;

    // 银行代码 -> 银行名称（检测银行卡信息接口返回的 bank）
    private static final Map<String, String> BANKS = new HashMap<>();

    static {
        BANKS.put("ICBC", "中国工商银行");
        BANKS.put("ABC", "中国农业银行");
        BANKS.put("BOC", "中国银行");
        BANKS.put("CCB", "中国建设银行");
        BANKS.put("COMM", "交通银行");
        BANKS.put("PSBC", "中国邮政储蓄银行");
        BANKS.put("CMB", "招商银行");
        BANKS.put("CITIC", "中信银行");
        BANKS.put("CEB", "中国光大银行");
        BANKS.put("CMBC", "中国民生银行");
        BANKS.put("CIB", "兴业银行");
        BANKS.put("SPDB", "上海浦东发展银行");
        BANKS.put("GDB", "广发银行");
        BANKS.put("SPABANK", "平安银行");
        BANKS.put("HXBANK", "华夏银行");
    }

    /**
     * The manifest's versionName; "" if it cannot be read.
     */
    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The manifest's versionCode; 0 if it cannot be read.
     */
    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    private static PackageInfo getPackageInfo() {
        Context context = App.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo: " + e);
            return null;
        }
    }

    /**
     * Callable from any thread: off the main thread the toast is posted to it.
     */
    public static void showToast(final String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * One shared, not cancelable progress dialog; a second call replaces the first.
     */
    public static void showProgressDialog(Context context, String msg) {
        dismissProgressDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            dismissQuietly(mProgressDialog);
            mProgressDialog = null;
        }
    }

    /**
     * A spinner with an optional message (none if empty), shown and returned: the caller dismisses
     * it.
     */
    public static Dialog showCustomProgressDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        int padding = dp2px(20);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(msg)) {
            TextView text = new TextView(context);
            text.setText(msg);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
        }
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }

    /**
     * Shows the download progress, progress being a fraction (0.5 is half done). Repeated calls
     * update the same dialog while it shows for the same context.
     */
    public static void showCustomProgressBarDialog(Context context, float progress) {
        if (mProgressBarDialog == null || !mProgressBarDialog.isShowing() || mProgressBarContext != context) {
            dismissCustomProgressBarDialog();
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);

            int padding = dp2px(20);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            mProgressText = new TextView(context);
            layout.addView(mProgressText);
            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            mProgressBar.setMax(100);
            layout.addView(mProgressBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);
            dialog.show();
            mProgressBarDialog = dialog;
            mProgressBarContext = context;
        }
        int percent = Math.max(0, Math.min(100, (int) (progress * 100)));
        mProgressBar.setProgress(percent);
        mProgressText.setText("正在下载 " + percent + "%");
    }

    public static void dismissCustomProgressBarDialog() {
        if (mProgressBarDialog != null) {
            dismissQuietly(mProgressBarDialog);
            mProgressBarDialog = null;
            mProgressBarContext = null;
            mProgressBar = null;
            mProgressText = null;
        }
    }

    // The dialog's screen may be gone already.
    private static void dismissQuietly(Dialog dialog) {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "dismiss: " + e);
        }
    }

    /**
     * The Chinese characters of text in order (with the "·" of names such as 买买提·艾力), other
     * characters dropped; "" for null.
     */
    public static String getSumOfHanzi(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isHanzi(c) || c == '·') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isHanzi(char c) {
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    /**
     * Loose check: 11 digits, 1 then 3-9, without checking the carrier's number blocks.
     */
    public static boolean isMobileByNotExactly(String mobile) {
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    /**
     * 2 to 30 Chinese characters, parts of a name joined by "·" allowed; also fits bank names.
     */
    public static boolean isValidName(String name) {
        return name != null && name.length() >= 2 && name.length() <= 30
                && name.matches("[\u4e00-\u9fa5]+(·[\u4e00-\u9fa5]+)*");
    }

    /**
     * 18-character resident ID number: 17 digits and a check digit (0-9 or X, either case) that
     * matches the ISO 7064 MOD 11-2 sum of the first 17.
     */
    public static boolean isIDNumber(String idNumber) {
        if (idNumber == null || !idNumber.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String checkCodes = "10X98765432";
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNumber.charAt(i) - '0') * weights[i];
        }
        return checkCodes.charAt(sum % 11) == Character.toUpperCase(idNumber.charAt(17));
    }

    /**
     * 8 to 16 characters, only letters and digits, with at least one of each.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("(?=.*[0-9])(?=.*[A-Za-z])[0-9A-Za-z]{8,16}");
    }

    /**
     * 16 to 19 digits passing the Luhn check.
     */
    public static boolean isValidBankCardNo(String cardNo) {
        if (cardNo == null || !cardNo.matches("\\d{16,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        for (int i = cardNo.length() - 1; i >= 0; i--) {
            int d = cardNo.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    /**
     * Lower-case hex digest of text's UTF-8 bytes, e.g. stringToDigest("SHA-256", pwd); null for
     * an unknown algorithm.
     */
    public static String stringToDigest(String algorithm, String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "stringToDigest: " + e);
            return null;
        }
    }

    /**
     * Bank name for a bank code of the bank-card service (e.g. "ICBC" → 中国工商银行); "" for a
     * code not in the table.
     */
    public static String fetchBankInfo(String bankCode) {
        if (bankCode == null) {
            return "";
        }
        String name = BANKS.get(bankCode.toUpperCase());
        return name == null ? "" : name;
    }

    public static int getScreenWidth() {
        return App.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * dp to pixels, rounded.
     */
    public static int dp2px(float dp) {
        float density = App.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) that the photo's EXIF orientation asks for; 0 if
     * it has none or cannot be read.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "readPictureDegree: " + e);
            return 0;
        }
    }

    /**
     * A new bitmap rotated clockwise by degrees; the given one is left as it is.
     */
    public static Bitmap rotateBitmapDegree(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // 号段（前3位）
    private static final List<String> TELECOM = Arrays.asList("133", "149", "153", "162", "173",
            "174", "177", "180", "181", "189", "190", "191", "193", "199");
    private static final List<String> UNICOM = Arrays.asList("130", "131", "132", "145", "146",
            "155", "156", "166", "167", "171", "175", "176", "185", "186", "196");
    private static final List<String> MOBILE = Arrays.asList("134", "135", "136", "137", "138",
            "139", "147", "148", "150", "151", "152", "157", "158", "159", "172", "178", "182",
            "183", "184", "187", "188", "195", "197", "198");

    /**
     * Carrier of a mainland mobile number by its prefix: 1 中国电信, 2 中国联通, 3 中国移动, 0 unknown.
     */
    public static int getMobileName(String mobile) {
        if (mobile == null || mobile.length() < 4) {
            return 0;
        }
        String p3 = mobile.substring(0, 3);
        if (mobile.startsWith("1349")) {
            return 1;
        }
        if (p3.equals("170")) {
            // 虚拟运营商号段按第4位区分
            char c = mobile.charAt(3);
            if (c == '0' || c == '1' || c == '2') {
                return 1;
            } else if (c == '3' || c == '5' || c == '6') {
                return 3;
            } else {
                return 2;
            }
        }
        if (TELECOM.contains(p3)) {
            return 1;
        }
        if (UNICOM.contains(p3)) {
            return 2;
        }
        if (MOBILE.contains(p3)) {
            return 3;
        }
        return 0;
    }

    /**
     * JPEG (quality 100) Base64 without line breaks; null for a null bitmap.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Hex text (either case, even length) to bytes.
     */
    public static byte[] toByteArray(String hex) {
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Bytes to lower-case hex; "" for null.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
