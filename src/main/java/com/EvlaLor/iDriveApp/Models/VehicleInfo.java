/*
 * Stores each garage vehicle locally with its details and three status flags.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "VehicleInfo")
public class VehicleInfo extends Model {
    /**
     * Plain column, separate from the Id that ActiveAndroid's Model uses as the row key.
     */
    @Column(name = "GarageVehicleId")
    public Integer garageVehicleId;
    @Column(name = "Vin")
    public String vin;
    @Column(name = "Year")
    public Integer year;
    @Column(name = "CarMake")
    public String carMake;
    @Column(name = "CarModel")
    public String carModel;
    @Column(name = "Notes")
    public String notes;
    @Column(name = "EntryCode")
    public String entryCode;
    @Column(name = "LicensePlate")
    public String licensePlate;
    /**
     * Oil type is a String column here, while the vehicle posts send an int OilTypeId.
     */
    @Column(name = "OilType")
    public String oilType;
    @Column(name = "RadioCode")
    public String radioCode;
    @Column(name = "TireSize")
    public String tireSize;
    @Column(name = "PolicyNumber")
    public String policyNumber;
    @Column(name = "InsuranceProvider")
    public String insuranceProvider;
    /**
     * The three flags are nullable Booleans, so code must handle null apart from false before
     * unboxing, or a NullPointerException follows.
     */
    @Column(name = "IsDirty")
    public Boolean isDirty;
    @Column(name = "IsSetToDelete")
    public Boolean isSetToDelete;
    @Column(name = "HasServiceHistories")
    public Boolean hasServiceHistories;
}
