/*
 * Each check method passes its request code and permissions to request, which asks for the missing
 * ones; the answer arrives in the activity's onRequestPermissionsResult. showPermissionDialog
 * explains a refusal, and its button opens this app's details page.
 * openNotificationPermissionSetting also uses that page before Android O, and from O on it opens
 * the app's notification settings directly.
 */
package com.taltavel.luckbaby.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.taltavel.luckbaby.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. The request codes are the ones MainActivity.onRequestPermissionsResult
 * tells apart: 101 read/write storage, 102 camera, 103 record audio.
 */
public class PermisionUtils {

    public static final int REQUEST_READ_WRITE = 101;
    public static final int REQUEST_CAMERA = 102;
    public static final int REQUEST_RECORD_AUDIO = 103;

    public static void checkSelfPermissionReadWrite(Activity activity) {
        // Both storage permissions go in one request, so the user sees them together and one
        // result reports both.
        request(activity, REQUEST_READ_WRITE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void checkSelfPermissionCamra(Activity activity) {
        request(activity, REQUEST_CAMERA, Manifest.permission.CAMERA);
    }

    public static void checkSelfPermissionRecoedAudio(Activity activity) {
        request(activity, REQUEST_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
    }

    // 只申请还没有通过的权限
    private static void request(Activity activity, int requestCode, String... permissions) {
        // If only WRITE_EXTERNAL_STORAGE is missing, only it is requested, so the result arrays
        // hold just the missing permissions.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // When every permission is already granted nothing is requested, so no
        // onRequestPermissionsResult call follows and callers must not wait for one.
        if (!denied.isEmpty()) {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        }
    }

    public static boolean notificationPermission(Context context) {
        // Reflects whether the user has blocked this app's notifications; no runtime permission is
        // checked.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void openNotificationPermissionSetting(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // EXTRA_APP_PACKAGE selects this app on the notification settings page, which exists
            // from Android O on.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = appDetails(activity);
        }
        activity.startActivity(intent);
    }

    /**
     * Tells the user which permission was refused and offers the app's settings page.
     */
    public static void showPermissionDialog(final Activity activity, String tips) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.prompt)
                .setMessage(tips)
                .setPositiveButton(R.string.to_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(appDetails(activity));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static Intent appDetails(Context context) {
        // The "package" URI with this app's name opens its own details page, where permissions can
        // be granted.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }
}
