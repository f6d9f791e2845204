/*
 * Builds a dialog that either lists text items or, when there are none, shows an error panel whose
 * message depends on an error type. A chained Builder stores the settings. create() inflates the
 * layout, fills in the title and tip, wires the buttons, and then shows either the info panel or
 * the error panel. A null button label falls back to the OK or Cancel resource string. Those
 * fallback buttons, like the error panel's own button, dismiss the dialog through one shared
 * listener. Items become TextViews separated by thin grey lines.
 */
package com.brivono.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bjxz.srhy.R;

import java.util.List;

/**
 * Plain Dialog subclass; create() builds it with the themed constructor.
 */
public class TicketInfoDialog extends Dialog {
    public TicketInfoDialog(Context context) {
        super(context);
    }

    public TicketInfoDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Stores settings through chained setters; create() reads them all at once when it is called.
     */
    public static class Builder {

        /**
         * Selects the error panel message. Only OCR_TIMES_LIMIT has its own text; any other value,
         * including null, gets the unrecognised-ticket text.
         */
        public enum ERROR_TYPE{
            OCR_IMG_UNVALID,
            OCR_TIMES_LIMIT
        }

        private Context context;
        private String title;
        private String tipText;

        /**
         * Both null and an empty list make create() show the error panel instead of the item list.
         */
        private List<String> itemTexts = null;
        /**
         * Defaults to OCR_IMG_UNVALID, so the error text is defined even if setErrorType is never
         * called.
         */
        private ERROR_TYPE errorType = ERROR_TYPE.OCR_IMG_UNVALID;

        private String positiveBtnText;
        private String negativeBtnText;
        private DialogInterface.OnClickListener positiveBtnClickListener;
        private DialogInterface.OnClickListener negativeBtnClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The resource must be unstyled text, because the cast requires getText to return a
         * String.
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTipText(String tipText) {
            this.tipText = tipText;
            return this;
        }

        /**
         * The list is kept by reference. create() reads it when called, so changes made to it
         * before then are shown.
         */
        public Builder setItemTexts(List<String> itemTexts) {
            this.itemTexts = itemTexts;
            return this;
        }

        public Builder setErrorType(ERROR_TYPE errorType) {
            this.errorType = errorType;
            return this;
        }

        /**
         * A non-null label with a null listener leaves the button with no click handler, so it
         * does not dismiss the dialog.
         */
        public Builder setPositiveBtn(String positiveBtnText, DialogInterface.OnClickListener listener) {
            this.positiveBtnText = positiveBtnText;
            this.positiveBtnClickListener = listener;
            return this;
        }

        public Builder setPositiveBtn(int positiveBtnText, DialogInterface.OnClickListener listener) {
            this.positiveBtnText = (String) context.getText(positiveBtnText);
            this.positiveBtnClickListener = listener;
            return this;
        }

        public Builder setNegativeBtn(String negativeBtnText, DialogInterface.OnClickListener listener) {
            this.negativeBtnText = negativeBtnText;
            this.negativeBtnClickListener = listener;
            return this;
        }

        public Builder setNegativeBtn(int negativeBtnText, DialogInterface.OnClickListener listener) {
            this.negativeBtnText = (String) context.getText(negativeBtnText);
            this.negativeBtnClickListener = listener;
            return this;
        }

        /**
         * Returns a new dialog that is not yet shown, or null if building throws, so callers must
         * check for null.
         */
        @SuppressLint("InflateParams")
        public TicketInfoDialog create() {
            LayoutInflater inflater = LayoutInflater.from(context);
            // instantiate the extendable dialog theme
            try {
                final TicketInfoDialog dialog = new TicketInfoDialog(context, R.style.Dialog);
                // inflate and adjust layout
                View layout = inflater.inflate(R.layout.custom_ticket_dialog_layout,
                        null);
                dialog.addContentView(layout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView title_textview = layout
                        .findViewById(R.id.title_textview);
                // Title and tip are hidden when null or empty, so the layout closes up around
                // them.
                if (TextUtils.isEmpty(title)) {
                    title_textview.setVisibility(View.GONE);
                } else {
                    title_textview.setVisibility(View.VISIBLE);
                    title_textview.setText(title);
                }

                TextView tip_textview = layout
                        .findViewById(R.id.tip_textview);
                if (TextUtils.isEmpty(tipText)) {
                    tip_textview.setVisibility(View.GONE);
                } else {
                    tip_textview.setVisibility(View.VISIBLE);
                    tip_textview.setText(tipText);
                }

                // Shared by every fallback button and by the error panel button. It ignores the
                // which argument and only dismisses the dialog it is given.
                final DialogInterface.OnClickListener defaultCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                    }
                };

                // Only null triggers the fallback. An empty label is set as it is, and the button
                // stays visible.
                if (positiveBtnText != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setText(positiveBtnText);
                    if (positiveBtnClickListener != null) {
                        ((Button) layout.findViewById(R.id.positiveButton))
                                .setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                positiveBtnClickListener.onClick(
                                                        dialog,
                                                        DialogInterface.BUTTON_POSITIVE);
                                            }
                                        });
                    }
                } else {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setText(context.getString(R.string.g_ok));
                    // The fallback OK button dismisses the dialog.
                    layout.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            defaultCancelListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }

                if (negativeBtnText != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setText(negativeBtnText);
                    if (negativeBtnClickListener != null) {
                        layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                negativeBtnClickListener.onClick(
                                        dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                            }
                        });
                    }
                } else {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setText(context.getString(R.string.g_cancel));

                    layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The which value passed here has no effect, since
                            // defaultCancelListener ignores it.
                            defaultCancelListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }

                // The error panel's button always dismisses the dialog and cannot be customised
                // through the Builder.
                layout.findViewById(R.id.error_negativeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        defaultCancelListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });


                View info_layout = layout.findViewById(R.id.info_layout);
                View error_layout = layout.findViewById(R.id.error_layout);
                TextView error_tip_textview = layout
                        .findViewById(R.id.error_tip_textview);
                TextView error_tip2_textview = layout
                        .findViewById(R.id.error_tip2_textview);
                LinearLayout content_layout = layout.findViewById(R.id.content_layout);

                // Both panels are in the layout and only one is made visible. For example, null or
                // [] gives the error panel, while ["A","B"] gives the info panel with two rows.
                if (itemTexts == null || itemTexts.isEmpty()) {
                    info_layout.setVisibility(View.GONE);
                    error_layout.setVisibility(View.VISIBLE);
                    // The error panel repeats tipText as a second line, so a tip appears both in
                    // the top tip view and here.
                    error_tip_textview.setText(getErrorTipText());
                    if (TextUtils.isEmpty(tipText)) {
                        error_tip2_textview.setVisibility(View.GONE);
                    } else {
                        error_tip2_textview.setVisibility(View.VISIBLE);
                        error_tip2_textview.setText(tipText);
                    }

                } else {
                    error_layout.setVisibility(View.GONE);
                    info_layout.setVisibility(View.VISIBLE);
                    int size = itemTexts.size();
                    // For n items this adds n rows and n-1 dividers, with a divider before every
                    // row except the first. For example, 3 items give row, line, row, line, row.
                    for (int i = 0; i < size; i++) {
                        if (i > 0) {
                            View line = new View(context);
                            line.setBackgroundColor(Color.parseColor("#E9E9E9"));
                            LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    Utils.dp2px(0.5f));
                            content_layout.addView(line, lineLp);
                        }
                        TextView itemView = new TextView(context);
                        // Padding is recomputed for each row: 15dp at the sides and 8dp at the top
                        // and bottom, both passed through Utils.dp2px.
                        int padding15 = Utils.dp2px(15);
                        int padding8 = Utils.dp2px(8);
                        itemView.setPadding(padding15, padding8, padding15, padding8);
                        // setTextSize(float) takes sp units, so each row uses 16sp text.
                        itemView.setTextSize(16);
                        itemView.setTextColor(context.getResources().getColor(R.color.font_grey_s));
                        itemView.setText(itemTexts.get(i));
                        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Rows are appended in list order after anything content_layout already
                        // holds.
                        content_layout.addView(itemView, itemLp);
                    }
                }

                dialog.setContentView(layout);

                return dialog;
            } catch (Exception  e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The \n separators make the error TextView show each part on its own line.
         */
        private String getErrorTipText(){
            if (errorType ==  ERROR_TYPE.OCR_TIMES_LIMIT) {
                return "今日识别已达上限\n每人每日识别3次\n请明日再试或拨打10000进行咨询";
            } else {
                return "票据无法识别\n请重新上传";
            }
        }
    }
}
