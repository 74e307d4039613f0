/*
 * Sends an API name and a Long timestamp together with a list of ApiNames entries.
 */
package com.EvlaLor.iDriveApp.Models;

import java.util.ArrayList;

public class  ApiNamesPost {
    public String APIName;
    public Long Timestamp;
    public ArrayList<ApiNames> APINamesList;
}
