/*
 * Sends a changed first name, last name and phone number for a device's user at one store.
 */
package com.EvlaLor.iDriveApp.Models;

public class UpdateUserInfoPost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public int StoreMobileInfoId;
    public String FirstName;
    public String LastName;
    public String PhoneNumber;
}
