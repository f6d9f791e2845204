package com.symetor.szeasybankone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.symetor.szeasybankone.App;
import com.sensetime.liveness.silent.StatusBarUtil;

/**
 * Parent of every screen: it keeps the context and a main-thread handler, colours the status bar
 * once the content is set, and offers dialogs, toasts and keyboard hiding.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Screens of this app between onStart and onStop; above 0 the app is in front.
     */
    private static int sStartedCount;

    protected Activity mContext;
    protected Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setHandler();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so its content view exists for the offset view.
        customStatusBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        sStartedCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        sStartedCount--;
    }

    protected void setHandler() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    protected void customStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtil.setColor(this, 0xFF2B7CF6, 0);
            StatusBarUtil.setDarkMode(this);
        }
    }

    /**
     * The id of a view that must stay below a transparent status bar, or 0 for none.
     */
    protected int getNeedOffsetViewLayout() {
        return 0;
    }

    /**
     * Moves the view named by getNeedOffsetViewLayout down by the status bar's height.
     */
    protected void updateNeedOffsetViewLayout() {
        int id = getNeedOffsetViewLayout();
        View view = id == 0 ? null : findViewById(id);
        if (view == null) {
            return;
        }
        int statusBarHeight = 0;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resId);
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin += statusBarHeight;
            view.setLayoutParams(lp);
        } else {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + statusBarHeight,
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public void showDialog(String title, String msg, DialogInterface.OnClickListener positiveListener,
                           DialogInterface.OnClickListener negativeListener) {
        showDialog(title, msg, "确定", "取消", positiveListener, negativeListener);
    }

    /**
     * A dialog that only its buttons close. A null negative listener leaves the positive button
     * alone; an empty button text falls back to 确定 / 取消.
     */
    public void showDialog(String title, String msg, String positiveText, String negativeText,
                           DialogInterface.OnClickListener positiveListener,
                           DialogInterface.OnClickListener negativeListener) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(TextUtils.isEmpty(positiveText) ? "确定" : positiveText, positiveListener);
        if (negativeListener != null) {
            builder.setNegativeButton(TextUtils.isEmpty(negativeText) ? "取消" : negativeText, negativeListener);
        }
        builder.show();
    }

    public static void showToast(String msg) {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    protected void setHideKey() {
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Whether a screen of this app is visible.
     */
    protected boolean isFrontground() {
        return sStartedCount > 0;
    }
}
