/*
 * Single-column ActiveAndroid table that holds category names in the Categories table.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Categories")
public class Category extends Model {
    @Column(name = "Name")
    public String name;
}
