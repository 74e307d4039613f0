/*
 * Single-column table of service names, whose rows are keyed only by Model's Id.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Services")
public class Services extends Model {
    @Column(name = "Name")
    public String name;
}
