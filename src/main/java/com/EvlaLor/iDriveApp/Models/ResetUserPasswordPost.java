/*
 * Identifies by email the account whose password reset is requested.
 */
package com.EvlaLor.iDriveApp.Models;

public class ResetUserPasswordPost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public String Email;
}
