/*
 * Checks for and downloads an app update through a bound service in the same package. onCreate
 * hides the result views, shows a spinner and binds. Once connected, the activity registers
 * mCustomServiceCallbackAIDL and asks for a check, and the service answers in onCheckUpdated,
 * which reveals either the new-version panel with its download button or the no-update text.
 * Pressing download first makes sure external storage can be written, then starts the download and
 * tracks onProgress in a progress-bar dialog. onDestroy stops the download if an update was
 * offered, then unregisters the callback and unbinds.
 */
package com.symetor.szeasybankone.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bjxz.srhy.ICustomServiceAIDL;
import com.bjxz.srhy.ICustomServiceCallbackAIDL;
import com.symetor.szeasybankone.R;
import com.runtime.permission.PermissionUtils;
import com.sensetime.liveness.silent.StatusBarUtil;
import com.brivono.common.Log;
import com.brivono.common.Preferences;
import com.brivono.common.Utils;

public class UpdateAppActivity extends BaseActivity {

	private static final String TAG = "UpdateAppActivity";
	private TextView newVersion;
	private TextView updateContent;
	private View version_layout;
	
	private TextView noupdate_view;
	private View btn_download;
	
	private Dialog loadingDialog;
	
	/**
	 * Set only once a check reports an update; onDestroy uses it to decide whether to tell the
	 * service to stop downloading.
	 */
	private boolean mHasNewVersion;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every call through it
	 * sits inside a try block.
	 */
	private ICustomServiceAIDL mCustomServiceAIDL = null;
	private ServiceConnection conn;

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
		setContentView(R.layout.activity_update_app);
		TextView title_text_view = findViewById(R.id.title_text_view);
		title_text_view.setText(R.string.version_update);
		
		View back_btn = findViewById(R.id.back_btn);
		back_btn.setVisibility(View.VISIBLE);
		
		newVersion = findViewById(R.id.newVersion);
		updateContent = findViewById(R.id.updateContent);
		
		noupdate_view = findViewById(R.id.noupdate_view);
		version_layout = findViewById(R.id.version_layout);
		btn_download = findViewById(R.id.btn_download);
		
		View[] views = { back_btn, btn_download };
		for (View view : views) {
			view.setOnClickListener(this);
		}
		
		noupdate_view.setVisibility(View.GONE);
		version_layout.setVisibility(View.GONE);
		btn_download.setVisibility(View.GONE);
		
		// The spinner stays up until onCheckUpdated dismisses it, whichever answer it gets.
		loadingDialog = Utils.showCustomProgressDialog(mContext, "");
		
		initService();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    PermissionUtils.onRequestPermissionsResult(mContext, requestCode, permissions, grantResults, mPermissionCallback);
	}
	
    private PermissionUtils.PermissionGrantCallback mPermissionCallback = new PermissionUtils.PermissionGrantCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
        	// Request code 5 must match the one passed to requestPermission in onClick. A grant
        	// starts the download the same way as the path where the permission is already held.
        	if (requestCode == 5) {
        		try {
        			Utils.showCustomProgressBarDialog(mContext, 0f);
					mCustomServiceAIDL.downloadUpdate(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }

        @Override
        public void onPermissionDenied(int requestCode, String err) {
        	if (requestCode == 5) {
	        	showDialog("提示", err, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            }, null);
        	}
        }

        @Override
        public void onError(String msg) {
        	Log.i(TAG, msg);
        }
    };
    
    private void initService() {
        // The connection is kept in conn so that onDestroy can pass the same instance to
        // unbindService.
        conn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
					mCustomServiceAIDL = ICustomServiceAIDL.Stub.asInterface(service);
					mCustomServiceAIDL.regCustomServiceCallback(mCustomServiceCallbackAIDL);
					// The callback is registered before checkUpdate so that the answer to the
					// check has somewhere to go.
					mCustomServiceAIDL.checkUpdate();
				} catch (RemoteException e) {
					e.printStackTrace();
				} 
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            	mCustomServiceAIDL = null;
            }
        };
        // The action string plus setPackage limits binding to a service in this app's own package,
        // and BIND_AUTO_CREATE starts that service if it is not running.
        Intent intent = new Intent("com.brivono.service.custom.update");
        intent.setPackage(getPackageName());
        mContext.bindService(intent, conn, BIND_AUTO_CREATE);
	}

    // 自定义升级回调
    private ICustomServiceCallbackAIDL mCustomServiceCallbackAIDL = new ICustomServiceCallbackAIDL() {

        @Override
        public IBinder asBinder() {
        	return null;
        }
        
        @Override
        public void onCheckUpdated(String resp) throws RemoteException {
            // The response is a JSON object, and hasUpdate reads as false when absent, which takes
            // the no-update branch. The new version name is saved in Preferences before any view
            // is touched.
            JSONObject rspObject = JSONObject.parseObject(resp);
            final boolean hasUpdate = rspObject.getBooleanValue("hasUpdate");
            if (hasUpdate) {
                final String newVersionName = rspObject.getString("newVersionName");
                Preferences.setNewVersionName(newVersionName);
                
                rspObject.getIntValue("mandatoryUpdate");
                final String updateInfo = rspObject.getString("updateInfo");
                
        		// The view changes are posted through mHandler instead of being made directly
        		// inside the service's call.
        		mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	loadingDialog.dismiss();
                    	
                    	noupdate_view.setVisibility(View.GONE);
                    	version_layout.setVisibility(View.VISIBLE);
                    	btn_download.setVisibility(View.VISIBLE);
                    	
                    	newVersion.setText(newVersionName);
                    	updateContent.setText(updateInfo);
                    	mHasNewVersion = true;
                    }
                });
            } else {
            	mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	loadingDialog.dismiss();
                    	
                    	noupdate_view.setVisibility(View.VISIBLE);
                    	version_layout.setVisibility(View.GONE);
                    	btn_download.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        public void onProgress(final float progress) throws RemoteException {
        	Log.i(TAG, "onProgress: " + progress);
    		mHandler.post(new Runnable() {
                @Override
                public void run() {
					Utils.showCustomProgressBarDialog(mContext, progress);
					if (progress >= 1f) {
						Utils.dismissCustomProgressBarDialog();
					}
                }
            });
        }
    };

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_download:
			 // Writing to external storage needs the runtime permission. Without it, the request
			 // goes out with code 5 and the download waits for onPermissionGranted.
			 if(PermissionUtils.lacksPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				 PermissionUtils.requestPermission(mContext, 5, Manifest.permission.WRITE_EXTERNAL_STORAGE, mPermissionCallback);
	         } else {
	        	 try {
	        		 // The dialog opens at 0 before downloadUpdate(true) starts the download;
	        		 // onDestroy passes false to stop it.
	        		 Utils.showCustomProgressBarDialog(mContext, 0f);
					mCustomServiceAIDL.downloadUpdate(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
	         }			
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The download button is shown only after an update was offered, so only then can a
		// download have started and need stopping.
		if (mHasNewVersion) {
			// 停止下载
			try {
				mCustomServiceAIDL.downloadUpdate(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // Unregisters the callback before unbinding, only while the service is connected; the
        // unbinding runs either way. Exceptions are ignored so that teardown still finishes.
        try {
            if (mCustomServiceAIDL != null) mCustomServiceAIDL.unregCustomServiceCallback(mCustomServiceCallbackAIDL);
        	this.unbindService(conn);
        } catch (Exception e) {  
        }
	}
}
