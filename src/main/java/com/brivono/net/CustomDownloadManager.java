/*
 * Checks a server for a newer app build and, when asked, downloads the package through the system
 * DownloadManager and opens the installer. One shared instance is used. checkUpdate must run
 * first, since it stores the context, version name and download address that startDownLoad reads.
 * startDownLoad enqueues the download, saves its id in Preferences, registers a completion
 * receiver and starts a one-second timer that reports progress. The receiver matches the finished
 * id against the saved one and passes the file to installApk, which notifies the callback and
 * starts the install screen.
 */
package com.brivono.net;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivono.common.Log;
import com.brivono.common.Preferences;
import com.brivono.common.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CustomDownloadManager {
    public static final String TAG = "CustomDownloadManager";
    /**
     * Written as 001, an octal literal whose value is 1.
     */
    public static final int HANDLE_DOWNLOAD = 001;

    /**
     * Assigned by startDownLoad and set to null by the receiver when the tracked download
     * finishes.
     */
    private DownloadManager manager = null;
    /**
     * Stays non-null while a download enqueued by this instance is pending, and startDownLoad then
     * refuses to enqueue another.
     */
    private DownloadManager.Request request;
    private Context mContext = null;
    private String curVersion = null;
    private String versionStr;
    private int curVersionCode;
    private long newAppFileSize;
    private String downloadPath;
    private boolean isRegisterReceiver = false;
    /**
     * Set by installApk, and the next timer tick sees it and stops polling.
     */
    private boolean downloadCompleted;
    private static CustomDownloadManager instance = null;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //监听下载完成事件
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // 0 is the fallback when the broadcast carries no id.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                //下载管理器返回的下载uri
                Uri fileUri = manager.getUriForDownloadedFile(id);
                //获取之前保存的下载id，和当前下载完成广播的下载id比较当前更新包是否已经下载完毕
                long myid = Preferences.getDownloadApkId();
                // Downloads started by other apps also broadcast completion, so only the id saved
                // when this update was enqueued leads to installation.
                if (myid == id) {
                    //清空下载链接和下载管理对象
                    manager = null;
                    request = null;
                    installApk(fileUri);
                }
            }
        }
    };

    //updateCallback返回更新结果
    private static UpdateCallback callback;
    /**
     * Calls arrive on different threads: onProgress on the Timer's own thread,
     * checkUpdateCompleted on the thread that called checkUpdate, and downloadCompleted on the
     * thread that runs the receiver.
     */
    public interface UpdateCallback {
        /**
         * hasNewVersion is true only when the server's version code is higher and it sent a
         * non-empty checksum, and newVersion and forceUpdateFlag are null when no newer version
         * exists.
         */
        void checkUpdateCompleted(Boolean hasNewVersion, String newVersion, Integer forceUpdateFlag, CharSequence updateInfo);
        void downloadCompleted(Boolean result, CharSequence message);
        void onProgress(float progress);
    }

    private Timer progressUpdateTimer = new Timer();
    private TimerTask progressUpdateTimerTask = new TimerTask() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Runs on each timer tick, polling the download whose id was saved in Preferences and passing
     * the downloaded fraction to the callback.
     */
    private void updateProgress() {
        if (downloadCompleted) {
            stopProgressUpdate();
            return;
        }

        long downloadId = Preferences.getDownloadApkId();
        int[] statusData = getBytesAndStatus(downloadId);
        int bytesSoFar = statusData[0];
        int bytesTotal = statusData[1];
        // A missing row gives the fallback {-1, -1, 0}, and a total that is not yet known is not
        // positive, so ticks before the download reports its sizes send nothing.
        if (bytesSoFar < 0 || bytesTotal <= 0) {
            return;
        }

        // For example, 512 bytes of 2048 gives 0.25.
        float progress = (float) bytesSoFar / bytesTotal;
        if (callback != null) {
            callback.onProgress(progress);
        }

        // Polling also stops once the bytes reach the total, even before the completion broadcast
        // arrives.
        if (progress >= 1.0f) {
            stopProgressUpdate();
        }
    }

    /**
     * Returns bytes downloaded, total bytes and status, in that order, read as ints from the row
     * for the id, and with no matching row the array keeps -1, -1 and 0.
     */
    private int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = manager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    private void startProgressUpdate() {
        // Both fields become null after stopProgressUpdate, so polling can start at most once per
        // instance, with the first tick one second after the call and then one each second.
        if (progressUpdateTimerTask != null && progressUpdateTimer != null) {
            progressUpdateTimer.scheduleAtFixedRate(progressUpdateTimerTask, 1000L, 1000L);
        }
    }

    /**
     * Called from the timer thread itself and from onDestroy, and nulling the fields makes a
     * repeat call do nothing.
     */
    private void stopProgressUpdate() {
        if (progressUpdateTimerTask != null) {
            progressUpdateTimerTask.cancel();
            progressUpdateTimerTask = null;
        }
        if (progressUpdateTimer != null) {
            progressUpdateTimer.cancel();
            progressUpdateTimer = null;
        }
    }

    /**
     * Creates the shared instance on first use, locking on the class so two concurrent first calls
     * still build only one.
     */
    public static CustomDownloadManager getInstance(){
        if(instance == null){
            synchronized(CustomDownloadManager.class){
                if(instance == null){
                    instance = new CustomDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clearing instance makes the next getInstance build a fresh object with a working timer,
     * while the static callback is kept and carries over to it.
     */
    public void onDestroy(){
        unregisterReceiver();
        stopProgressUpdate();
        instance = null;
    }

    public void setUpdateListener(UpdateCallback updateCallback) {
        // callback is static, so this listener is shared by every instance, including any created
        // after onDestroy.
        this.callback = updateCallback;
    }

    //检测更新
    private String requestCheckUpdate(){
        // The installed version code is kept for checkUpdate's comparison.
        curVersion = Utils.getAppVersion();
        curVersionCode = Utils.getAppVersionCode();
        String rsp = null;

        JSONObject paramsObj = new JSONObject();
        paramsObj.put("type", "0");
        paramsObj.put("os", "1");
        paramsObj.put("customerID", NetConstants.customerID);//固定值IdentityVerify
        paramsObj.put("clientVersion", Utils.getAppVersion());

        JSONObject reqObj = new JSONObject();

        JSONObject headerObj = new JSONObject();
        headerObj.put("Locale", "ZH_cn");//中文版本
        reqObj.put("header",headerObj);

        JSONArray reqObjArray = new JSONArray();
        JSONObject reqElementObj = new JSONObject();
        reqElementObj.put("id", "001");
        reqElementObj.put("method", "transfer");
        reqElementObj.put("params", paramsObj);
        reqObjArray.add(reqElementObj);
        reqObj.put("request", reqObjArray);

        Log.i(TAG, "checkUpdate: " + NetConstants.queryLastestAppURL + ":" + reqObj.toJSONString());
        NetRequestByOkHttpClient client = new NetRequestByOkHttpClient();
        rsp = client.postRequest(NetConstants.queryLastestAppURL, reqObj.toJSONString());

        // If parsing throws, rspObj stays null and the default failure object below is returned.
        JSONObject rspObj = null;
        try {
            rspObj = JSONObject.parseObject(rsp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "checkUpdate|rsp: " + rsp);
        // Starts as a failure with a generic message, and every early return below hands back this
        // object, sometimes with the server's own error text.
        JSONObject rtn = new JSONObject();
        rtn.put("result", false);
        rtn.put("error", "版本信息检测失败");

        if (rspObj == null || !rspObj.containsKey("resultList")) {
            return rtn.toJSONString();
        }

        JSONArray resultsArray = rspObj.getJSONArray("resultList");
        if (resultsArray == null || resultsArray.isEmpty()) {
            return rtn.toJSONString();
        }

        JSONObject resultObj = resultsArray.getJSONObject(0);

        //01表示成功
        String resultStatus = resultObj.getString("status");
        // "01" is the only success status, and any other value returns failure, using the first
        // errorMessage in error.errObject.errorList when that chain exists.
        if (!"01".equals(resultStatus)) {
            JSONObject errorObj = resultObj.getJSONObject("error");
            if (errorObj != null) {
                JSONObject errorObjs = errorObj.getJSONObject("errObject");
                if (errorObjs != null) {
                    JSONArray eArray = errorObjs.getJSONArray("errorList");
                    if (eArray != null && !eArray.isEmpty()) {
                        JSONObject eObj = eArray.getJSONObject(0);
                        if (eObj != null) {
                            rtn.put("error", eObj.getString("errorMessage"));
                        }
                    }
                }
            }

            return rtn.toJSONString();
        }

        // From here result is true even if the result object is missing, and checkUpdate then
        // reads a version code of 0 and reports no update.
        rtn.put("result", true);
        rtn.put("error", "");

        JSONObject versionInfoObj = resultObj.getJSONObject("result");
        if (versionInfoObj == null) {
            return rtn.toJSONString();
        }
        //生产版本号名称
        String productVersion = versionInfoObj.getString("lastVersionName");
        //生产版本号
        int productVersionCode = versionInfoObj.getIntValue("lastVersionCode");
        //客户端下载地址
        String productDownLoad = versionInfoObj.getString("cdnUrl");

        //客户端校验
        String productCheckSum = versionInfoObj.getString("checksum");

        //版本特性
        String versionFeatures = versionInfoObj.getString("newCharacter");
        //版本长度
        long clientSize = versionInfoObj.getLongValue("clientSize");
        //是否强制更新
        int isForceUpdate = versionInfoObj.getIntValue("isForceUpdate");

        // The fields are copied under the same keys, so checkUpdate can read them back from the
        // returned string.
        rtn.put("lastVersionName", productVersion);
        rtn.put("lastVersionCode", productVersionCode);
        rtn.put("cdnUrl", productDownLoad);
        rtn.put("checksum", productCheckSum);
        rtn.put("newCharacter", versionFeatures);
        rtn.put("clientSize", clientSize);
        rtn.put("isForceUpdate", isForceUpdate);

        return rtn.toJSONString();
    }

    //检测更新
    public void checkUpdate(Context context) {
        // Must follow setUpdateListener, because callback is used without a null check, and must
        // precede startDownLoad, which needs the context, version name and download address stored
        // here.
        mContext = context;
        String rsp = requestCheckUpdate();
        JSONObject rspObj = JSONObject.parseObject(rsp);
        boolean rspResult = rspObj.getBoolean("result");
        if (rspResult) {
            versionStr = rspObj.getString("lastVersionName");
            int code = rspObj.getIntValue("lastVersionCode");
            newAppFileSize = rspObj.getLongValue("clientSize");
            String checksum = rspObj.getString("checksum");

            downloadPath = rspObj.getString("cdnUrl");
            String updateInfo = rspObj.getString("newCharacter");

            int forceUpdateFlag = rspObj.getIntValue("isForceUpdate");

            // For example, server code 12 against an installed 11 offers the update, while 11
            // against 11 does not, and a newer build with an empty checksum is still reported but
            // with hasNewVersion false.
            if (code > curVersionCode) {
                if (!TextUtils.isEmpty(checksum)) {
                    callback.checkUpdateCompleted(true,versionStr, forceUpdateFlag, versionStr + "版上线啦\n" + updateInfo);
                } else {
                    callback.checkUpdateCompleted(false,versionStr, forceUpdateFlag, versionStr + "版上线啦\n" + updateInfo);
                }
            }else{
                // With no newer version, only the server's version name is passed as the info
                // text.
                callback.checkUpdateCompleted(false, null, null, versionStr);
            }
        } else {
            Utils.showToast(rspObj.getString("error"));
            callback.checkUpdateCompleted(false, null, null, "");
        }
    }

    //开始下载，文件下载到公共下载目录
    public void startDownLoad(){
        // The version name is put into the file name so that a finished download can later be
        // recognised as this version.
        String name = "IdentityVerify_" + versionStr + ".apk";

        manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = null;
        try {
                /*
                * 判断这个apk版本是否已经下载过，如果下载过不再下载直接提示更新,已便于重复检测更新、重复更新
                * */
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(Preferences.getDownloadApkId());
            // Looks up the download saved by an earlier run, so that a repeated check does not
            // fetch the same package again.
            cursor = manager.query(query);
            if(cursor != null && cursor.moveToFirst()){
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                //下载完成
                if(status == DownloadManager.STATUS_SUCCESSFUL){
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Uri uri = Uri.parse(localUri);
                    String path = uri.getPath();
                    File localFile = new File(path);

                    Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    //是新版本，并且有存储新版本文件
                    if (path.contains("IdentityVerify_" + versionStr) && localFile.exists() && localFile.length() > 0) {
                        // Sending the completion broadcast to its own receiver reuses the id check
                        // and install path instead of enqueuing again.
                        intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Preferences.getDownloadApkId());
                        //注册广播
                        registerReceiver();
                        //发送广播
                        mContext.sendBroadcast(intent);
                        return;
                    }else{
                        request = null;
                    }
                }
                // A failed download clears request so that a fresh one is enqueued.
                if(status == DownloadManager.STATUS_FAILED){
                    request = null;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }
        //如果请求不为空并且管理对象不为空
        if(request != null && manager != null){
            Utils.showToast("正在下载升级包...");
            return;
        }else{
            Uri uri = Uri.parse(downloadPath);
            request = new DownloadManager.Request(uri);
            //设置允许使用的网络类型：移动网络和WIFI
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            //通知栏可见性，下载中及下载完成后可见
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            //允许下载时在downloadActivity里出现
            request.setVisibleInDownloadsUi(true);

            request.setMimeType("application/vnd.android.package-archive");//下载文件类型为apk
            //允许扫描该文件
            request.allowScanningByMediaScanner();
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,name);
            request.setTitle(name);
            request.setDescription("下载中,请稍候...");

            //注册广播
            registerReceiver();
            //启动下载
            Preferences.setDownloadApkId(manager.enqueue(request));
            // The id is saved before the timer starts, because each tick reads it back from
            // Preferences.
            startProgressUpdate();
        }
    }

    //注册广播
    private void registerReceiver(){
        mContext.registerReceiver(mReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        isRegisterReceiver = true;
    }

    //解注册广播
    public void unregisterReceiver(){
        // The flag prevents a second unregister, which Context rejects with an exception.
        if(isRegisterReceiver && mContext != null){
            isRegisterReceiver = false;
            mContext.unregisterReceiver(mReceiver);
        }
    }

    //安装apk
    private void installApk(Uri fileUri){
        // Setting the flag first lets the next timer tick stop polling.
        downloadCompleted = true;
        if (callback != null) {
            callback.downloadCompleted(true, "");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //7.0及以上授予读取uri权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.i(TAG, "7.0以上，正在安装apk...");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Log.i(TAG, "7.0以下，正在安装apk...");
        }

        try {
            mContext.startActivity(intent);
            // The process ends right after the installer screen is launched, and if startActivity
            // throws, the exception is printed and the app keeps running.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
