/*
 * Links the activity's call button to the CALL_PHONE runtime permission. It runs callDealer when
 * the permission is held and requests it otherwise. It sends the result for its own request code
 * to callDealer or to one of two denial messages.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("all")
final class ScheduleServicePermissionsDispatcher {

  private static final String[] PERMISSION_CALLDEALER = new String[]{Manifest.permission.CALL_PHONE};

  /**
   * Ties the permission result back to this request; results with any other code are ignored.
   */
  private static final int REQUEST_CALLDEALER = 18;

  private ScheduleServicePermissionsDispatcher() {
  }

  static void callDealerWithPermissionCheck(ScheduleService target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLDEALER)) {
      target.callDealer();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CALLDEALER, REQUEST_CALLDEALER);
    }
  }

  static void onRequestPermissionsResult(ScheduleService target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALLDEALER:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.callDealer();
        } else {
          // A denial that comes with no rationale to show is treated as never ask again.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLDEALER)) {
            target.showNeverAskForCallPhone();
          } else {
            target.showDeniedForCallPhone();
          }
        }
        break;
      default:
        break;
    }
  }
}
