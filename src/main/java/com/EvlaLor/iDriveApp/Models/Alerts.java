/*
 * ActiveAndroid table that stores alert messages with their load date and badge count.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Alerts")
public class Alerts extends Model {
    /**
     * Plain column, not the row key: ActiveAndroid's Model supplies its own Id, and nothing here
     * makes this value unique.
     */
    @Column(name = "MobileAlertLogId")
    public Integer mobileAlertLogId;
    @Column(name = "LoadDate")
    public Date loadDate;
    @Column(name = "AlertMessage")
    public String alertMessage;
    @Column(name = "Badge")
    public Integer badge;
}
