/*
 * Asks for one inventory vehicle by InventoryDataId, with no device GUID and a Double timestamp.
 */
package com.EvlaLor.iDriveApp.Models;

public class GetVehicleDetailsPost {
    public String APIName;
    public Double Timestamp;
    public int InventoryDataId;
}
