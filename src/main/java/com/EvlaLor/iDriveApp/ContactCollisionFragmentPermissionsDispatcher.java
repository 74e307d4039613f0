/*
 * Puts three phone-call actions of ContactCollisionFragment behind the CALL_PHONE runtime
 * permission. Each ...WithPermissionCheck method runs its action at once when the permission is
 * already held. Otherwise it asks for the permission under its own request code. The fragment must
 * pass its permission callback to onRequestPermissionsResult here, which maps the code back to the
 * action it belongs to, or to one of two denial messages.
 */
package com.EvlaLor.iDriveApp;

import permissions.dispatcher.PermissionUtils;

final class ContactCollisionFragmentPermissionsDispatcher {
  /**
   * Request codes 0, 1 and 2 differ from each other and from the 3, 4 and 5 used by the parts
   * dispatcher, so a result code names exactly one pending action.
   */
  private static final int REQUEST_CALLDEALER = 1;

  private static final String[] PERMISSION_CALLDEALER = new String[]{"android.permission.CALL_PHONE"};

  private static final int REQUEST_CALLSERVICEDEPARTMENT = 2;

  private static final String[] PERMISSION_CALLSERVICEDEPARTMENT = new String[]{"android.permission.CALL_PHONE"};

  private static final int REQUEST_CALLROADSIDEHANDLER = 0;

  private static final String[] PERMISSION_CALLROADSIDEHANDLER = new String[]{"android.permission.CALL_PHONE"};

  private ContactCollisionFragmentPermissionsDispatcher() {
  }

  /**
   * Permission is checked against the host activity, but the request is made through the fragment,
   * so the answer comes back to the fragment's own callback and not the activity's.
   */
  static void callDealerWithPermissionCheck(ContactCollisionFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLDEALER)) {
      target.callDealer();
    } else {
      target.requestPermissions(PERMISSION_CALLDEALER, REQUEST_CALLDEALER);
    }
  }

  static void callServiceDepartmentWithPermissionCheck(ContactCollisionFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSERVICEDEPARTMENT)) {
      target.callServiceDepartment();
    } else {
      target.requestPermissions(PERMISSION_CALLSERVICEDEPARTMENT, REQUEST_CALLSERVICEDEPARTMENT);
    }
  }

  static void CallRoadsideHandlerWithPermissionCheck(ContactCollisionFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLROADSIDEHANDLER)) {
      target.CallRoadsideHandler();
    } else {
      target.requestPermissions(PERMISSION_CALLROADSIDEHANDLER, REQUEST_CALLROADSIDEHANDLER);
    }
  }

  /**
   * A granted result runs the pending action. On a denial, a false rationale flag read after the
   * request means the user chose not to be asked again, so the never-ask message is shown instead
   * of the plain denial message.
   */
  static void onRequestPermissionsResult(ContactCollisionFragment target, int requestCode,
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
      case REQUEST_CALLSERVICEDEPARTMENT:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.callServiceDepartment();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLSERVICEDEPARTMENT)) {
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
      // Request codes this class never issued are ignored.
      default:
        break;
    }
  }
}
