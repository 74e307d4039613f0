/*
 * Maps service type ids to names in the DealershipServices table. serviceTypeId is a plain column,
 * not the row key.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DealershipServices")
public class DealershipServices extends Model {
    @Column(name = "ServiceTypeId")
    public Integer serviceTypeId;
    @Column(name = "Name")
    public String name;
}
