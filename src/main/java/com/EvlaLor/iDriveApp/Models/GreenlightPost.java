/*
 * Sends the device GUID, API name, a String timestamp and a list of ApiNames.
 */
package com.EvlaLor.iDriveApp.Models;

import java.util.ArrayList;

public class GreenlightPost {
    public String DeviceAppGuid;
    public String APIName;
    public String Timestamp;
    public ArrayList<ApiNames> APINamesList;
}
