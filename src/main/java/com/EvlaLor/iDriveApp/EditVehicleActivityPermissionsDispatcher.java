/*
 * Gates three EditVehicleActivity actions behind Android runtime permissions. Each
 * ...WithPermissionCheck method runs its action at once if every listed permission is already
 * held; otherwise it asks the system for them under a request code owned by that action. The
 * activity must forward its permission-result callback to onRequestPermissionsResult. That method
 * uses the code to find the action, runs it when all permissions were granted, and otherwise calls
 * a denied or never-ask-again handler.
 */
package com.EvlaLor.iDriveApp;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class EditVehicleActivityPermissionsDispatcher {

    /**
     * Codes 12–14 must stay distinct from each other, because the result switch tells the three
     * actions apart only by this number.
     */
    private static final int REQUEST_CHOOSEIMAGEFROMLIBRARY = 12;

    private static final int REQUEST_SHOWCAMERA = 13;

    private static final int REQUEST_TAKEPHOTO = 14;

    /**
     * Picking from the library asks for the same two permissions as taking a photo, so both must
     * be granted before the library opens.
     */
    private static final String[] PERMISSION_CHOOSEIMAGEFROMLIBRARY = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_SHOWCAMERA = new String[]{"android.permission.CAMERA"};

    private static final String[] PERMISSION_TAKEPHOTO = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private EditVehicleActivityPermissionsDispatcher() {
    }

    static void chooseImageFromLibraryWithPermissionCheck(EditVehicleActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHOOSEIMAGEFROMLIBRARY)) {
            target.chooseImageFromLibrary();
        } else {
            // The request is asynchronous, so the action does not run here; it runs later from
            // onRequestPermissionsResult if the user grants.
            ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEIMAGEFROMLIBRARY, REQUEST_CHOOSEIMAGEFROMLIBRARY);
        }
    }

    static void showCameraWithPermissionCheck(EditVehicleActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
            target.showCamera();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
        }
    }

    static void takePhotoWithPermissionCheck(EditVehicleActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPHOTO)) {
            target.takePhoto();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
        }
    }

    /**
     * A request code not listed here falls to the default branch and is ignored.
     */
    static void onRequestPermissionsResult(EditVehicleActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHOOSEIMAGEFROMLIBRARY:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.chooseImageFromLibrary();
                } else {
                    // After a denial, the rationale check returning false is taken to mean the
                    // user chose never ask again. Example: the first denial returns true and
                    // routes to showDeniedForCamera.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEIMAGEFROMLIBRARY)) {
                        // The library and take-photo requests share the camera denied and
                        // never-ask handlers, while showCamera has its own pair.
                        target.showNeverAskForCamera();
                    } else {
                        target.showDeniedForCamera();
                    }
                }
                break;
            case REQUEST_SHOWCAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showCamera();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
                        target.onCameraNeverAskAgain();
                    } else {
                        target.onCameraDenied();
                    }
                }
                break;
            case REQUEST_TAKEPHOTO:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.takePhoto();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKEPHOTO)) {
                        target.showNeverAskForCamera();
                    } else {
                        target.showDeniedForCamera();
                    }
                }
                break;
            default:
                break;
        }
    }
}
