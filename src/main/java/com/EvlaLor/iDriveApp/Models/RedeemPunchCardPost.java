/*
 * Sends a punch card id together with its completion barcode.
 */
package com.EvlaLor.iDriveApp.Models;

public class RedeemPunchCardPost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public int PunchCardId;
    public String PunchCompleteBarcode;
}
