/*
 * Holds the app's id, company, rules and URL scheme, with certificate and authentication levels as
 * IntRange values.
 */
package com.welnotix.twid.model;

import com.welnotix.twid.state.IntRange;

/**
 * A row of the apps table.
 */
public class AppRecord {
    public long serialNumber;
    public String appName;
    public String appId;
    public String appCom;
    public String appComNo;
    public String desc;
    public int state;
    public int kind;
    public IntRange certLevel;
    public IntRange authLevel;
    public String businessCode;
    public String twidRule;
    public String outerRule;
    public String urlScheme;
    public String authIv;

    @Override
    public String toString() {
        // Logs only the serial number, appId and appComNo.
        return "App[sn=" + serialNumber + ", appId=" + appId + ", appComNo=" + appComNo + "]";
    }
}
