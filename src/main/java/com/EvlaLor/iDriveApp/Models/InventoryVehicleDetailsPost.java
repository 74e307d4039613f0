/*
 * Asks for one inventory vehicle by id. It has the same shape as GetVehicleDetailsPost, but with a
 * Long timestamp.
 */
package com.EvlaLor.iDriveApp.Models;

public class InventoryVehicleDetailsPost {
    public String APIName;
    public Long Timestamp;
    public int InventoryDataId;
}
