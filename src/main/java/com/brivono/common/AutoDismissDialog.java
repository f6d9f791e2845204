/*
 * Shows a message over a single button that the dialog can press by itself after a delay.
 * Builder.create copies the timeout and listener into the dialog and builds the views in code.
 * onStart schedules mTimeoutTask on a main-thread handler and onStop removes it. Both the button
 * and the task go through clickPositive, where mClicked lets only the first of them act.
 */
package com.brivono.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with one button that presses itself when the timeout runs out: the button's listener
 * is called with BUTTON_POSITIVE either way (without a listener the dialog just closes). The
 * countdown starts when the dialog shows and stops when it closes. Built only through Builder.
 */
public class AutoDismissDialog extends Dialog {

    /**
     * Bound to the main looper, so the timeout task runs on the same thread as button clicks and
     * the mClicked check cannot race.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mTimeoutSeconds;
    private DialogInterface.OnClickListener mPositiveListener;
    /**
     * Never reset: after the first press the button does nothing, and a later show starts no
     * countdown.
     */
    private boolean mClicked = false;

    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            clickPositive();
        }
    };

    private AutoDismissDialog(Context context) {
        super(context);
    }

    private void clickPositive() {
        // Only once: the timeout may fire just as the button is pressed.
        if (mClicked) {
            return;
        }
        mClicked = true;
        // Drops a still pending timeout after a manual press.
        mHandler.removeCallbacks(mTimeoutTask);
        if (mPositiveListener != null) {
            // The dialog is not dismissed on this path; a listener that wants it closed must
            // dismiss it.
            mPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        } else {
            dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop removed the task, so each show waits the full timeout again, e.g. 5 seconds after
        // every show rather than what was left of the first.
        if (mTimeoutSeconds > 0 && !mClicked) {
            // 1000L keeps the product a long, so 3 becomes 3000 ms and large counts do not
            // overflow int.
            mHandler.postDelayed(mTimeoutTask, mTimeoutSeconds * 1000L);
        }
    }

    @Override
    protected void onStop() {
        mHandler.removeCallbacks(mTimeoutTask);
        super.onStop();
    }

    public static class Builder {
        private Context context;
        private String statusMessage;
        private int timeoutSeconds;
        private String positiveBtnText;
        private DialogInterface.OnClickListener positiveBtnClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
            return this;
        }

        /**
         * Seconds from show to the automatic press; 0 or less never presses.
         */
        public Builder setTimeout(int seconds) {
            this.timeoutSeconds = seconds;
            return this;
        }

        public Builder setPositiveBtn(int positiveBtnText, DialogInterface.OnClickListener listener) {
            // The text comes as a string resource id, resolved here with the builder's context.
            this.positiveBtnText = context.getString(positiveBtnText);
            this.positiveBtnClickListener = listener;
            return this;
        }

        public AutoDismissDialog create() {
            final AutoDismissDialog dialog = new AutoDismissDialog(context);
            // Must come before setContentView below, which adds the content.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.mTimeoutSeconds = timeoutSeconds;
            dialog.mPositiveListener = positiveBtnClickListener;

            // With density 2.0 this gives 40 px on three sides and 20 px at the bottom.
            int padding = Utils.dp2px(20);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding / 2);

            TextView message = new TextView(context);
            message.setText(statusMessage);
            message.setGravity(Gravity.CENTER);
            message.setTextSize(16);
            layout.addView(message);

            Button button = new Button(context);
            button.setText(positiveBtnText != null ? positiveBtnText : context.getString(android.R.string.ok));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through clickPositive so a press and the timeout share its once-only
                    // guard.
                    dialog.clickPositive();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = padding;
            layout.addView(button, lp);

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
