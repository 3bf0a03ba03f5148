package com.teltalio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionManager {

    public final static String TAG = "PermissionManager";
    public static final int REQUEST_EXTERNAL_STORAGE = 100;
    
    /**
     * Checks if the app holds the first of the given permissions.
     * If it does not, all given permissions are requested from the user.
     * @param _context the calling Activity
     * @param perms permissions to check and request
     * @return false if the permission is missing or no permissions were given
     */
    public static boolean verifyStoragePermissions(Context _context, String[] perms) {
        // 兼容6.0的权限申请
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //记录6.0申请授权的结果
            int permissionStatus=PackageManager.PERMISSION_DENIED;

            if(perms!=null&&perms.length>0){
                //校验是否有第一个权限
                permissionStatus = ActivityCompat.checkSelfPermission(_context, perms[0]);

                // _context must be an Activity here, or the cast throws ClassCastException.
                if(permissionStatus!= PackageManager.PERMISSION_GRANTED){
                    // 没有则要求获取权限
                    ActivityCompat.requestPermissions((Activity)_context,perms,REQUEST_EXTERNAL_STORAGE);
                }
            }

            // With null or empty perms the status stays PERMISSION_DENIED, so API 23+ returns false.
            // A request only starts the dialog; the answer arrives later.
            if(permissionStatus != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        // Below API 23 this is always true.
        return true;
    }
}
