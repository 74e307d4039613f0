/*
 * Receives Firebase token refreshes, stores the new token on the saved login record, and
 * re-registers with the server only if that record has a non-empty email.
 */
package com.EvlaLor.ToyotaPlano;

import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class SLFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        UserInfo userData = ModelManager.getLoginData();
        userData.devicetoken = refreshedToken;
        userData.save();

        if (userData.email.length() > 0) {
            try {
                // Registration errors are only printed; the new token stays saved either way.
                ConnectionManager.registerGCM();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
