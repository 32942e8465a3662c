/*
 * Static entry point that prepares the TWID component for web use and hands out its browser client
 * and crypto objects. initWeb checks its arguments and initializes TwidCore. It then writes one
 * default web record to the cert database, reads that row back into the static webInfo, and may
 * store a vendor code and server auth code in the client store. newTwidBrowserClient later
 * attaches the cached webInfo to the component's browser client. initWeb, initWebData,
 * isInitialized and both factory methods synchronize on the class, so initialization and client
 * creation never interleave.
 */
package com.welnotix.twid;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.welnotix.twid.client.TwidBrowserClient;
import com.welnotix.twid.client.TwidCrypto;
import com.welnotix.twid.component.TwidCore;
import com.welnotix.twid.core.R;
import com.welnotix.twid.db.CertDatabase;
import com.welnotix.twid.db.CertException;
import com.welnotix.twid.model.AppInfo;
import com.welnotix.twid.model.AppRecord;
import com.welnotix.twid.model.WebRecord;
import com.welnotix.twid.state.IntRange;
import com.welnotix.twid.ui.EventBusUtil;
import com.welnotix.twid.ui.UiEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwidWebCrypto {
    private static final Logger log = LoggerFactory.getLogger(TwidWebCrypto.class);
    /**
     * Set only by initWebData after the default row is read back. It stays null until then, and
     * newTwidBrowserClient passes on whatever it holds.
     */
    private static AppInfo webInfo;

    protected TwidWebCrypto() {
    }

    /**
     * Only posts a ClearPwdCache event on the event bus; the clearing is done by whichever
     * subscriber handles it, not here.
     */
    public static void clearPwdCache() {
        EventBusUtil.post(new UiEvents.ClearPwdCache());
    }


    public static synchronized void initWeb(Context context, String comNo, String isNeedPwd, String outerRule) {
        initWeb(context, comNo, isNeedPwd, outerRule, null);
    }

    public static synchronized void initWeb(Context context, String comNo, String isNeedPwd, String outerRule, String businessCode) {

        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }

        if (TextUtils.isEmpty(comNo)) {
            throw new IllegalArgumentException("comNo is required");
        }

        // A null isNeedPwd becomes the empty string, so the desc and com fields of the default web
        // record are never null.
        if (isNeedPwd == null) {
            isNeedPwd = "";
        }

        // TwidCore must be initialized before initWebData runs, because initWebData fetches the
        // cert database from TwidCore's component.
        TwidCore.init(context);

        initWebData(context, comNo, isNeedPwd);

        // Null or empty values leave the client store's current vendor code and server auth code
        // as they were.
        if (!TextUtils.isEmpty(outerRule)) {
            TwidCore.getComponent().getClientStore().setVendorCode(outerRule);
        }

        if (!TextUtils.isEmpty(businessCode)) {
            TwidCore.getComponent().getClientStore().setServerAuthCode(businessCode);
        }
    }


    protected static synchronized void initWebData(Context context, String comNo, String isNeedPwd) {
        log.info("insert webview default web data");

        // The serial number comes from an integer resource, so every call writes a record with the
        // same sn, and the read-back below looks up that same row.
        int index = context.getResources().getInteger(R.integer.twid_setting_webview_default_web_sn);
        long sn = ((long) index);

        CertDatabase certDao = TwidCore.getComponent().getCertDatabase();
        boolean result = false;
        List<AppRecord> apps = Collections.emptyList();
        List<WebRecord> webs = new ArrayList<WebRecord>();
        {
            WebRecord web = new WebRecord();

            web.serialNumber = sn;
            web.url = "";
            web.desc = isNeedPwd;
            web.com = isNeedPwd;
            web.comNo = comNo;

            web.state = 1;
            web.kind = 1;

            web.certLevel = IntRange.parse("");
            web.authLevel = IntRange.parse("");

            web.businessCode = "";
            web.twidRule = "";
            web.outerRule = "*";
            web.webView = 1;
            web.allowWebSn = "";
            log.info("web to add: {}", web);

            web.autoApplyCert = 0;
            web.loading = 1;
            web.deviceBound = 0;
            web.needPwd = 0;
            web.showPartnerList = 1;
            webs.add(web);
        }

        try {

            // The read-back runs even when updateAppLists returns false. In that case webInfo can
            // be refreshed from an existing row while result stays false, so the method still
            // throws below.
            boolean inserted = certDao.updateAppLists(apps, webs);

            // read the inserted web entry back
            CertDatabase.LOG.trace("getWebInfo by sn: {}", sn);
            String[] columns = {"sn", "url", "desc", "com", "comno", "state", "kind", "certlevel", "authlevel",
                    "businesscode", "twidrule", "outerrule", "icon", "iswebview", "allowwebsn", "authiv",
                    "autoapplycert", "isloading", "isdevicebound", "isneedpwd", "isshowpartnerlist"};
            String selection = "sn=" + sn;
            Cursor cursor = certDao.database.query("webs", columns, selection, null, null, null, null);
            // When no row matches, the CertException is logged by the catch below, result stays
            // false, and a TwidRuntimeException follows.
            if (!cursor.moveToNext()) {
                cursor.close();
                throw new CertException("web info not exist for sn " + sn);
            }
            AppInfo info = CertDatabase.readAppInfo(cursor);
            cursor.close();
            webInfo = info;
            result = inserted;
        }
        catch (CertException e) {
            log.error("", e);
        }

        if (!result) {
            throw new TwidRuntimeException("failed to insert webview default web data");
        }
    }

    /**
     * True as soon as TwidCore has a component, whether or not initWeb has written the default web
     * data.
     */
    public static synchronized boolean isInitialized() {
        boolean inited = TwidCore.getComponent() != null;
        return inited;
    }

    /**
     * Throws IllegalStateException while TwidCore has no component. Otherwise it sets the cached
     * webInfo on the component's browser client and returns that client.
     */
    public static synchronized TwidBrowserClient newTwidBrowserClient() {
        if (TwidCore.getComponent() == null) {
            throw new IllegalStateException("not initialized");
        }
        TwidBrowserClient bc = TwidCore.getComponent().getBrowserClient();
        bc.setWebInfo(webInfo);
        return bc;
    }

    public static synchronized TwidCrypto newTwidCrypto() {

        if (TwidCore.getComponent() == null) {
            throw new IllegalStateException("not initialized");
        }
        TwidCrypto crpyto = TwidCore.getComponent().getCrypto();
        return crpyto;
    }
}
