/*
 * Gates HomeFragment's roadside call behind the CALL_PHONE permission. It calls the action
 * directly when the permission is held, and otherwise requests it and routes the fragment's
 * forwarded result.
 */
package com.EvlaLor.iDriveApp;

import permissions.dispatcher.PermissionUtils;

final class HomeFragmentPermissionsDispatcher {

    /**
     * Must differ from any other request code whose result reaches this fragment.
     */
    private static final int REQUEST_CALLDEALER = 15;

    private static final String[] PERMISSION_CALLDEALER = new String[]{"android.permission.CALL_PHONE"};

    private HomeFragmentPermissionsDispatcher() {
    }

    static void callDealerWithPermissionCheck(HomeFragment target) {
        // The check uses the hosting activity as the context, so the fragment must be attached
        // when this runs.
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLDEALER)) {
            target.callDealer();
        } else {
            // Requests through the fragment itself so the result reaches
            // HomeFragment.onRequestPermissionsResult, which forwards it back here.
            target.requestPermissions(PERMISSION_CALLDEALER, REQUEST_CALLDEALER);
        }
    }

    static void onRequestPermissionsResult(HomeFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLDEALER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.callDealer();
                } else {
                    // A false rationale after a denial is treated as never ask again.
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
