/*
 * Stores an app GUID, with the date it was received, as a row in the AppInfo table.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "AppInfo")
public class AppInfo extends Model {
    @Column(name = "AppGUID")
    public String appGUID;
    @Column(name = "ReceivedDate")
    public Date receivedDate;
}
