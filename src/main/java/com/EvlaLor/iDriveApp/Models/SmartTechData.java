/*
 * Holds three titled account balances and two oil-club entries, each with member counts, earned
 * counts and a start value kept as a String. These slots are fixed fields, not lists.
 */
package com.EvlaLor.iDriveApp.Models;

public class SmartTechData {
    public String Title1;
    public float Account1;
    public String Title2;
    public float Account2;
    public String Title3;
    public float Account3;
    public String OilClub1Title;
    public int OilClub1MbrCount;
    public int OilClub1MbrEarned;
    public String OilClub1MbrStart;
    public String OilClub2Title;
    public int OilClub2MbrCount;
    public int OilClub2MbrEarned;
    public String OilClub2MbrStart;
}
