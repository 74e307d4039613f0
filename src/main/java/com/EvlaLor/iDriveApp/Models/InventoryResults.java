/*
 * Caches feed-style entries with title, update time, category, link and contents. Its columns
 * mirror SocialFeed's but live in the InventoryResults table.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "InventoryResults")
public class InventoryResults extends Model {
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
