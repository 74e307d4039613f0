/*
 * Names a garage vehicle to delete. Its Timestamp is a Double, and GarageVehicleId defaults to 0.
 */
package com.EvlaLor.iDriveApp.Models;

public class DeleteVehiclePost {
    public String DeviceAppGuid;
    public String APIName;
    public Double Timestamp;
    public int GarageVehicleId;
}
