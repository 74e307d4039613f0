/*
 * Connects the fragment's three call actions to the CALL_PHONE runtime permission. Each
 * WithPermissionCheck method runs the fragment's action at once when the permission is already
 * held, and otherwise requests it under a request code of its own. onRequestPermissionsResult then
 * uses that code to resume the same action on a grant, or to pick one of two denial toasts.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;

import permissions.dispatcher.PermissionUtils;

final class ContactSalesFragmentPermissionsDispatcher {
    /**
     * Codes 6, 7 and 8 must stay distinct so that a result maps back to one action; all three ask
     * for the same single permission.
     */
    private static final int REQUEST_CALLROADSIDEHANDLER = 6;
    private static final String[] PERMISSION_CALLROADSIDEHANDLER = new String[]{Manifest.permission.CALL_PHONE};
    private static final int REQUEST_CALLDEALER = 7;
    private static final String[] PERMISSION_CALLDEALER = new String[]{Manifest.permission.CALL_PHONE};
    private static final int REQUEST_CALLSALESDEPARTMENT = 8;
    private static final String[] PERMISSION_CALLSALESDEPARTMENT = new String[]{Manifest.permission.CALL_PHONE};

    /**
     * Private, so no instances are made; all members are static.
     */
    private ContactSalesFragmentPermissionsDispatcher() {
    }

    static void callDealerWithPermissionCheck(ContactSalesFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLDEALER)) {
            target.callDealer();
        } else {
            // The outcome arrives later in the fragment's onRequestPermissionsResult, which
            // forwards it here.
            target.requestPermissions(PERMISSION_CALLDEALER, REQUEST_CALLDEALER);
        }
    }

    static void callSalesDepartmentWithPermissionCheck(ContactSalesFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSALESDEPARTMENT)) {
            target.callSalesDepartment();
        } else {
            target.requestPermissions(PERMISSION_CALLSALESDEPARTMENT, REQUEST_CALLSALESDEPARTMENT);
        }
    }

    static void CallRoadsideHandlerWithPermissionCheck(ContactSalesFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLROADSIDEHANDLER)) {
            target.CallRoadsideHandler();
        } else {
            target.requestPermissions(PERMISSION_CALLROADSIDEHANDLER, REQUEST_CALLROADSIDEHANDLER);
        }
    }

    /**
     * Resumes an action only when verifyPermissions reports the request as granted.
     */
    static void onRequestPermissionsResult(ContactSalesFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLROADSIDEHANDLER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.CallRoadsideHandler();
                } else {
                    // After a denial, no rationale to show means the user chose never ask again,
                    // so the never-ask toast is shown; otherwise the plain denied toast is shown.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLROADSIDEHANDLER)) {
                        target.showNeverAskForCallPhone();
                    } else {
                        target.showDeniedForCallPhone();
                    }
                }
                break;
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
            case REQUEST_CALLSALESDEPARTMENT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.callSalesDepartment();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLSALESDEPARTMENT)) {
                        target.showNeverAskForCallPhone();
                    } else {
                        target.showDeniedForCallPhone();
                    }
                }
                break;
            // Codes from any other request are ignored.
            default:
                break;
        }
    }
}
