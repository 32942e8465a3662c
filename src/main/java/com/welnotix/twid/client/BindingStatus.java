/*
 * Builds a status holder from a JSON object string through org.json's opt accessors, so absent
 * keys give false for both flags and null for the two strings.
 */
package com.welnotix.twid.client;

import org.json.JSONException;
import org.json.JSONObject;

public final class BindingStatus {

    boolean deviceBinding;
    Integer errLimit;
    boolean eraseKey;

    String csrCn;
    String certName;

    BindingStatus() {}

    public static BindingStatus parse(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        BindingStatus retn = new BindingStatus();
        retn.deviceBinding = obj.optBoolean("isDeviceBinding", false);
        // A limit of 0 is kept as 0, while a value that optInt can't read as a number gives the -1
        // fallback and so ends as null.
        retn.errLimit = obj.optInt("errLimit", -1);
        if (retn.errLimit < 0) { // a missing or negative limit is stored as null
            retn.errLimit = null;
        }
        retn.eraseKey = obj.optBoolean("isEraseKey", false);
        retn.csrCn = obj.optString("csrCn", null);
        retn.certName = obj.optString("certName", null);
        return retn;
    }
}
