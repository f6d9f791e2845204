/*
 * Builds a bottom action sheet from a Builder that collects an optional title and item buttons.
 * create lays out a vertical column of the title, one full-width button per item in append order,
 * and a cancel button. It then pins the window to the bottom edge at full width. An item with a
 * listener reports the dialog and its index; one without just dismisses.
 */
package com.brivono.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of buttons at the bottom of the screen, under an optional title, with a cancel button
 * last. Each item's listener gets the dialog and the item's index (0 for the first appended).
 * Built only through Builder.
 */
public class CustomBottomDialog extends Dialog {

    private CustomBottomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String title;
        /**
         * itemTexts and itemListeners grow together in appendItemBtn, so index i of one belongs to
         * index i of the other; a null listener is stored as is.
         */
        private List<String> itemTexts = new ArrayList<>();
        private List<DialogInterface.OnClickListener> itemListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * An empty or null title shows no title line.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder appendItemBtn(String text, DialogInterface.OnClickListener listener) {
            itemTexts.add(text);
            itemListeners.add(listener);
            return this;
        }

        public CustomBottomDialog create() {
            final CustomBottomDialog dialog = new CustomBottomDialog(context);
            // Requested before setContentView, which adds the content.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // With density 2.0 this is 20 px on each side; the title adds the same again above and
            // below itself.
            int padding = Utils.dp2px(10);
            layout.setPadding(padding, padding, padding, padding);

            if (!TextUtils.isEmpty(title)) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setGravity(Gravity.CENTER);
                titleView.setPadding(0, padding, 0, padding);
                layout.addView(titleView);
            }
            for (int i = 0; i < itemTexts.size(); i++) {
                // Copied per pass so each button reports its own position, e.g. 2 for the third
                // appended item.
                final int which = i;
                final DialogInterface.OnClickListener listener = itemListeners.get(i);
                Button item = new Button(context);
                item.setText(itemTexts.get(i));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog stays open unless the listener dismisses it.
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                layout.addView(item, matchWidth());
            }
            Button cancel = new Button(context);
            cancel.setText("取消");
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel() rather than dismiss(), so a cancel listener set on the dialog also
                    // runs as it closes.
                    dialog.cancel();
                }
            });
            layout.addView(cancel, matchWidth());

            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            // Guarded because getWindow() can return null; the placement is then skipped.
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        private LinearLayout.LayoutParams matchWidth() {
            // A new object for each view, as every added view keeps the params it is given.
            return new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
