/*
 * Gates MainActivity's requestLocation and enableLocation behind the fine and coarse location
 * permissions. Each WithPermissionCheck method calls the target at once when both are already
 * held. Otherwise it asks the system, tagging the request with its own request code. MainActivity
 * must pass its permission result here, and the matching method then runs only if the grant
 * results pass PermissionUtils.verifyPermissions. On denial nothing is called.
 */
package com.cynovik.roadatlas.iceland;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("ConstantConditions")
final class MainActivityPermissionsDispatcher {
    private static final String[] PERMISSION_REQUESTLOCATION = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * The two request codes are what let onRequestPermissionsResult tell which method to resume.
     */
    private static final int REQUEST_REQUESTLOCATION = 1;

    /**
     * Holds the same two permissions as PERMISSION_REQUESTLOCATION, in the opposite order.
     */
    private static final String[] PERMISSION_ENABLELOCATION = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_ENABLELOCATION = 0;

    static void requestLocationWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATION)) {
            target.requestLocation();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATION, REQUEST_REQUESTLOCATION);
        }
    }

    static void enableLocationWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ENABLELOCATION)) {
            target.enableLocation();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ENABLELOCATION, REQUEST_ENABLELOCATION);
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTLOCATION:
                // A failed check drops the request silently, with no callback to the target.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocation();
                }
                break;
            case REQUEST_ENABLELOCATION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.enableLocation();
                }
                break;
            default:
                break;
        }
    }
}
