/*
 * Sends edits to an existing garage vehicle, chosen by GarageVehicleId. It has the same fields as
 * AddVehiclePost, except for a Long rather than a Double timestamp.
 */
package com.EvlaLor.iDriveApp.Models;

public class UpdateVehiclePost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    public int GarageVehicleId;
    public String VIN;
    public int Year;
    public String Make;
    public String Model;
    public String Notes;
    public String EntryCode;
    public String LicensePlate;
    public int OilTypeId;
    public String RadioCode;
    public String TireSize;
    public String PolicyNumber;
    public String InsuranceProvider;
}
