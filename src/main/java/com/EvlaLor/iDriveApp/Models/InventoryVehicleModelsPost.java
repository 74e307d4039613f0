/*
 * Requests the models for one VehicleMake across the listed API names.
 */
package com.EvlaLor.iDriveApp.Models;

import java.util.ArrayList;

public class InventoryVehicleModelsPost {
    public String APIName;
    public Long Timestamp;
    public String VehicleMake;
    public ArrayList<ApiNames> APINamesList;
}
