/*
 * Gates the fragment's three call actions behind the CALL_PHONE permission. Each
 * WithPermissionCheck method runs the action at once if the permission is already held, or
 * requests it under a request code tied to that action. When the user answers, the fragment
 * forwards the result to onRequestPermissionsResult. That method uses the code to resume the right
 * action, or to show the denied or never-ask toast.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;

import permissions.dispatcher.PermissionUtils;

final class ContactServiceFragmentPermissionsDispatcher {
    /**
     * The codes must differ so the result handler can tell which of the three actions to resume;
     * all three request the same single permission.
     */
    private static final int REQUEST_CALLROADSIDEHANDLER = 9;
    private static final int REQUEST_CALLDEALER = 10;
    private static final int REQUEST_CALLSERVICEDEPARTMENT = 11;

    private static final String[] PERMISSION_CALLROADSIDEHANDLER = new String[]{Manifest.permission.CALL_PHONE};
    private static final String[] PERMISSION_CALLDEALER = new String[]{Manifest.permission.CALL_PHONE};
    private static final String[] PERMISSION_CALLSERVICEDEPARTMENT = new String[]{Manifest.permission.CALL_PHONE};

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private ContactServiceFragmentPermissionsDispatcher() {
    }

    static void callDealerWithPermissionCheck(ContactServiceFragment target){
// PermissionUtils.hasSelfPermissions checks the permission against the hosting activity; if it is
// held, the action runs immediately.
if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLDEALER)) {
            target.callDealer();
        } else {
            // Requesting through the fragment, not the activity, delivers the result to the
            // fragment's onRequestPermissionsResult, which forwards it here.
            target.requestPermissions(PERMISSION_CALLDEALER, REQUEST_CALLDEALER);
        }
    }

    static void callServiceDepartmentWithPermissionCheck(ContactServiceFragment target){
if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSERVICEDEPARTMENT)) {
            target.callServiceDepartment();
        } else {
            target.requestPermissions(PERMISSION_CALLSERVICEDEPARTMENT, REQUEST_CALLSERVICEDEPARTMENT);
        }
    }

    static void CallRoadsideHandlerWithPermissionCheck(ContactServiceFragment target){
if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLROADSIDEHANDLER)) {
            target.CallRoadsideHandler();
        } else {
            target.requestPermissions(PERMISSION_CALLROADSIDEHANDLER, REQUEST_CALLROADSIDEHANDLER);
        }
    }

    static void onRequestPermissionsResult(ContactServiceFragment target,  int requestCode, int[] grantResults){
// Request codes not listed here fall through the switch and are ignored.
switch (requestCode) {
            case REQUEST_CALLROADSIDEHANDLER:
                // PermissionUtils.verifyPermissions checks that the requested permission was
                // granted in grantResults before the action is resumed.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.CallRoadsideHandler();
                } else {
                    // After a refusal, a false rationale flag is treated as "don't ask again", so
                    // the never-ask toast is shown instead of the plain denied one.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLROADSIDEHANDLER)) {
                        target.showNeverAskForCallPhone();
                    } else
                    {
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
                    } else
                    {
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
                    } else
                    {
                        target.showDeniedForCallPhone();
                    }
                }
                break;
        }
    }
}
