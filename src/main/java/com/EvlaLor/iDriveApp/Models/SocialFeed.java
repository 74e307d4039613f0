/*
 * Caches social entries with title, update time, category, link and contents. It has the same
 * columns as InventoryResults but its own SocialFeed table.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "SocialFeed")
public class SocialFeed extends Model {
    @Column(name = "Title")
    public String title;
    @Column(name = "UpdatedTime")
    public Date updatedTime;
    @Column(name = "Category")
    public String category;
    @Column(name = "Link")
    public String link;
    @Column(name = "Contents")
    public String contents;
}
