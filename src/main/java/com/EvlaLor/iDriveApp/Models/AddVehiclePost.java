/*
 * Describes a vehicle to add, along with the device and API identity. Unlike most posts, its
 * Timestamp is a Double, and an unset Year or OilTypeId stays 0 rather than null.
 */
package com.EvlaLor.iDriveApp.Models;

public class AddVehiclePost {
    public String DeviceAppGuid;
    public String APIName;
    public Double Timestamp;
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
