/*
 * Wraps one API name so that lists of them can be sent, as in ApiNamesPost and GreenlightPost.
 */
package com.EvlaLor.iDriveApp.Models;

public class ApiNames {
    public String APIName;
}
