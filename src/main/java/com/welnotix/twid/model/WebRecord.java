/*
 * Holds the web's URL, company, levels and rules, the icon as raw bytes and each flag as an int.
 */
package com.welnotix.twid.model;

import com.welnotix.twid.state.IntRange;

/**
 * A row of the webs table; the int flags are stored as 0 or 1.
 */
public class WebRecord {
    public long serialNumber;
    public String url;
    public String desc;
    public String com;
    public String comNo;
    public int state;
    public int kind;
    public IntRange certLevel;
    public IntRange authLevel;
    public String businessCode;
    public String twidRule;
    public String outerRule;
    public byte[] icon;
    public int webView;
    public String allowWebSn;
    public String authIv;
    public int autoApplyCert;
    public int loading;
    public int deviceBound;
    public int needPwd;
    public int showPartnerList;

    @Override
    public String toString() {
        // The log line covers the identifiers, state, kind, outerRule and two of the flags; the
        // icon bytes, authIv and the other flags stay out.
        return "Web[sn=" + serialNumber + ", comNo=" + comNo + ", url=" + url + ", state=" + state + ", kind=" + kind
                + ", outerRule=" + outerRule + ", deviceBound=" + deviceBound + ", needPwd=" + needPwd + "]";
    }
}
