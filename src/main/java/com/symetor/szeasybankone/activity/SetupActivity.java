/*
 * A settings screen that shows the app version, the last logged-in user's name and a badge for a
 * stored newer version, and sends each tapped row to another screen or to logout. onCreate binds
 * the views and makes the activity the click listener for eight of them. onResume refreshes the
 * badge each time the screen comes back to the front. Logout first asks for confirmation; exit
 * then sends the logout request on a background thread and posts the result back through mHandler.
 * On success it opens the login screen in a fresh task, and on failure it shows a toast.
 */
package com.symetor.szeasybankone.activity;

import com.brivono.net.NetConstants;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.App;
import com.symetor.szeasybankone.R;
import com.sensetime.liveness.silent.StatusBarUtil;
import com.brivono.common.Log;
import com.brivono.common.Preferences;
import com.brivono.common.Utils;
import com.brivono.db.User;
import com.brivono.net.NetRequestByOkHttpClient;

public class SetupActivity extends BaseActivity {
	private static final String TAG = "SetupActivity";
	/**
	 * Kept as a field because onResume changes its visibility and text after onCreate has run.
	 */
	private TextView newVersion;
	private String updateInfo;

	@Override
	protected void customStatusBar() {
		// The white bar and light mode are set only on API 23 and up; older versions keep the
		// default status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StatusBarUtil.setColor(this, Color.WHITE, 0);
			StatusBarUtil.setLightMode(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		((TextView) findViewById(R.id.title_text_view)).setText(R.string.settings);
		View back_btn = findViewById(R.id.back_btn);
		back_btn.setVisibility(View.VISIBLE);
		TextView versionName = findViewById(R.id.versionName);
		versionName.setText(Utils.getAppVersion());
		TextView customer_name = findViewById(R.id.customer_name);
		// With no last-login user the name field is set to empty text rather than left with its
		// layout default.
		User loginer = User.getUserLastLogin();
		if (loginer != null) {
			String nameStr = loginer.getName();
			String name = Utils.getSumOfHanzi(nameStr);
			customer_name.setText(name);
		}
		else {
			customer_name.setText("");
		}

		View pwdLayout = findViewById(R.id.pwdLayout);
		View versionUpdateLayout = findViewById(R.id.versionUpdateLayout);
		newVersion = findViewById(R.id.newVersion);
		View quit_layout = findViewById(R.id.quit_layout);
		View feedbackLayout = findViewById(R.id.feedbackLayout);
		View userServingLayout = findViewById(R.id.userServingLayout);
		View privacy_layout = findViewById(R.id.privacy_layout);
		// Every view listed here shares this activity's onClick. The badge is included so that
		// tapping it opens the update screen, the same as its row.
		View[] views = { back_btn, pwdLayout, versionUpdateLayout, newVersion, quit_layout, feedbackLayout, userServingLayout, privacy_layout };
		for (View view : views) {
			view.setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		String newVersionName = Preferences.getNewVersionName();
		String curVersion = Utils.getAppVersion();
		Log.i(TAG, "newVersionName: " + newVersionName);
		Log.i(TAG, "curVersion: " + curVersion);
		// The names are compared segment by segment as numbers. The badge shows only when the
		// stored name is the later one (for example "2.10.0" after "2.9.3"). A null or empty
		// stored name hides it.
		if (TextUtils.isEmpty(newVersionName) || compareVersion(newVersionName, curVersion) <= 0) {
			newVersion.setVisibility(View.GONE);
		}
		else {
			newVersion.setVisibility(View.VISIBLE);
			newVersion.setText(newVersionName);
		}
	}

	// A longer digit run is the larger number, so "10" is after "9"; equal lengths compare as text.
	private static int compareVersion(String a, String b) {
		// The dot is escaped because split takes a regex, where a bare "." matches any character.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length && i < y.length; i++) {
			// Example: "2.10.0" against "2.9.3" has equal first segments, then lengths 2 and 1
			// give 1, so the first name is later.
			int d = x[i].length() != y[i].length() ? x[i].length() - y[i].length() : x[i].compareTo(y[i]);
			if (d != 0) return d;
		}
		// When all shared segments match, more segments means later: "2.1.0" against "2.1" returns
		// 1.
		return x.length - y.length;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Clicks on any id not listed here do nothing.
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;				
		case R.id.versionUpdateLayout:
		case R.id.newVersion:
			intent = new Intent(mContext, UpdateAppActivity.class);
			startActivity(intent);
			break;
		case R.id.pwdLayout:
			intent = new Intent(mContext, FindPasswordActivity.class);
			intent.putExtra("mode", FindPasswordActivity.CHANGE_PASSWORD_CODE);
			startActivity(intent);
			break;
		case R.id.quit_layout:
			processLogout();
			break;
		case R.id.feedbackLayout:
			intent = new Intent(mContext, FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.userServingLayout:
			// Both web pages use the same WebviewActivity and differ only in the title and url
			// extras.
			intent = new Intent(mContext, WebviewActivity.class);
			intent.putExtra("title", "用户服务");
			intent.putExtra("url", NetConstants.UserServingURL);
			startActivity(intent);
			break;
		case R.id.privacy_layout:
			intent = new Intent(mContext, WebviewActivity.class);
			intent.putExtra("title", "隐私保护");
			intent.putExtra("url", NetConstants.PrivacyURL);
			startActivity(intent);
			break;			
		}
	}

	private void processLogout() {		
		// Only the first listener logs out; the second just closes the dialog.
		showDialog("", "退出账号？", "", "取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				exit();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				
			}
		});
	}

	private void exit() {
		// Notifications are cleared before the request, so they stay cleared even if logout then
		// fails.
		NotificationManager notifymanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifymanager.cancelAll();
		// The dialog is shown on the main thread before the worker starts, and both outcomes
		// dismiss it on the main thread.
		Utils.showProgressDialog(mContext, "退出中，请稍候...");
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject param = new JSONObject();
					// The request runs off the main thread because Android forbids network calls
					// there; the body is an empty JSON object.
					String rsp = new NetRequestByOkHttpClient().postRequest(NetConstants.logoutURL, param.toJSONString());
					Log.i(TAG, "登出： " + rsp);
					JSONObject.parseObject(rsp);
					// The token and app data are cleared only if the request returns and its reply
					// parses. Any exception skips everything after it, including the navigation; the
					// catch then closes the dialog and tells the user.
					Preferences.setRefreshToken("");
					App app = (App)getApplication();
					app.clearData();
					mHandler.post(new Runnable() {//使用Handler.post将任务添加到主线程的消息队列中
						public void run() {
							Utils.dismissProgressDialog();
							
							Intent i = new Intent(mContext, LoginActivity.class);
							// Clearing the task removes this screen and the ones under it, so Back
							// from login cannot return into the logged-out session.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
							finish();
						}
					});
				}
				catch (Exception e) {
					// Network, parsing and clearing failures all end here, and the user stays on
					// this screen.
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							Utils.dismissProgressDialog();
							showToast("退出失败");
						}
					});
				}
			}
		}).start();
	}
}
