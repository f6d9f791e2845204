/*
 * Shows a user's unlock records, or items awaiting review, on a two-page ViewPager: page 0 is the
 * phone list and page 1 is the bank card list. The intent extra "mode" chooses which of the two
 * screens this is. Tab clicks and page swipes both end in onClick, which moves the pager and
 * redraws the tab underlines, so the tabs and pages stay in step. The pager adapter is handed
 * mCallback, and when a row is tapped the mode decides whether it opens a read-only detail screen
 * or a prefilled unlock form.
 */
package com.symetor.szeasybankone.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.fragment.BankItemFagment;
import com.symetor.szeasybankone.fragment.PhoneItemFragment;
import com.symetor.szeasybankone.fragment.UnlockDataFragmentPagerAdapter;
import com.brivono.common.Log;
import com.brivono.db.UnlockRecordItem;
import com.brivono.db.User;

import java.util.ArrayList;
import java.util.List;

public class UnLockRecordActivity extends BaseActivity {

    private static final String TAG = "UnLockRecordActivity";

    private TextView unlock_other;
	private TextView phonecard_item;
	private TextView bankcard_item;
	private ViewPager data_viewPager;

    private UnlockDataFragmentPagerAdapter mPagerAdapter;

	/**
	 * Read once in onCreate from the "mode" extra, defaulting to 0. Mode 0 shows the record title
	 * and hides unlock_other, mode 1 shows the pending title and the button, and any other value
	 * leaves the layout's defaults. onItemClick reads it again to pick the target screen.
	 */
	private int mMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock_record_layout);
		TextView title_text_view = findViewById(R.id.title_text_view);

		TextView back_btn = findViewById(R.id.back_btn); 
		back_btn.setVisibility(View.VISIBLE);
        mMode = getIntent().getIntExtra("mode", 0);
        Log.i(TAG, "onCreate(), mMode: " + mMode);

		{
			phonecard_item = findViewById(R.id.phonecard_item); 
			bankcard_item = findViewById(R.id.bankcard_item); 
			unlock_other = findViewById(R.id.unlock_other); 
			data_viewPager = findViewById(R.id.data_viewPager);
			
			if (mMode == 0) {
				title_text_view.setText("解封冻记录");
				unlock_other.setVisibility(View.GONE);
			} else if (mMode == 1) {
				title_text_view.setText("待核事项");
				unlock_other.setVisibility(View.VISIBLE);
			}
			
		   // The list order fixes the page indices used everywhere else: index 0 is the phone
		   // fragment and index 1 the bank card fragment.
		   List<Fragment> fragments = new ArrayList<Fragment>();
		   PhoneItemFragment phoneItemFragment = new PhoneItemFragment();
		   BankItemFagment bankItemFagment = new BankItemFagment();
           fragments.add(phoneItemFragment);
           fragments.add(bankItemFagment);
           // The adapter gets mMode and mCallback, and the methods of mCallback below are the ones
           // it can call back into this activity.
           mPagerAdapter = new UnlockDataFragmentPagerAdapter(getSupportFragmentManager(), fragments, mMode, mCallback);
           data_viewPager.setAdapter(mPagerAdapter);

		}
		View[] views = { back_btn, phonecard_item, bankcard_item, unlock_other };
		for (View view : views) {
			view.setOnClickListener(this);
		}
		
       data_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
           @Override
           public void onPageScrollStateChanged(int state) {
           }
           @Override
           public void onPageScrolled(int position, float positionOffset,
                   int positionOffsetPixels) {
           }
           @Override
           public void onPageSelected(int pos) {
        	   // A swipe is routed through the tab's click, so swipes and taps share one path.
        	   // When onClick then calls setCurrentItem with the page already shown, ViewPager
        	   // does not fire onPageSelected again, so the round trip stops after one pass.
        	   if (pos == 0) {
            	   phonecard_item.performClick();
        	   } else {
				   bankcard_item.performClick();
			   }
           }
       });

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phonecard_item:
		{
			data_viewPager.setCurrentItem(0);
			updateUIByPosition();
			break;
		}
		case R.id.bankcard_item:
		{
			data_viewPager.setCurrentItem(1);
			updateUIByPosition();
			break;
		}
		case R.id.back_btn:
			finish();
			break;
		case R.id.unlock_other:
			{
				int pos = data_viewPager.getCurrentItem();
				Intent intent = new Intent(mContext, UnLockActivity.class);
				// The phone page starts UnLockActivity with type 1 and the bank card page with
				// type 2.
				intent.putExtra("type", pos == 0 ? 1 : 2);
				startActivity(intent);
			}
			break;
		}
	}
	
	/**
	 * Reads the page from the pager rather than taking it as an argument, so it must run after
	 * setCurrentItem. The selected tab gets the blue line under its text and the other tab the
	 * gray one, and the unlock_other label switches between the phone wording and the bank card
	 * wording.
	 */
	private void updateUIByPosition() {
		int pos = data_viewPager.getCurrentItem();
		Drawable checked_drawable = mContext.getResources().getDrawable(R.mipmap.line_blue2);
		Drawable unchecked_drawable = mContext.getResources().getDrawable(R.mipmap.line_gray2);

		// setCompoundDrawables draws a drawable only within bounds that are already set, so each
		// one is first sized to its minimum width and height.
		checked_drawable.setBounds(0, 0, checked_drawable.getMinimumWidth(), checked_drawable.getMinimumHeight()); //设置边界
		unchecked_drawable.setBounds(0, 0, unchecked_drawable.getMinimumWidth(), unchecked_drawable.getMinimumHeight()); //设置边界

		if (pos == 0) {
			phonecard_item.setCompoundDrawables(null, null, null, checked_drawable);
			bankcard_item.setCompoundDrawables(null, null, null, unchecked_drawable);
			unlock_other.setText("解封其他号码");
		} else {
			phonecard_item.setCompoundDrawables(null, null, null, unchecked_drawable);
			bankcard_item.setCompoundDrawables(null, null, null, checked_drawable);
			unlock_other.setText("解冻其他号码");
		}
	}


    private UnlockDataFragmentPagerAdapter.Callback mCallback = new UnlockDataFragmentPagerAdapter.Callback() {
		@Override
		public void getItems(int action, List<UnlockRecordItem> items) {
			
		}
		
		@Override
		public void onItemClick(UnlockRecordItem item) {
	        // Only the fields for the item's type are filled: type 1 sets mobile, type 2 sets
	        // cardNumber and cardBank, and any other type leaves all three null.
	        String mobile = null;
	        String cardNumber = null;
	        String cardBank = null;
	        int type = item.getType();
	        if (1 == type) {
	        	mobile = item.getMobile();
	        } else if (2 == type) {
	        	cardNumber = item.getCardNumber();
	        	cardBank = item.getCardBank();
	        }

			Intent intent = null;
			// Mode 0 passes the whole item as the "data" extra, which UnlockDetailActivity reads
			// back with getParcelableExtra. Any other mode opens UnLockActivity with flat extras
			// instead.
			if (mMode == 0) {
				intent = new Intent(mContext, UnlockDetailActivity.class);
				intent.putExtra("data", item);
			} else {
				intent = new Intent(mContext, UnLockActivity.class);
				{
					// The identity fields come from the last logged-in user and are left out when
					// there is none. The type and the three item fields are always added, even
					// when they are null.
					User loginer = User.getUserLastLogin();
					if (loginer != null) {
						String idName = loginer.getName();
						String idNumber = loginer.getIDNumber();

						intent.putExtra("idNumber", idNumber);
						intent.putExtra("idName", idName);
					}
					intent.putExtra("type", type);
					intent.putExtra("mobile", mobile);
					intent.putExtra("cardNumber", cardNumber);
					intent.putExtra("cardBank", cardBank);
				}
			}
			startActivity(intent);
		}

		@Override
		public void onError(String msg) {

		}
	};

}
