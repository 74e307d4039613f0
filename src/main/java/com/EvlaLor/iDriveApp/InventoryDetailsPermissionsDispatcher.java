/*
 * Guards InventoryDetails.callDealer behind the CALL_PHONE runtime permission. If the permission
 * is already held, the call runs at once. Otherwise it is requested under REQUEST_CALLDEALER, and
 * the activity's result callback routes back here to run the call or one of the two denial
 * handlers.
 */
package com.EvlaLor.iDriveApp;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class InventoryDetailsPermissionsDispatcher {
    private final static int REQUEST_CALLDEALER = 0x0010;
    private final static String[] PERMISSION_CALLDEALER = {"android.permission.CALL_PHONE"};

    private InventoryDetailsPermissionsDispatcher() { }

    static void callDealerWithPermissionCheck(InventoryDetails target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLDEALER)) {
            target.callDealer();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CALLDEALER, REQUEST_CALLDEALER);
        }
    }

    static void onRequestPermissionsResult(InventoryDetails target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLDEALER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.callDealer();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLDEALER)) {
                    target.showNeverAskForCallPhone();
                } else {
                    target.showDeniedForCallPhone();
                }
                break;
        }
    }
}
