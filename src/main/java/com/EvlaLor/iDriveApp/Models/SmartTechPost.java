/*
 * Asks for data on one VIN across the listed API names, using a String timestamp.
 */
package com.EvlaLor.iDriveApp.Models;

import java.util.ArrayList;

public class SmartTechPost {
    public String APIName;
    public String Timestamp;
    public ArrayList<ApiNames> APINamesList;
    public String VIN;
}
