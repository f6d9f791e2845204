/*
 * Runs app update checks for bound clients: a client calls checkUpdate through the binder, which
 * starts a background HandlerThread that obtains the CustomDownloadManager singleton and asks it
 * to check. Results come back through appUpdateCallback, which builds a JSON reply and sends it,
 * along with download progress, to every registered client callback. A later downloadUpdate call
 * either starts the download or ends the check thread. The mIsRunning flag and the thread field
 * are shared between the binder methods and the callback.
 */
package com.brivono.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.alibaba.fastjson.JSONObject;
import com.bjxz.srhy.ICustomServiceAIDL;
import com.bjxz.srhy.ICustomServiceCallbackAIDL;
import com.brivono.common.Log;
import com.brivono.net.CustomDownloadManager;

import java.util.HashSet;
import java.util.Iterator;

public class CustomBackgroundService extends Service {

	public static final String TAG = "CustomBackgroundService";

	/******************** 升级相关变量 ***********************/
	private volatile boolean mIsRunning;
	/**
	 * Clients registered through the binder; every access is synchronized on this set, since
	 * registration and broadcasts can come from different threads.
	 */
	HashSet<ICustomServiceCallbackAIDL> mCallbacks = new HashSet<ICustomServiceCallbackAIDL>();	
	private HandlerThread mUpdateAppHandlerThread;
	
	// 升级管理类
	private CustomDownloadManager updateMan;

	// 上次检查新版本的时间
	private long lastCheckTime = 0;

	// 升级结果回调
	private CustomDownloadManager.UpdateCallback appUpdateCallback = new CustomDownloadManager.UpdateCallback() {
		@Override
		public void checkUpdateCompleted(Boolean hasUpdated,
				String newVersionName, Integer mandatoryUpdate,
				CharSequence updateLog) {
			// Example reply for a found update:
			// {"hasUpdate":true,"newVersionName":...,"mandatoryUpdate":...,"updateInfo":...}; with
			// no update it is just {"hasUpdate":false}.
			JSONObject rspObject = new JSONObject();
			// 判断是否有升级版本
			if (hasUpdated == true) {
				// With an update, the thread stays alive until the download completes or the
				// client declines with downloadUpdate(false).
				rspObject.put("hasUpdate", true);
				rspObject.put("newVersionName", newVersionName);
				rspObject.put("mandatoryUpdate", mandatoryUpdate);
				rspObject.put("updateInfo", updateLog);
			} else {
				rspObject.put("hasUpdate", false);	
				stopUpdateAppHandlerThread();
			}
			// Cleared once a result arrives, after a no-update check has ended its own thread, so
			// the next checkUpdate call can start a new check.
			mIsRunning = false;
			try {
				// Calls the binder's broadcast method directly in this process, not over IPC.
				mBinder.onCheckUpdate(rspObject.toJSONString());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void downloadCompleted(Boolean success, CharSequence error) {
			// Runs whether or not the download succeeded.
			stopUpdateAppHandlerThread();
		}

		@Override
		public void onProgress(float progressPercent) {
			try {			
				mBinder.onProgress(progressPercent);			
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}
	};

	@Override
	public IBinder onBind(Intent intent) { 
		return mBinder;
	}
	
	//服务的生命周期
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The manager is released before destroy() drops the reference to it.
		if (updateMan != null) {
			updateMan.onDestroy();
		}
		destroy();
	}
	

	private final Context mContext = this;
	class MyAIDL extends ICustomServiceAIDL.Stub {

		@Override
		public void regCustomServiceCallback(ICustomServiceCallbackAIDL cb)
				throws RemoteException {
			synchronized (mCallbacks) {
				if (!mCallbacks.contains(cb)) {
					mCallbacks.add(cb);
				}
			}
		}

		@Override
		public void unregCustomServiceCallback(ICustomServiceCallbackAIDL cb)
				throws RemoteException {
			synchronized (mCallbacks) {
				if (mCallbacks.contains(cb)) {
					mCallbacks.remove(cb);
				}
			}
		}
		
		@Override
		public void checkUpdate() throws RemoteException {
			// mContext is the service itself, captured when the field is initialised.
			CustomBackgroundService.this.checkUpdate(mContext);
		}

		@Override
		public void downloadUpdate(boolean isDown) throws RemoteException {
			// A false value means the client declined the update, so the check thread is ended
			// without downloading.
			if (isDown) {
				try {
					CustomBackgroundService.this.downloadUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				stopUpdateAppHandlerThread();
			}
		}
	
		public void onCheckUpdate(String json) throws RemoteException {
			synchronized (mCallbacks) {
				// A callback whose call fails (its process has died) is dropped; later callbacks
				// still get this result.
				for (Iterator<ICustomServiceCallbackAIDL> it = mCallbacks.iterator(); it.hasNext();) {
					try {
						it.next().onCheckUpdated(json);
					} catch (RemoteException e) {
						it.remove();
					}
				}
			}		
		}

		public void onProgress(float value) throws RemoteException {			
			synchronized (mCallbacks) {
				for (Iterator<ICustomServiceCallbackAIDL> it = mCallbacks.iterator(); it.hasNext();) {
					try {
						it.next().onProgress(value);
					} catch (RemoteException e) {
						it.remove();
					}
				}
			}
		}
	
	};	
	
	/**
	 * The same binder instance is returned to every client from onBind.
	 */
	private MyAIDL mBinder = new MyAIDL();



	
	/******************** 升级相关函数 ***********************/	
	public long getLastCheckTime() {
		return this.lastCheckTime;
	}
	
	public void destroy() {
		lastCheckTime = 0;
		if (updateMan != null) {
			updateMan = null;
		}
		stopUpdateAppHandlerThread();
	}
	
	public void downloadUpdate() {
		//下载
		if (updateMan != null) {
			updateMan.startDownLoad();			
		}
	}
	
	/**
	 * Being synchronized, two binder threads cannot both pass the mIsRunning test at once.
	 */
	public synchronized void checkUpdate(final Context context) {
		Log.i(TAG, mIsRunning ? "mIsRunning: true" : "mIsRunning: false");//debug log
		// Allows one check at a time; each accepted call ends the thread of an earlier check that
		// found an update but got no download decision, then creates and starts its own HandlerThread.
		if (mIsRunning) {
			return;
		}
		mIsRunning = true;
		stopUpdateAppHandlerThread();
		
		//创建升级子线程
		mUpdateAppHandlerThread = new HandlerThread("mUpdateAppHandlerThread", Process.THREAD_PRIORITY_BACKGROUND) {	
			@Override
			protected void onLooperPrepared() {
				super.onLooperPrepared();
				//检查更新
				if (updateMan == null) {
					updateMan = CustomDownloadManager.getInstance();
					updateMan.setUpdateListener(appUpdateCallback);
				}
				updateMan.checkUpdate(context);
			}
		};
		mUpdateAppHandlerThread.start();	
	}
	
	/**
	 * 停止升级子线程
	 */
	private void stopUpdateAppHandlerThread() {
		Log.i(TAG, "stopUpdateAppHandlerThread 1");
    	// 停止升级线程及Handler
        if(mUpdateAppHandlerThread != null) {
        	// quit() stops the looper without running any messages still queued.
        	mUpdateAppHandlerThread.quit(); 
        	mUpdateAppHandlerThread = null;
        }
        Log.i(TAG, "stopUpdateAppHandlerThread 2");
        Log.i(TAG, mIsRunning ? "mIsRunning: true" : "mIsRunning: false");//debug log
        Log.i(TAG, "stopUpdateAppHandlerThread end");
	}
}
