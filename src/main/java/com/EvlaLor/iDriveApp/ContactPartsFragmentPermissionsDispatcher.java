/*
 * Puts three phone-call actions of ContactPartsFragment behind the CALL_PHONE permission. Each
 * check method either runs the action directly or asks the fragment to request the permission
 * under a code tied to that action. When the fragment forwards the answer to
 * onRequestPermissionsResult, the code picks the action to resume, or the message to show if the
 * permission was refused.
 */
package com.EvlaLor.iDriveApp;

import permissions.dispatcher.PermissionUtils;

final class ContactPartsFragmentPermissionsDispatcher {
  /**
   * Codes 3, 4 and 5 do not overlap with each other or with the collision dispatcher's 0, 1 and 2,
   * so each result code leads back to one action.
   */
  private static final int REQUEST_CALLDEALER = 4;

  private static final String[] PERMISSION_CALLDEALER = new String[]{"android.permission.CALL_PHONE"};

  private static final int REQUEST_CALLPARTSDEPARTMENT = 5;

  private static final String[] PERMISSION_CALLPARTSDEPARTMENT = new String[]{"android.permission.CALL_PHONE"};

  private static final int REQUEST_CALLROADSIDEHANDLER = 3;

  private static final String[] PERMISSION_CALLROADSIDEHANDLER = new String[]{"android.permission.CALL_PHONE"};

  private ContactPartsFragmentPermissionsDispatcher() {
  }

  /**
   * Permission is checked on the host activity, but the request is made through the fragment so
   * the answer reaches ContactPartsFragment.onRequestPermissionsResult.
   */
  static void callDealerWithPermissionCheck(ContactPartsFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLDEALER)) {
      target.callDealer();
    } else {
      target.requestPermissions(PERMISSION_CALLDEALER, REQUEST_CALLDEALER);
    }
  }

  static void callPartsDepartmentWithPermissionCheck(ContactPartsFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLPARTSDEPARTMENT)) {
      target.callPartsDepartment();
    } else {
      target.requestPermissions(PERMISSION_CALLPARTSDEPARTMENT, REQUEST_CALLPARTSDEPARTMENT);
    }
  }

  static void CallRoadsideHandlerWithPermissionCheck(ContactPartsFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLROADSIDEHANDLER)) {
      target.CallRoadsideHandler();
    } else {
      target.requestPermissions(PERMISSION_CALLROADSIDEHANDLER, REQUEST_CALLROADSIDEHANDLER);
    }
  }

  /**
   * A grant resumes the matching action. On a refusal, if the system will no longer show its
   * rationale, the user has chosen never to be asked again and gets the never-ask toast; otherwise
   * the plain denial toast is shown.
   */
  static void onRequestPermissionsResult(ContactPartsFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALLDEALER:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.callDealer();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLDEALER)) {
            target.showNeverAskForCallPhone();
          } else {
            target.showDeniedForCallPhone();
          }
        }
        break;
      case REQUEST_CALLPARTSDEPARTMENT:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.callPartsDepartment();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPARTSDEPARTMENT)) {
            target.showNeverAskForCallPhone();
          } else {
            target.showDeniedForCallPhone();
          }
        }
        break;
      case REQUEST_CALLROADSIDEHANDLER:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.CallRoadsideHandler();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLROADSIDEHANDLER)) {
            target.showNeverAskForCallPhone();
          } else {
            target.showDeniedForCallPhone();
          }
        }
        break;
      // Request codes from other sources fall through and are ignored.
      default:
        break;
    }
  }
}
