/*
 * Carries a parts request's contact details, the vehicle's year, make and model, and comments.
 * Year is a String here, not an int.
 */
package com.EvlaLor.iDriveApp.Models;

public class PartsMessagePost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public int StoreMobileInfoId;
    public String Name;
    public String PhoneNumber;
    public String Email;
    public String Year;
    public String Make;
    public String Model;
    public String Comments;
}
