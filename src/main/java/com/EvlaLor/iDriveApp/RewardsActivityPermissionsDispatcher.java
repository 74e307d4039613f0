/*
 * Gates the camera scanner for RewardsActivity. If CAMERA is already granted, showCamera runs at
 * once; otherwise a request goes out with code 17, and the result callback chooses one of three
 * outcomes.
 */
package com.EvlaLor.iDriveApp;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("all")
final class RewardsActivityPermissionsDispatcher {
  private static final int REQUEST_SHOWCAMERA = 17;

  private static final String[] PERMISSION_SHOWCAMERA = new String[] {"android.permission.CAMERA"};

  private RewardsActivityPermissionsDispatcher() {
  }

  static void showCameraWithPermissionCheck(RewardsActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
      target.showCamera();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
    }
  }

  static void onRequestPermissionsResult(RewardsActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWCAMERA:
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showCamera();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
          target.showNeverAskForCamera();
        } else {
          target.showDeniedForCamera();
        }
      break;
    default:
      break;
    }
  }
}
