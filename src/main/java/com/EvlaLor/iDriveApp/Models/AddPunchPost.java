/*
 * Carries one punch barcode and card id for a store. Its ids are primitive ints, so any that are
 * never set stay 0.
 */
package com.EvlaLor.iDriveApp.Models;

public class AddPunchPost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public int StoreMobileInfoId;
    public String PunchBarcode;
    public int PunchCardId;
}
