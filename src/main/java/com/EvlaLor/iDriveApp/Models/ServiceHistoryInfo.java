/*
 * Each row records one service visit: its date, mileage and odometer, description, total and type.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "ServiceHistoryInfo")
public class ServiceHistoryInfo extends Model {
    @Column(name = "ServiceDate")
    public Date serviceDate;
    @Column(name = "Mileage")
    public Integer mileage;
    @Column(name = "Odometer")
    public Integer odometer;
    @Column(name = "ServiceDesc")
    public String serviceDesc;
    /**
     * Stored as a Float, so an amount like 19.99 is held as the nearest binary value rather than
     * exactly.
     */
    @Column(name = "Total")
    public Float total;
    @Column(name = "ServiceType")
    public String serviceType;
}
