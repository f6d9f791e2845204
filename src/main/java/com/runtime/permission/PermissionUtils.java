package com.runtime.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.brivono.common.Log;
import com.symetor.szeasybankone.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime permissions. A request is answered through the activity's onRequestPermissionsResult,
 * which must hand its arguments to onRequestPermissionsResult here; a permission already granted
 * is answered at once. The context of a request must be an Activity.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    public interface PermissionGrantCallback {
        void onPermissionGranted(int requestCode);

        /**
         * errorStr names the permissions refused, from R.string.txt_lack_permission.
         */
        void onPermissionDenied(int requestCode, String errorStr);

        void onError(String error);
    }

    public static boolean lacksPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True if any of the permissions is not granted.
     */
    public static boolean lacksPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (lacksPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermission(Context context, int requestCode, String permission,
                                         PermissionGrantCallback callback) {
        requestMultiPermissions(context, requestCode, new String[]{permission}, callback);
    }

    public static void requestMultiPermissions(Context context, int requestCode, String[] permissions,
                                               PermissionGrantCallback callback) {
        if (!lacksPermission(context, permissions)) {
            callback.onPermissionGranted(requestCode);
            return;
        }
        if (!(context instanceof Activity)) {
            callback.onError("requestPermissions needs an Activity, got " + context);
            return;
        }
        Log.i(TAG, "requestPermissions " + requestCode);
        ((Activity) context).requestPermissions(permissions, requestCode);
    }

    /**
     * Calls onPermissionGranted when every permission of the request was granted, else
     * onPermissionDenied with a text naming the refused ones (all of them when the request was
     * cancelled).
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions,
                                                  int[] grantResults, PermissionGrantCallback callback) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults == null || i >= grantResults.length
                    || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (permissions.length > 0 && denied.isEmpty()) {
            callback.onPermissionGranted(requestCode);
            return;
        }
        // 相同名称只列一次，如读写存储
        Set<String> names = new LinkedHashSet<>();
        for (String permission : denied) {
            names.add(getPermissionName(permission));
        }
        String text = String.format(context.getString(R.string.txt_lack_permission), TextUtils.join("、", names));
        callback.onPermissionDenied(requestCode, text);
    }

    private static String getPermissionName(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return "相机";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "存储";
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return "定位";
            default:
                return permission.substring(permission.lastIndexOf('.') + 1);
        }
    }
}
