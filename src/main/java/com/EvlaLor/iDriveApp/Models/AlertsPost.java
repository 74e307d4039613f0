package com.EvlaLor.iDriveApp.Models;

/**
 * Request body for fetching alerts; this Timestamp is a String, unlike the Long used by most
 * other posts.
 */
public class AlertsPost {
    public String DeviceAppGuid;
    public String APIName;
    public String Timestamp;
    public int EntriesPerPage;
    public int LastMobileAlertLogIdCleared;
}
