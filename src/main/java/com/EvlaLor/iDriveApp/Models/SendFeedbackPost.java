/*
 * Carries feedback with contact details for one store id, in the same shape as SalesMessagePost.
 */
package com.EvlaLor.iDriveApp.Models;

public class SendFeedbackPost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public int StoreMobileInfoId;
    public String Name;
    public String PhoneNumber;
    public String Email;
    public String Comments;
}
