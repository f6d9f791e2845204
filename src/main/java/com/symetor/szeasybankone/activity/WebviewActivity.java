/*
 * Shows the web page named by the "url" extra in a WebView, under a title bar with a back button.
 * The WebViewClient shows a loading dialog when a page starts, dismisses it when the page finishes
 * and logs the load time. It cancels any load that hits an SSL error.
 */
package com.symetor.szeasybankone.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.symetor.szeasybankone.R;
import com.sensetime.liveness.silent.StatusBarUtil;
import com.brivono.common.Log;
import com.brivono.common.Utils;

public class WebviewActivity extends BaseActivity {

	private static final String TAG = "WebviewActivity";
	/**
	 * Time in milliseconds when the latest page started loading. onPageFinished subtracts it to
	 * log the load time, e.g. a start at 1000 and a finish at 1350 logs 350.
	 */
	private long start;
	private Dialog loadingDialog;
	
	 // 是否显示title栏
	private static boolean showTitle = false;

	@Override
	protected void customStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StatusBarUtil.setColor(this, Color.WHITE, 0);
			StatusBarUtil.setLightMode(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		TextView title_text_view = findViewById(R.id.title_text_view); 

		TextView back_btn = findViewById(R.id.back_btn); 
		back_btn.setVisibility(View.VISIBLE);
		
		{
			View[] views = { back_btn };
			for (View view : views) {
				view.setOnClickListener(this);
			}
		}
		
		WebView webview = findViewById(R.id.webview); 

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				Log.i(TAG, "onReceivedSslError: " + error);
				// Cancelling stops the load on any certificate error instead of proceeding. The
				// error is only logged, and this code shows the user no message.
				handler.cancel();
			}
        	
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                
                start = System.currentTimeMillis();
                
                Log.i(TAG, "## start: " + start);
                // A redirect or a new navigation starts again before the last load finished.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                loadingDialog = Utils.showCustomProgressDialog(mContext, "");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Start and finish can fire once per page or redirect, so start and loadingDialog
                // always refer to the latest load.
                super.onPageFinished(view, url);
                long time = System.currentTimeMillis() - start;
                Log.i(TAG, "## time: " + time);
                if (loadingDialog != null) {
                	loadingDialog.dismiss();
                }
            }
        });

		{
			if (showTitle == true) {
				String title = getIntent().getStringExtra("title");
				title_text_view.setText(title);
			} else {
				title_text_view.setText(""); // 隐藏titlebar上的title
			}
		}
		String url = getIntent().getStringExtra("url");
		// A missing or empty "url" only shows a toast; the WebView stays blank and the activity
		// stays open.
		if (TextUtils.isEmpty(url)) {
			showToast("URL不能为空");
		} else {
			webview.loadUrl(url);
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
