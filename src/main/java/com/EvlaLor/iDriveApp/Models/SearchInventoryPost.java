/*
 * Holds inventory search filters. Ranges are min/max String pairs, and Page and EntriesPerPage are
 * ints that default to 0.
 */
package com.EvlaLor.iDriveApp.Models;

import java.util.ArrayList;

public class SearchInventoryPost {
    public String APIName;
    public Long Timestamp;
    /**
     * Nullable Boolean, and the only camelCase field here, so its serialized key differs in case
     * from all the others.
     */
    public Boolean useGroup;
    public ArrayList<ApiNames> APINamesList;
    public String NewUsed;
    public String Color;
    public String VehicleMake;
    public String MinYear;
    public String MaxYear;
    public String MinMiles;
    public String MaxMiles;
    public String MinSellingPrice;
    public String MaxSellingPrice;
    public String VehicleModel;
    public String BodyType;
    public int Page;
    public int EntriesPerPage;
}
