/*
 * Key/value rows for search pick-lists, where ListType separates one list's entries from another's
 * within a single table.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "InventoryVehicleSearchLists")
public class InventoryVehicleSearchLists extends Model {
    @Column(name = "ListKey")
        public String ListKey;
    @Column(name = "ListValue")
        public String ListValue;
    /**
     * Filter on ListType when reading; otherwise the entries from every list come back together.
     */
    @Column(name = "ListType")
        public String ListType;
}
