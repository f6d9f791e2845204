package com.symetor.szeasybankone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.brivono.common.Log;
import com.brivono.common.Preferences;
import com.brivono.db.DataBaseHelper;
import com.brivono.db.UnlockRecordItem;
import com.brivono.db.User;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    private static final String TAG = "App";
    private static Context sContext;
    /**
     * Every screen that is created and not yet destroyed, oldest first; exit finishes them all.
     */
    private final List<Activity> mActivities = new ArrayList<>();

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivities.remove(activity);
            }
        });
    }

    /**
     * Finishes every open screen and ends the process. type 0: a forced update was declined;
     * type 1: the server ended the session (2204/2206).
     */
    public void exit(int type) {
        Log.i(TAG, "exit(" + type + ")");
        // A copy, because a finishing screen may leave the list while it is walked.
        for (Activity activity : new ArrayList<>(mActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Drops what the logged-in user left on this device: the session token, the stored password
     * digest, the stored users and their unlock records. The login name stays for the next login.
     */
    public void clearData() {
        Preferences.setRefreshToken("");
        Preferences.setSHA256Pwd("");
        DataBaseHelper helper = DataBaseHelper.getHelper(this);
        for (Class<?> table : new Class<?>[]{User.class, UnlockRecordItem.class}) {
            try {
                TableUtils.clearTable(helper.getConnectionSource(), table);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
