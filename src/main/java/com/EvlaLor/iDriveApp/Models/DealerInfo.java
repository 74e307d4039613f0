/*
 * Holds one row per dealership: its name, address, department phones, emails, URLs and barcodes.
 * Every field besides dealershipId is a String column.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DealerInfo")
public class DealerInfo extends Model {

    /**
     * Ordinary Integer column. The table's row key is the Id that ActiveAndroid's Model adds, so
     * nothing here stops two rows from sharing a dealershipId.
     */
    @Column(name = "DealershipId")
    public Integer dealershipId;
    @Column(name = "Name")
    public String name;
    @Column(name = "DisplayName")
    public String displayName;
    @Column(name = "RoadsideAssistPhone")
    public String roadsideAssistPhone;
    @Column(name = "AddressCity")
    public String addressCity;
    @Column(name = "AddressState")
    public String addressState;
    @Column(name = "AddressZip")
    public String addressZip;
    /**
     * Main, service, parts, collision and sales phones are separate columns, and no shared format
     * is enforced on them.
     */
    @Column(name = "MainPhone")
    public String mainPhone;
    @Column(name = "Address1")
    public String address1;
    @Column(name = "Address2")
    public String address2;
    @Column(name = "MainWebsiteUrl")
    public String mainWebsiteUrl;
    @Column(name = "ServiceUrl")
    public String serviceUrl;
    @Column(name = "PartsUrl")
    public String partsUrl;
    @Column(name = "CollisionDeptUrl")
    public String collisionDeptUrl;
    @Column(name = "SalesWebsiteUrl")
    public String salesWebsiteUrl;
    @Column(name = "ServicePhone")
    public String servicePhone;
    @Column(name = "PartsPhone")
    public String partsPhone;
    @Column(name = "CollisionDeptPhone")
    public String collisionDeptPhone;
    @Column(name = "SalesPhone")
    public String salesPhone;
    @Column(name = "PhotoUrl")
    public String photoUrl;
    @Column(name = "FeedbackEmail")
    public String feedbackEmail;
    @Column(name = "ServiceEmail")
    public String serviceEmail;
    @Column(name = "PartsEmail")
    public String partsEmail;
    @Column(name = "AboutUs")
    public String aboutUs;
    /**
     * The redeem and punch barcodes are kept on the dealer row, not on PunchCard rows.
     */
    @Column(name = "RedeemBarCode")
    public String redeemBarCode;
    /**
     * The column is spelled PunchBarcode with a lowercase c, while the field is punchBarCode, so
     * raw queries must use the column spelling.
     */
    @Column(name = "PunchBarcode")
    public String punchBarCode;

}
