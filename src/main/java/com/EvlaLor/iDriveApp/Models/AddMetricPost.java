/*
 * Groups a single Key/Value metric with the device GUID, API name, Long timestamp and a nullable
 * store id.
 */
package com.EvlaLor.iDriveApp.Models;

public class AddMetricPost {
        public String DeviceAppGuid;
        public String APIName;
        public Long Timestamp;
        public Integer StoreMobileInfoId;
        public String Key;
        public String Value;
}
