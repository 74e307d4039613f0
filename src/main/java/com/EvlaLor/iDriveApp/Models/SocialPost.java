/*
 * Describes a social feed query by sources, date range, search text and paging.
 */
package com.EvlaLor.iDriveApp.Models;

import java.util.ArrayList;
import java.util.List;

public class SocialPost {
    public String DeviceAppGuid;
    public String APIName;
    public Long Timestamp;
    /**
     * Starts as an empty list, so sources can be added without a null check unless the field is
     * reassigned.
     */
    public List<String> Sources = new ArrayList<String>();
    public String MinDate;
    public String MaxDate;
    public String SearchText;
    public Integer Page;
    public Integer EntriesPerPage;
}
