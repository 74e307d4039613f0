/*
 * Saves coupons with their image URL, raw image bytes and expiry date.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Coupons")
public class Coupons extends Model {
    @Column(name = "CouponId")
    public Integer couponId;
    @Column(name = "ImageUrl")
    public String imageUrl;
    /**
     * Byte-array column, so the image bytes are stored inside the row itself, alongside the URL.
     */
    @Column(name = "ImageData")
    public byte[] imageData;
    @Column(name = "ExpiresDate")
    public Date expiresDate;
}
