/*
 * Holds one row per kind of hours, told apart by hoursType, with each weekday's hours kept as a
 * free-form String.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Hours")
public class Hours extends Model {
    /**
     * Nothing here enforces one row per hoursType, so a lookup by it can match several rows.
     */
    @Column(name = "HoursType")
    public String hoursType;
    @Column(name = "Monday")
    public String monday;
    @Column(name = "Tuesday")
    public String tuesday;
    @Column(name = "Wednesday")
    public String wednesday;
    @Column(name = "Thursday")
    public String thursday;
    @Column(name = "Friday")
    public String friday;
    @Column(name= "Saturday")
    public String saturday;
    @Column(name = "Sunday")
    public String sunday;
}
