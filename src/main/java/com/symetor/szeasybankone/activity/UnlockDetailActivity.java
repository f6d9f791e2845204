/*
 * Shows one unlock record passed in the "data" extra: the phone number or bank card, the carrier
 * or issuing bank, the apply and result times, and the status text. Record type 1 is a phone card
 * and type 2 a bank card, and the type picks the title, the labels and the wording of the final
 * status.
 */
package com.symetor.szeasybankone.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.symetor.szeasybankone.R;
import com.brivono.db.UnlockRecordItem;

public class UnlockDetailActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_unlock_detail);
		
		View back_btn = findViewById(R.id.back_btn);
		back_btn.setVisibility(View.VISIBLE);
		back_btn.setOnClickListener(this);
		
		TextView title_text_view = findViewById(R.id.title_text_view); 
		TextView phone_textview = findViewById(R.id.phone_textview); 
		TextView company_tip = findViewById(R.id.company_tip); 
		TextView company_textview = findViewById(R.id.company_textview); 
		TextView apply_date_textview = findViewById(R.id.apply_date_textview); 
		TextView apply_progress_textview = findViewById(R.id.apply_progress_textview); 
		TextView apply_progress_detail_textview = findViewById(R.id.apply_progress_detail_textview); 
		TextView result_date_textview = findViewById(R.id.result_date_textview); 
		
		// Callers must set the "data" extra; UnLockRecordActivity does so in mode 0.
		UnlockRecordItem item = getIntent().getParcelableExtra("data");
		
		int type = item.getType();
		if (1 == type) {
			title_text_view.setText("解封手机卡记录详情");
			company_tip.setText("通讯运营商：");
			
			String mobile = item.getMobile(); 
			// Only an 11-digit number is split 3-4-4 and given a carrier, e.g. "12345678901" shows
			// as "123 4567 8901". Other lengths leave the number and carrier views at their layout
			// text.
			if (mobile.length() == 11) {
				int carrierNo = item.getCarrierNo();
				
				String phoneStr = String.format("%s %s %s", 
						mobile.substring(0, 3), 
						mobile.substring(3, 7), 
						mobile.substring(7));
				phone_textview.setText(phoneStr);
				
				String mobileName = "未知运营商";
                // Carrier codes 1 to 3 select a carrier name, while 0 and any other code keep the
                // unknown-carrier label.
                switch (carrierNo) {
                case 0:
                	break;
                case 1:
                	mobileName = "中国电信";
                	break;
                case 2:
                	mobileName = "中国移动";
                	break;
                case 3:
                	mobileName = "中国联通";
                	break;
                }
				company_textview.setText(mobileName);
			}
		} else if (type == 2) {
			title_text_view.setText("解冻银行卡记录详情");
			company_tip.setText("发卡行：");
			
			String cardNumber = item.getCardNumber();
			String cardBank = item.getCardBank();
			// Bank card values are shown as given, with no grouping of the digits.
			phone_textview.setText(cardNumber);
			company_textview.setText(cardBank);
		}
			
		long businessTime = item.getBusinessTime();
		long lastHanderTime = item.getLastHanderTime();
		
		// Both times are epoch milliseconds, formatted in the device's time zone with a
		// zero-padded 24-hour clock.
		String format = "yyyy年MM月dd日 HH:mm";
		String businessTimeStr = DateFormat.format(format, businessTime).toString();
		String lastHanderTimeStr = DateFormat.format(format, lastHanderTime).toString();
		apply_date_textview.setText(businessTimeStr);
		result_date_textview.setText(lastHanderTimeStr);
		
		int businessStatus = item.getBusinessStatus();
		String businessStatusStr = "";
		// 状态 【0-已提交，1-验证失败，2-处理中，3-已申请，4-已拒绝，5-已解封/已解冻】
        switch (businessStatus) {
        case 0:
        	businessStatusStr = "已提交";
        	break;
        case 1:
        	businessStatusStr = "验证失败";
        	break;
        case 2:
        	businessStatusStr = "处理中";
        	break;
        case 3:
        	businessStatusStr = "已申请";
        	break;
        case 4:
        	businessStatusStr = "已拒绝";
        	break;
        case 5:
        	if (type == 1) {
        		businessStatusStr = "已解封";
        	} else {
        		businessStatusStr = "已解冻";
        	}
        	break;
        }
		apply_progress_textview.setText(businessStatusStr);
		
		String statusTipMessage = item.getStatusTipMessage();
		// An empty or missing tip keeps whatever the layout already shows.
		if (!TextUtils.isEmpty(statusTipMessage)) {
			apply_progress_detail_textview.setText(statusTipMessage);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		}
	}
	
}
