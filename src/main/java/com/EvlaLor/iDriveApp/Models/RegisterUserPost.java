/*
 * Carries a new account's email, password, first and last names and phone number, along with the
 * device GUID and timestamp.
 */
package com.EvlaLor.iDriveApp.Models;

public class RegisterUserPost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public String Email;
    public String Password;
    public String FirstName;
    public String LastName;
    public String PhoneNumber;
}
