/*
 * Carries a new password together with the device GUID, API name and a String timestamp.
 */
package com.EvlaLor.iDriveApp.Models;

public class ChangePasswordPost {
    public String DeviceAppGuid;
    public String APIName;
    public String Timestamp;
    public String NewPassword;
}
