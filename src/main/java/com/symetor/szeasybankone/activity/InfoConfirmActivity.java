/*
 * Confirmation screen before face verification: it shows the name and ID number from the launching
 * intent, plus either the phone row (type 1) or the bank-card rows (any other type). Confirming
 * starts IdentityVerifyActivity with the same extras; back simply finishes this screen.
 */
package com.symetor.szeasybankone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.symetor.szeasybankone.R;

public class InfoConfirmActivity extends BaseActivity {
    /**
     * Defaults to 1 when the extra is missing, which selects the phone row.
     */
    private int mType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_confirm);
        TextView title = findViewById(R.id.title_text_view);
        title.setText("");
        TextView back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.VISIBLE);

        View phone_layout = findViewById(R.id.phone_layout);
        View bankcard_layout = findViewById(R.id.bankcard_layout);
        View bank_layout = findViewById(R.id.bank_layout);

        TextView tip_textview = findViewById(R.id.tip_textview);
        TextView textview_name = findViewById(R.id.textview_name);
        TextView textview_idcard = findViewById(R.id.textview_idcard);

        TextView textview_phone = findViewById(R.id.textview_phone);
        TextView textview_bankcard = findViewById(R.id.textview_bankcard);
        TextView textview_bank = findViewById(R.id.textview_bank);

        tip_textview.setText("当前核验需要人脸识别认证\n请确保为本人操作");

        Intent intent = getIntent();
        mType = intent.getIntExtra("type", 1);

        textview_name.setText(intent.getStringExtra("idName"));
        textview_idcard.setText(intent.getStringExtra("idNumber"));

        if (mType == 1) {
            bank_layout.setVisibility(View.GONE);
            bankcard_layout.setVisibility(View.GONE);
            phone_layout.setVisibility(View.VISIBLE);
            textview_phone.setText(intent.getStringExtra("mobile"));
        } else {
            bank_layout.setVisibility(View.VISIBLE);
            bankcard_layout.setVisibility(View.VISIBLE);
            phone_layout.setVisibility(View.GONE);
            textview_bankcard.setText(intent.getStringExtra("cardNumber"));
            textview_bank.setText(intent.getStringExtra("cardBank"));
        }


        View btn_verify = findViewById(R.id.btn_verify);
        // Both views share this activity's onClick, which tells them apart by view id.
        for (View view : new View[]{back_btn, btn_verify}) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.btn_verify) {
            processVerify();
        }
    }


    /**
     * Copies the extras from this screen's own intent, with type again defaulting to 1. Opening it
     * with startActivity means that the retry button there, which goes back, returns to this
     * screen.
     */
    public void processVerify() {
        Intent intent = new Intent(mContext, IdentityVerifyActivity.class);
        intent.putExtra("idNumber", getIntent().getStringExtra("idNumber"));
        intent.putExtra("idName", getIntent().getStringExtra("idName"));
        intent.putExtra("type", getIntent().getIntExtra("type", 1));
        intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
        intent.putExtra("cardNumber", getIntent().getStringExtra("cardNumber"));
        intent.putExtra("cardBank", getIntent().getStringExtra("cardBank"));
        startActivity(intent);
    }
}
