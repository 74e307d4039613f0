/*
 * Describes one dealership in a group. Each @SerializedName pins the JSON key to its current
 * spelling, so renaming a field leaves the wire format unchanged.
 */
package com.EvlaLor.iDriveApp.Models;

import com.google.gson.annotations.SerializedName;

public class GroupDealership {
    @SerializedName("APIKey")
    public String APIKey;
    @SerializedName("APIName")
    public String APIName;
    @SerializedName("DealershipDefaultName")
    public String DealershipDefaultName;
    @SerializedName("DefaultDealershipMake")
    public String DefaultDealershipMake;
    /**
     * Integer, so a missing Order stays null instead of becoming 0.
     */
    @SerializedName("Order")
    public Integer Order;
}
