/*
 * Holds the same fields as WebRecord, but with booleans where WebRecord stores 0 or 1 ints and a
 * BitmapDrawable where it stores icon bytes.
 */
package com.welnotix.twid.model;

import android.graphics.drawable.BitmapDrawable;

import com.welnotix.twid.state.IntRange;

/**
 * A web (or app) record as read back from the store; id is its sn.
 */
public class AppInfo extends RecordBase {
    public String url;
    public String desc;
    public String com;
    public String comNo;
    public IntRange certLevel;
    public IntRange authLevel;
    public String businessCode;
    public String twidRule;
    public String outerRule;
    public BitmapDrawable icon;
    public boolean webView;
    public String allowWebSn;
    public String authIv;
    public boolean autoApplyCert;
    public boolean loading;
    public boolean deviceBound;
    public boolean needPwd;
    public boolean showPartnerList;

    @Override
    public String toString() {
        // Logs only the sn, comNo, url and deviceBound, leaving out the other fields.
        return "AppInfo[sn=" + id + ", comNo=" + comNo + ", url=" + url + ", deviceBound=" + deviceBound + "]";
    }
}
