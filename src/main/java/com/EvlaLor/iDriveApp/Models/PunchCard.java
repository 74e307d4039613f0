/*
 * Tracks a punch count per card id. Both fields are primitive ints, so a row never holds null and
 * unset values read 0.
 */
package com.EvlaLor.iDriveApp.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "PunchCard")
public class PunchCard extends Model {
    @Column(name = "PunchCardId")
    public int PunchCardId;
    @Column(name = "PunchCount")
    public int PunchCount;
}
