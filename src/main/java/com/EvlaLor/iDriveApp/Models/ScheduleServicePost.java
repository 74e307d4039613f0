/*
 * Carries an appointment request: contact details, the requested time and service as Strings, the
 * vehicle's year, make and model, and comments.
 */
package com.EvlaLor.iDriveApp.Models;

public class ScheduleServicePost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public int StoreMobileInfoId;
    public String Name;
    public String PhoneNumber;
    public String Email;
    public String ScheduleTime;
    public String Service;
    public String Year;
    public String Make;
    public String Model;
    public String Comments;
}
