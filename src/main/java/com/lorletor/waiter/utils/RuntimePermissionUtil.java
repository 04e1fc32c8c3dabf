/*
 * Runs Android runtime-permission checks and single-permission requests for one activity and
 * reports each outcome through Callback. requestPermission chooses between allowed, rationale, the
 * system prompt and a settings prompt; a denial stored in private shared preferences, keyed by
 * permission name, decides between the last two. Allowed or denied after a prompt is reported only
 * when the activity passes its result to onRequestPermissionsResult.
 */
package com.lorletor.waiter.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class RuntimePermissionUtil implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String PERMISSION_PREFERENCE = "PERMISSION_PREFERENCE";
    private static final String TAG = RuntimePermissionUtil.class.getSimpleName();
    private static final int REQUEST_PERMISSION = 1;

    private Activity mContext;
    private Callback mCallback;
    private SharedPreferences mSharedPreferences;

    public RuntimePermissionUtil(Activity context, Callback callback) {
        mContext = context;
        mCallback = callback;
        mSharedPreferences = mContext.getSharedPreferences(PERMISSION_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Returns false when there is no callback, even if granted; below Android M permissions are
     * granted at install, so it returns true.
     */
    public boolean hasPermission(String permission) {
        if (mCallback == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission) {
        if (mCallback == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCallback.runtimePermissionAllowed(permission);
        } else if (ActivityCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED) {
            mCallback.runtimePermissionAllowed(permission);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission)) {
            mCallback.showPermissionRationale(permission);
        } else {
            if (!getPermissionRequestResult(permission)) {
                forceRequestPermission(permission);
            } else {
                mCallback.showPermissionSettings(permission);
            }
        }
    }

    public boolean isFromRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission);
    }

    /**
     * Skips every check in requestPermission; the answer arrives later through the activity's
     * onRequestPermissionsResult, not as a return value.
     */
    public void forceRequestPermission(String permission) {
        ActivityCompat.requestPermissions(mContext, new String[]{permission}, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogManager.print(TAG, "onRequestPermissionsResult");
        if (mCallback == null) {
            return;
        }
        // Only the first entry is read, matching the one-permission array forceRequestPermission
        // sends; an empty result, as from an interrupted request, reports nothing.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogManager.print(TAG, "permission granted!");
                mCallback.runtimePermissionAllowed(permissions[0]);
            } else {
                LogManager.print(TAG, "permission denied!");
                // This class only ever stores true, so once recorded the flag keeps sending later
                // requests without a rationale to showPermissionSettings.
                storePermissionRequestResult(permissions[0], true);
                mCallback.runtimePermissionDenied(permissions[0]);
            }
        }
    }

    private void storePermissionRequestResult(String permission, boolean result) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(permission, result);
        editor.apply();
    }

    private boolean getPermissionRequestResult(String permission) {
        // Defaults to false, so a permission never denied here counts as not yet refused.
        return mSharedPreferences.getBoolean(permission, false);
    }

    public interface Callback {
        void showPermissionRationale(String permission);

        void runtimePermissionAllowed(String permission);

        void runtimePermissionDenied(String permission);

        void showPermissionSettings(String permission);
    }
}
