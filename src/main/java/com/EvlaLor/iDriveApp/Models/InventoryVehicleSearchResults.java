/*
 * Stores each vehicle returned by an inventory search, from the price and mileage summary through
 * engine, body and option details. Every field uses a wrapper type, so any column may be null and
 * must be checked before unboxing.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "InventoryVehicleSearchResults")
public class InventoryVehicleSearchResults extends Model {
    /**
     * The same id that InventoryVehicleDetailsPost and GetVehicleDetailsPost send. It is a plain
     * column, so duplicates are not blocked.
     */
    @Column(name = "InventoryDataId")
        public Integer InventoryDataId;
    /**
     * Boolean flag stored per row, whereas SearchInventoryPost filters NewUsed with a String.
     */
    @Column(name = "NewUsed")
        public Boolean NewUsed;
    @Column(name = "Year")
        public Integer Year;
    @Column(name = "VehicleMake")
        public String VehicleMake;
    @Column(name = "VehicleModel")
        public String VehicleModel;
    @Column(name = "Trim")
        public String Trim;
    @Column(name = "VIN")
        public String VIN;
    @Column(name = "Stock")
        public String Stock;
    @Column(name = "Miles")
        public Integer Miles;
    @Column(name = "Certified")
        public Boolean Certified;
    @Column(name = "ExteriorColor")
        public String ExteriorColor;
    @Column(name = "InteriorColor")
        public String InteriorColor;
    /**
     * There are three separate Integer price columns (selling, internet and MSRP), so only whole
     * amounts fit.
     */
    @Column(name = "SellingPrice")
        public Integer SellingPrice;
    @Column(name = "InternetPrice")
        public Integer InternetPrice;
    @Column(name = "MSRP")
        public Integer MSRP;
    @Column(name = "ThumbnailUrl")
        public String ThumbnailUrl;

    @Column(name = "StoreMobileInfoId")
        public Integer StoreMobileInfoId;
    @Column(name = "Description")
        public String Description;
    @Column(name = "EngineDescription")
        public String EngineDescription;
    @Column(name = "TransmissionDescription")
        public String TransmissionDescription;
    @Column(name = "Drivetrain")
        public String Drivetrain;
    @Column(name = "BodyType")
        public String BodyType;
    @Column(name = "PassengerCapacity")
        public Integer PassengerCapacity;
    @Column(name = "FuelType")
        public String FuelType;
    @Column(name = "CityMPG")
        public Integer CityMPG;
    @Column(name = "HighwayMPG")
        public Integer HighwayMPG;
    @Column(name = "Options")
        public String Options;
    @Column(name = "Doors")
        public Integer Doors;
    @Column(name = "WheelbaseCode")
        public String WheelbaseCode;
    /**
     * All image URLs share this one String column; this class does no splitting into separate
     * URLs.
     */
    @Column(name = "ImageUrlsList")
        public String ImageUrlsList;
}
