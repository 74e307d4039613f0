package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Local table with the signed-in user's details and push device token; every field starts as ""
 * so callers can test its length without a null check.
 */
@Table(name = "UserInfo")
public class UserInfo extends Model {
    @Column(name = "FirstName")
    public String firstName = "";
    @Column(name = "LastName")
    public String lastName = "";
    @Column(name = "Email")
    public String email = "";
    @Column(name = "Password")
    public String password = "";
    /**
     * After a successful password change, UserAccountActivity writes the same value here and into
     * Password.
     */
    @Column(name = "Password2")
    public String password2 = "";
    @Column(name = "PhoneNumber")
    public String phoneNumber = "";
    /**
     * This is saved even while no user is logged in. The push token tests check that.
     */
    @Column(name = "DeviceToken")
    public String devicetoken = "";
}
