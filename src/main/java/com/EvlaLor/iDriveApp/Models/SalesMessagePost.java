/*
 * Carries a contact's name, phone, email and comments for one store, with the same fields as
 * SendFeedbackPost.
 */
package com.EvlaLor.iDriveApp.Models;

public class SalesMessagePost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public int StoreMobileInfoId;
    public String Name;
    public String PhoneNumber;
    public String Email;
    public String Comments;
}
