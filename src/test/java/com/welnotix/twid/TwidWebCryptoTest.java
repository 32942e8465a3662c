/*
 * Checks TwidWebCrypto.initWeb: which arguments it refuses, what it sets up, and that the client
 * factories refuse until it has run. What it sets up is the twidcert2.db database, a default web
 * record and the vendor and server codes in the client store. Static state is reset before every
 * test.
 */
package com.welnotix.twid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.welnotix.twid.client.TwidBrowserClient;
import com.welnotix.twid.component.TwidCore;
import com.welnotix.twid.db.CertDatabase;
import com.welnotix.twid.model.AppRecord;
import com.welnotix.twid.model.WebRecord;
import com.welnotix.twid.state.IntRange;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwidWebCryptoTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetCore();
    }

    @Test
    public void initWebBuildsTheGraphAndStoresTheDefaultWeb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // After the reset, the library reports itself uninitialised until initWeb succeeds.
        assertFalse(TwidWebCrypto.isInitialized());
        TwidWebCrypto.initWeb(app, "12345678", "", "*");
        assertTrue(TwidWebCrypto.isInitialized());
        assertTrue(app.getDatabasePath("twidcert2.db").exists());
        TwidBrowserClient client = TwidWebCrypto.newTwidBrowserClient();
        assertEquals("12345678", TestSupport.webInfo(client).comNo);
        // The default web record carries the comNo given to initWeb and id 9999.
        assertEquals(9999, TestSupport.webInfo(client).id);
        // The four-argument initWeb stores outerRule "*" as the vendor code.
        assertEquals("*", TwidCore.getComponent().getClientStore().getVendorCode());
    }

    @Test
    public void appListsStoreEachAppsAuthIv() throws Exception {
        TwidWebCrypto.initWeb(RuntimeEnvironment.getApplication(), "12345678", "", "*");
        AppRecord app = new AppRecord();
        app.appName = app.appId = app.appCom = app.appComNo = "app";
        app.certLevel = app.authLevel = IntRange.parse("");
        app.businessCode = app.twidRule = "";
        app.outerRule = "*";
        app.urlScheme = "myapp";
        app.authIv = "00112233";
        CertDatabase store = TwidCore.getComponent().getCertDatabase();
        // One app record and an empty web list go in. The raw "apps" table is then read through
        // the database field to see that authIv was written to the authiv column.
        assertTrue(store.updateAppLists(Collections.singletonList(app), Collections.<WebRecord>emptyList()));
        Cursor cursor = store.database.query("apps", new String[] {"authiv"}, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("00112233", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void initWebRefusesMissingArgumentsAndClientsWaitForIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty or null comNo and a null context each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TwidWebCrypto.initWeb(app, "", "", "*"));
        assertThrows(IllegalArgumentException.class, () -> TwidWebCrypto.initWeb(app, null, "", "*"));
        assertThrows(IllegalArgumentException.class, () -> TwidWebCrypto.initWeb(null, "12345678", "", "*"));
        // No initWeb has succeeded yet, so both factories throw IllegalStateException, and the
        // failed calls leave the library uninitialised.
        assertThrows(IllegalStateException.class, TwidWebCrypto::newTwidBrowserClient);
        assertThrows(IllegalStateException.class, TwidWebCrypto::newTwidCrypto);
        assertFalse(TwidWebCrypto.isInitialized());
    }

    @Test
    public void outerRuleAndBusinessCodeBecomeVendorAndServerAuthCodes() throws Exception {
        // The five-argument overload, here with a null isNeedPwd, stores outerRule as the vendor
        // code and businessCode as the server auth code.
        TwidWebCrypto.initWeb(RuntimeEnvironment.getApplication(), "12345678", null, "VENDOR1", "AUTH1");
        assertEquals("VENDOR1", TwidCore.getComponent().getClientStore().getVendorCode());
        assertEquals("AUTH1", TwidCore.getComponent().getClientStore().getServerAuthCode());
    }
}
