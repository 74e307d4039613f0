/*
 * Registers a device token. MobileDeviceType is a bare int code that defaults to 0 when unset.
 */
package com.EvlaLor.iDriveApp.Models;

public class RegisterPushPost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public String DeviceToken;
    public int MobileDeviceType;
}
