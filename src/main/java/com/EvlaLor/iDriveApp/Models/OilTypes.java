/*
 * Lookup rows pairing an oilTypeId with its name. oilTypeId is an ordinary column, not the row
 * key.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "OilTypes")
public class OilTypes extends Model {
    @Column(name = "OilTypeId")
    public Integer oilTypeId;
    @Column(name = "Name")
    public String name;
}
