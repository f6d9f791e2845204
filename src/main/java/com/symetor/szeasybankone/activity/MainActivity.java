/*
 * Runs the home screen: it gets the device location with the AMap location client, saves the
 * resolved address and coordinates in Preferences, and then asks the server for a record count
 * that it shows as a badge. It also binds to an update service in the same package and asks it to
 * check for updates ten minutes after connecting. Update replies come back through a registered
 * callback, which shows a dialog now or marks it pending until onResume. Permission results arrive
 * through PermissionUtils with request code 4 for location and 5 for the storage permission needed
 * before a download. Three of the entry buttons stay blocked until a location fix has stored an
 * address, and onDestroy releases the location client, the service binding, notifications and
 * pending handler tasks.
 */
package com.symetor.szeasybankone.activity;

import com.brivono.net.NetConstants;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bjxz.srhy.ICustomServiceAIDL;
import com.bjxz.srhy.ICustomServiceCallbackAIDL;
import com.symetor.szeasybankone.App;
import com.symetor.szeasybankone.R;
import com.symetor.szeasybankone.fragment.UnlockDataFragmentPagerAdapter;
import com.runtime.permission.PermissionUtils;
import com.sensetime.liveness.silent.StatusBarUtil;
import com.brivono.common.Log;
import com.brivono.common.Preferences;
import com.brivono.common.Utils;
import com.brivono.db.UnlockRecordItem;
import com.brivono.db.User;
import com.brivono.exception.TdrException;
import com.brivono.net.NetRequestByOkHttpClient;
import com.brivono.rxjava.AndroidScheduler;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Receives permission results through PermissionUtils.PermissionGrantCallback and is also the
 * click listener for the five home buttons wired up in onCreate.
 */
public class MainActivity extends BaseActivity implements PermissionUtils.PermissionGrantCallback{
    private TextView location_view;
    private View personal_central;
    private TextView new_msg_textview;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * True means single-shot location, and getDefaultOption reads it only when a client is built.
     * After the first failure it becomes false, so the rebuilt client polls every 5 s and later
     * failures only change the label instead of raising more dialogs. Example: the fix fails, the
     * flag goes false, the client is destroyed, the user taps OK, and processLocation builds a
     * continuous client. A later success sets it back to true.
     */
    private boolean mSetOnceLocation = true;
    private ICustomServiceAIDL mCustomServiceAIDL = null;
    /**
     * Set true only after checkUpdate returns without throwing. onCheckUpdated ignores replies
     * while it is false and clears it, so each check is handled at most once.
     */
    private boolean mUpdateChecked;
    /**
     * 0 is an optional update. 1 is forced: the dialog's negative button exits the app, and
     * getLockedDataNum skips the automatic jump to the record screen.
     */
    private int mandatoryUpdate;
    private String updateInfo;
    private String title;
    private String negativeStr;
    /**
     * Pending-dialog flag. onCheckUpdated sets it and showUpdateDialog consumes it, so a reply
     * that arrives while the activity is paused is shown on the next onResume.
     */
    private boolean mNeedShowUpdateDialog;
    private boolean isResume;
    /**
     * Makes the automatic opening of the record screen happen only once. It is saved in
     * onSaveInstanceState so that recreating the activity does not repeat the jump.
     */
    private boolean isFirst;
    private ServiceConnection conn;
    private String newVersionName;
    private static final String TAG = "MainActivity";
    /**
     * Registered with the bound service in onServiceConnected. It receives update-check results
     * and download progress.
     */
    private ICustomServiceCallbackAIDL mCustomServiceCallbackAIDL = new ICustomServiceCallbackAIDL() {
        @Override
        public void onCheckUpdated(String rsp) throws RemoteException {
            // A reply that was not asked for by the delayed checkUpdate task is dropped.
            if (!mUpdateChecked) {
                return;
            }
            mUpdateChecked = false;
            JSONObject rspObject = JSONObject.parseObject(rsp);
            // Only a reply whose hasUpdate is true fills the dialog fields. The new version name
            // is also saved in Preferences.
            if (rspObject.getBooleanValue("hasUpdate")) {
                newVersionName = rspObject.getString("newVersionName");
                Preferences.setNewVersionName(newVersionName);
                mandatoryUpdate = rspObject.getIntValue("mandatoryUpdate");
                updateInfo = rspObject.getString("updateInfo");
                // mandatoryUpdate 0 picks the optional-update title and a postpone button. Any
                // other value picks the forced title and an exit button.
                title = mandatoryUpdate == 0 ? "版本更新" : "强制更新";
                negativeStr = mandatoryUpdate == 0 ? "以后再说" : "退出程序";
                mNeedShowUpdateDialog = true;
                // The dialog is shown now only when the activity is in front and resumed.
                // Otherwise mNeedShowUpdateDialog stays true and onResume shows it.
                if (isFrontground() && isResume) {
                    showUpdateDialog();
                }
            }
        }

        @Override
        public void onProgress(float value) throws RemoteException {
            Log.i(TAG, "onProgress: " + value);
            // The work is posted to mHandler so that the dialog calls run on the handler's thread,
            // not on the thread of the caller.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showCustomProgressBarDialog(mContext, value);
                    // Progress is a fraction. For example, 0.5 updates the bar to half, and any
                    // value of 1.0 or more closes the dialog as finished.
                    if(value >= 1.0f){
                        Utils.dismissCustomProgressBarDialog();
                    }
                }
            });
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    @Override
    protected int getNeedOffsetViewLayout() {
        // Names the location label as the view that is offset under the status bar.
        // customStatusBar triggers that offset.
        return R.id.location_view;
    }

    @Override
    protected void customStatusBar() {
        // The transparent status bar with dark icons and the offset apply only on API 23 (M) and
        // above. Older devices keep the default bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            StatusBarUtil.setColor(this, Color.TRANSPARENT, 0);
            StatusBarUtil.setDarkMode(this);
            updateNeedOffsetViewLayout();
        }
    }

    /**
     * Does nothing unless a reply is pending. It clears the flag after showing, so onResume does
     * not show the same dialog twice.
     */
    private void showUpdateDialog(){
        if(!mNeedShowUpdateDialog){
            return;
        }
        showDialog(title, "体验升级啦，" + App.getContext().getString(R.string.app_name) + updateInfo,
                "马上更新", negativeStr,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // Without storage permission the download waits for request code 5.
                // onPermissionGranted then starts the same download.
                if(PermissionUtils.lacksPermission(mContext, permission)){
                    PermissionUtils.requestPermission(mContext, 5, permission, MainActivity.this);
                }else {
                    try {
                        // The progress dialog is opened at 0 before downloading, so later
                        // onProgress posts update that dialog.
                        Utils.showCustomProgressBarDialog(mContext, 0.0f);
                        mCustomServiceAIDL.downloadUpdate(true);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // The negative button also tells the service downloadUpdate(false) before any
                    // forced exit.
                    mCustomServiceAIDL.downloadUpdate(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                //强制更新，退出应用程序
                if (1 == mandatoryUpdate) {
                    exit(0);
                }
            }
        });
        // Cleared only after showDialog has been called. A dialog raised from two paths in a row
        // therefore appears once.
        mNeedShowUpdateDialog = false;
    }

    /**
     * Binds by action name limited to this app's package with BIND_AUTO_CREATE, so the service is
     * created if it is not already running. The connection is kept in conn so onDestroy can unbind
     * it.
     */
    private void initService(){
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    // Converts the binder to the service interface and registers the callback, so
                    // update replies have somewhere to land.
                    mCustomServiceAIDL = ICustomServiceAIDL.Stub.asInterface(service);
                    mCustomServiceAIDL.regCustomServiceCallback(mCustomServiceCallbackAIDL);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                //服务连接10分钟后再检查升级
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The service may disconnect during the ten-minute wait, in which case
                            // the check is skipped. onDestroy's removeCallbacksAndMessages cancels
                            // this task if the activity goes first.
                            if (mCustomServiceAIDL != null) {
                                mCustomServiceAIDL.checkUpdate();
                                mUpdateChecked = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 600000);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference makes the delayed check and the null test in onDestroy
                // skip the service.
                mCustomServiceAIDL = null;
            }
        };
        Intent intent = new Intent("com.brivono.service.custom.update");
        // setPackage limits resolution of the action to this app.
        intent.setPackage(getPackageName());
        mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        // Shows an update dialog that arrived while the activity was paused.
        if(mNeedShowUpdateDialog){
            showUpdateDialog();
        }
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        // Location restarts on every resume when permission is held. initLocation and
        // startLocation return early for an existing, started client, so repeated resumes do not
        // stack clients.
        if (!PermissionUtils.lacksPermission(mContext, permission)) {
            processLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        Log.i(TAG, "PermissionGrantCallback onPermissionGranted, requestCode=" + requestCode);
        // Request code 4 is the location permission from onCreate, and 5 is the storage permission
        // from the update dialog.
        if(requestCode == 4) {
            processLocation();
        }else if(requestCode == 5){
            try{
                Utils.showCustomProgressBarDialog(mContext, 0.0f);
                mCustomServiceAIDL.downloadUpdate(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, String err) {
        Log.i(TAG, "PermissionGrantCallback onPermissionDenied, requestCode=" + requestCode);
        // Both codes show the same single-button dialog with the error text from PermissionUtils.
        if(requestCode == 4){
            showDialog("提示", err, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null);
        }else if(requestCode == 5){
            showDialog("提示", err, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null);
        }
    }

    @Override
    public void onError(String error) {
        Log.i(TAG, error);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to PermissionUtils, which calls onPermissionGranted or
        // onPermissionDenied on this activity.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState(): " + this);
        // Stores isFirst so that a recreated activity does not auto-open the record screen again.
        outState.putBoolean("isFirst", isFirst);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate(): " + this);
        // savedInstanceState is non-null only on recreation. A fresh start leaves isFirst false.
        if(savedInstanceState != null){
            isFirst = savedInstanceState.getBoolean("isFirst");
            Log.i(TAG, "savedInstanceState != null , isFirst: " + isFirst);
        }
        setContentView(R.layout.activity_main);
        //定位
        location_view = findViewById(R.id.location_view);
        View setup_view = findViewById(R.id.setup_view);
        location_view.setVisibility(View.VISIBLE);
        setup_view.setVisibility(View.VISIBLE);
        View unlock_sim = findViewById(R.id.unlock_sim);
        View unlock_bankcard = findViewById(R.id.unlock_bankcard);
        View look_progress = findViewById(R.id.unlock_record);
        personal_central = findViewById(R.id.personal_central);
        new_msg_textview = findViewById(R.id.new_msg_textview);
        // All five buttons share this activity's onClick. The switch on the view id picks the
        // screen to open.
        View[] views = new View[]{setup_view, unlock_sim, unlock_bankcard, look_progress,
                personal_central
        };
        for(View view : views){
            view.setOnClickListener(this);
        }
        // The service is bound before location starts, and the ten-minute update timer begins when
        // the connection completes.
        initService();
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        // A missing location permission is requested with code 4 and location starts from
        // onPermissionGranted. Otherwise it starts at once.
        if (PermissionUtils.lacksPermission(mContext, permission)) {
            PermissionUtils.requestPermission(mContext, 4, permission, this);
        } else {
            processLocation();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the home launcher in a new task instead of finishing, so this activity stays
        // alive behind it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Personal centre, SIM and bank-card entries need a non-empty stored address, which only a
        // successful fix in updateLocationView writes. Without one they show the
        // location-permission error and open nothing. The record button has no such check.
        switch (v.getId()){
            case R.id.setup_view:{
                Intent intent = new Intent(this, SetupActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.personal_central:{
                Log.i(TAG, "_1：" + Preferences.getAddress());
                if(TextUtils.isEmpty(Preferences.getAddress())){
                    String err = String.format(getString(R.string.txt_error_permission),"定位");
                    showDialog("提示", err, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
                    return;
                }
                Intent intent = new Intent(this, UnLockRecordActivity.class);
                // Opens the record screen with mode 1. The plain record button opens the same
                // screen without this extra.
                intent.putExtra("mode", 1);
                startActivity(intent);
                break;
            }
            case R.id.unlock_sim:{
                if(TextUtils.isEmpty(Preferences.getAddress())){
                    String err = String.format(getString(R.string.txt_error_permission),"定位");
                    showDialog("提示", err, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
                    return;
                }
                Intent intent = new Intent(this, UnLockActivity.class);
                // SIM and bank-card entries open the same activity and differ only in the type
                // extra, 1 or 2.
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            }
            case R.id.unlock_bankcard:{
                if(TextUtils.isEmpty(Preferences.getAddress())){
                    String err = String.format(getString(R.string.txt_error_permission),"定位");
                    showDialog("提示", err, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
                    return;
                }
                Intent intent = new Intent(this, UnLockActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
            }
            case R.id.unlock_record:{
                Intent intent = new Intent(this, UnLockRecordActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles three outcomes. A null location or a non-empty error shows that text. A non-zero
     * AMap error code shows a failure. Otherwise the fix is saved and the count request starts.
     * The listener passes an empty error for any non-null location, so those always reach the
     * error-code check.
     */
    private void updateLocationView(final AMapLocation location, final String error){
        if(location == null || !TextUtils.isEmpty(error)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    location_view.setText(error);
                }
            });
            return;
        }
        if (location.getErrorCode() != 0) {
            String detail;
            // Error code 12 gets a fixed message asking the user to turn on the location service.
            // Other codes use the detail text.
            if(location.getErrorCode() == 12){
                detail = "定位服务没有开启，请在设置中打开定位服务开关";
            }else{
                detail = location.getLocationDetail();
                // The detail is cut at the first '#'. For example, "abc#1201" becomes "abc", and
                // text without '#' is kept whole.
                int index = detail.indexOf("#");
                if(index != -1){
                    detail = detail.substring(0, index);
                }
            }
            // Only a failure in single-shot mode raises the dialog. The client is destroyed first
            // so that OK can rebuild it in continuous mode.
            if(mSetOnceLocation){
                mSetOnceLocation = false;
                stopLocation();
                destroyLocation();
                showDialog("提示", detail, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        processLocation();
                    }
                }, null);
            }
            // Label changes go through runOnUiThread so they reach the UI thread whatever thread
            // delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    location_view.setText("定位失败");
                }
            });
        }else{

            // On success the client is stopped and discarded, and the flag returns to single-shot,
            // so a later resume does one more fix and then stops.
            mSetOnceLocation = true;
            stopLocation();
            destroyLocation();
            Preferences.setAddress(location.getAddress());
            Preferences.setCity(location.getCity());
            Preferences.setCityCode(location.getCityCode());
            Preferences.setAdCode(location.getAdCode());
            // Latitude and longitude are stored narrowed from double to float.
            Preferences.setLatitude((float) location.getLatitude());
            Preferences.setLongitude((float) location.getLongitude());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    location_view.setText(location.getCity());
                }
            });
            // Each successful fix refreshes the badge count from the server.
            getLockedDataNum();
        }
    }

    /**
     * initLocation must run before startLocation because startLocation does nothing while
     * locationClient is null.
     */
    private void processLocation(){
        initLocation();
        startLocation();
    }

    /**
     * 初始化定位
     *
     */
    private void initLocation() {
        // Keeps one client. Only destroyLocation nulls it, which lets the next call rebuild it
        // with the current mSetOnceLocation.
        if(locationClient != null){
            return;
        }

        locationClient = new AMapLocationClient(getApplicationContext());
        locationOption = getDefaultOption();
        locationClient.setLocationOption(locationOption);

        locationClient.setLocationListener(locationListener);
    }

    /**
     * 默认的定位参数
     *
     */
    private AMapLocationClientOption getDefaultOption() {
        // Builds high-accuracy options with a 30 s network timeout, a 5 s interval,
        // reverse-geocoded address, Wi-Fi scan and cached fixes. Single-shot mode follows
        // mSetOnceLocation as it stands at build time. The protocol setter is static, so it
        // changes AMap's protocol for every client, not just this option object.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        //设置定位模式为高精度
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        //设置是否gps优先
        mOption.setGpsFirst(false);

        //设置网络请求超时时间为30秒
        mOption.setHttpTimeOut(30000);

        //设置定位间隔为5秒
        mOption.setInterval(5000);

        //设置是否返回逆地理地址信息
        mOption.setNeedAddress(true);

        //设置是否单次定位
        mOption.setOnceLocation(mSetOnceLocation);

        //设置是否等待设备wifi刷新
        mOption.setOnceLocationLatest(false);

        //设置网络定位请求的协议为HTTP
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);

        //设置是否使用传感器
        mOption.setSensorEnable(false);

        //设置是否开启Wifi扫描
        mOption.setWifiScan(true);

        //设置是否使用缓存定位
        mOption.setLocationCacheEnable(true);

        //设置逆地理信息的语言为默认语言
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        return mOption;
    }

    /**
     * Writes a diagnostic report of the fix, or of the failure, plus the quality report to the
     * log. It then passes the location to updateLocationView, which does the real work.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (null != location) {
                StringBuffer sb = new StringBuffer();
                //errCode等于0代表定位成功，其他的为定位失败
                if(location.getErrorCode() == 0){
                    sb.append("定位成功" + "\n");
                    sb.append("定位类型: " + location.getLocationType() + "\n");
                    sb.append("经    度    : " + location.getLongitude() + "\n");
                    sb.append("纬    度    : " + location.getLatitude() + "\n");
                    sb.append("精    度    : " + location.getAccuracy() + "米" + "\n");
                    sb.append("提供者    : " + location.getProvider() + "\n");
                    sb.append("速    度    : " + location.getSpeed() + "米/秒" + "\n");
                    sb.append("角    度    : " + location.getBearing() + "\n");
                    // 获取当前提供定位服务的卫星个数
                    sb.append("星    数    : " + location.getSatellites() + "\n");
                    sb.append("国    家    : " + location.getCountry() + "\n");
                    sb.append("省            : " + location.getProvince() + "\n");
                    sb.append("市            : " + location.getCity() + "\n");
                    sb.append("城市编码 : " + location.getCityCode() + "\n");
                    sb.append("区            : " + location.getDistrict() + "\n");
                    sb.append("区域 码   : " + location.getAdCode() + "\n");
                    sb.append("地    址    : " + location.getAddress() + "\n");
                    sb.append("兴趣点    : " + location.getPoiName() + "\n");
                    // Fix time and callback time use formatUTC, which formats with
                    // SimpleDateFormat's default time zone.
                    sb.append("定位时间: " + formatUTC(location.getTime(), "yyyy-MM-dd HH:mm:ss") + "\n");
                } else {
                    //定位失败
                    sb.append("定位失败" + "\n");
                    sb.append("错误码:" + location.getErrorCode() + "\n");
                    sb.append("错误信息:" + location.getErrorInfo() + "\n");
                    sb.append("错误描述:" + location.getLocationDetail() + "\n");
                }
                sb.append("***定位质量报告***").append("\n");
                sb.append("* WIFI开关：").append(location.getLocationQualityReport().isWifiAble() ? "开启":"关闭").append("\n");
                sb.append("* GPS状态：").append(getGPSStatusString(location.getLocationQualityReport().getGPSStatus())).append("\n");
                sb.append("* GPS星数：").append(location.getLocationQualityReport().getGPSSatellites()).append("\n");
                sb.append("* 网络类型：" + location.getLocationQualityReport().getNetworkType()).append("\n");
                sb.append("* 网络耗时：" + location.getLocationQualityReport().getNetUseTime()).append("\n");
                sb.append("****************").append("\n");
                //定位之后的回调时间
                sb.append("回调时间: " + formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "\n");

                //解析定位结果，
                Log.i(TAG, sb.toString());

                // An empty error string makes updateLocationView decide success or failure from
                // the location's own error code.
                updateLocationView(location, "");
            } else {
                Log.i(TAG, "定位失败，loc is null");
                // A null location shows the failure text without touching the client.
                updateLocationView(null, "定位失败");
            }
        }
    };

    /**
     * Builds a new SimpleDateFormat on every call and formats the millisecond time in the device's
     * default time zone.
     */
    private String formatUTC(long time, String format) {
        return new SimpleDateFormat(format).format(time);
    }

    /**
     * 获取GPS状态的字符串
     * @param statusCode GPS状态码
     */
    private String getGPSStatusString(int statusCode){
        // Codes 0 to 4 map to messages. Any other code returns an empty string.
        String str = "";
        switch (statusCode){
            case 0:
                str = "GPS状态正常";
                break;
            case 1:
                str = "手机中没有GPS Provider，无法进行GPS定位";
                break;
            case 2:
                str = "GPS关闭，建议开启GPS，提高定位质量";
                break;
            case 3:
                str = "选择的定位模式中不包含GPS定位，建议选择包含GPS定位的模式，提高定位质量";
                break;
            case 4:
                str = "没有GPS定位权限，建议开启gps定位权限";
                break;
        }
        return str;
    }

    /**
     * 开始定位。
     *
     */
    private void startLocation(){
        // 启动定位
        if(locationClient != null) {
            //判断定位是否启动 如果已经启动就不用重新启动
            if(locationClient.isStarted()){
                // A started client is left alone, so a repeated onResume does not restart an
                // ongoing request.
                return;
            }
            // Reapplies the option that was stored when the client was built.
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    /**
     * 停止定位
     *
     */
    private void stopLocation(){
        Log.i(TAG, "stopLocation()");
        // 停止定位
        if(locationClient != null) {
            locationClient.stopLocation();
        }
    }

    /**
     * 销毁定位
     *
     */
    private void destroyLocation(){
        Log.i(TAG, "destroyLocation()");
        if(locationClient != null) {
            // Frees the client and clears both references so that initLocation builds a new one
            // with fresh options.
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy(): " + this);
        // Location is stopped before it is destroyed, as in updateLocationView.
        stopLocation();
        destroyLocation();
        try{
            // The callback is unregistered before unbinding. Any exception, such as unbinding a
            // connection that never bound, is swallowed so the rest of cleanup still runs.
            if(mCustomServiceAIDL != null) mCustomServiceAIDL.unregCustomServiceCallback(mCustomServiceCallbackAIDL);
            unbindService(conn);
        }catch (Exception e){}
        NotificationManager notifymanager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted.
        notifymanager.cancelAll();
        // Overwrites the stored refresh token with an empty string.
        Preferences.setRefreshToken("");
        // Cancels pending handler work, including a delayed update check and queued progress
        // updates.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void exit(int type) {
        ((App)getApplication()).exit(type);
    }

    /**
     * Shows the count as a badge, capping it at "99+": 150 shows "99+" and 7 shows "7", while zero
     * hides the badge. On the first positive count, unless a forced update is set, it opens the
     * record screen by clicking the personal-centre button when an address is stored.
     */
    private void getLockedDataNum(){
        getDatas(new UnlockDataFragmentPagerAdapter.Callback() {
            @Override
            public void onItemClick(UnlockRecordItem item) {

            }
            @Override
            public void getItems(int totalCounter, List<UnlockRecordItem> items) {
                if(totalCounter > 0){
                    new_msg_textview.setVisibility(View.VISIBLE);
                    new_msg_textview.setText(totalCounter>99?"99+":""+totalCounter);
                    if(1 == mandatoryUpdate){
                        return;
                    }
                    if(!isFirst){
                        isFirst = true;
                        Log.i(TAG, "_0：" + Preferences.getAddress());
                        if(!TextUtils.isEmpty(Preferences.getAddress())){
                            personal_central.performClick();
                        }
                    }
                }else{
                    new_msg_textview.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Runs the blocking request on the io scheduler, parses the JSON there, and delivers
     * totalCounter to the callback on the main thread. resultCode 0 with respdata emits the count
     * and completes, and a non-zero code raises a TdrException carrying errorMsg.
     */
    protected void getDatas(UnlockDataFragmentPagerAdapter.Callback callback) {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Throwable {
                // requestType 1 with type 0, start 0 and size 1 hits the data URL keyed by ID
                // number. Only totalCounter is read, so one item is enough.
                String rsp = netRequest(1, 0, 0, 1);
                JSONObject rspObject = JSONObject.parseObject(rsp);
                if(rspObject != null) {
                    int resultCode = rspObject.getIntValue("resultCode");
                    if(resultCode == 0) {
                        JSONObject respdata = rspObject.getJSONObject("respdata");
                        if(respdata != null){
                            Integer totalCounter = respdata.getIntValue("totalCounter");
                            emitter.onNext(totalCounter);
                            emitter.onComplete();
                        }
                    }else{
                        emitter.onError(new TdrException(resultCode, rspObject.getString("errorMsg")));
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidScheduler.mainThread()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.i(TAG, "onSubscribe");
            }

            @Override
            public void onNext(Integer totalCounter) {
                Log.i(TAG, "onNext:" + totalCounter);
                if(callback != null){
                    callback.getItems(totalCounter, null);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.i(TAG, "onError=" + e.getMessage());
                // Errors that are not TdrException, such as a failed request or bad JSON, are only
                // logged.
                TdrException tdrException = e instanceof TdrException ? (TdrException)e : null;
                if(tdrException == null){
                    return;
                }
                int errorCode = tdrException.getErrorCode();
                String errorMsg = tdrException.getErrorMsg();
                // Codes 2204 and 2206 show the server message and exit the app through App.exit(1)
                // when dismissed. Other codes go to callback.onError.
                if(errorCode == 2206 || errorCode == 2204){
                    showDialog("提示", errorMsg, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exit(1);
                        }
                    }, null);
                }else {
                    if (callback != null) {
                        callback.onError(errorMsg);
                    }
                }
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "onComplete()");
            }
        });
    }

    /**
     * Builds the JSON body and posts it, blocking until the response string comes back, so it must
     * run off the main thread as getDatas does. requestType 0 targets the record URL with the
     * user's uuid as userName, and any other value targets the data URL with idNumber. With no
     * logged-in user, that key is left out.
     */
    private String netRequest(int requestType, int type, int start, int size){
        JSONObject param = new JSONObject();
        User currentUser = User.getUserLastLogin();
        param.put("type", type);
        param.put("startIndex", start);
        param.put("size", size);
        String url;
        if(requestType == 0){
            if(currentUser != null){
                param.put("userName", currentUser.getUuid());
            }
            url = NetConstants.GetUnlockRecordURL;
        }else{
            if(currentUser != null){
                param.put("idNumber", currentUser.getIDNumber());
            }
            url = NetConstants.GetUnlockDatasURL;
        }
        String rsp = new NetRequestByOkHttpClient().postRequest(url, param.toJSONString());
        if(requestType == 0){
            Log.i(TAG, "获取解封记录： " + rsp);
        }else{
            Log.i(TAG, "获取封停数据： " + rsp);
        }
        return rsp;
    }

}
