/*
 * Each test closes the live client and database, renames the current file back to twidcert.db and
 * restarts the page, so the library's first open meets the old file. One test shows that enrolled
 * keys and certificates survive the move; the other also rewinds the schema to version 14.
 */
package com.welnotix.twid;

import static com.welnotix.twid.PagePlayer.code;
import static com.welnotix.twid.PagePlayer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.welnotix.twid.component.TwidCore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * A database that an earlier version left as the plain twidcert.db is moved into twidcert2.db
 * when the library first opens its database.
 */
public class DatabaseMigrationTest extends PageTestBase {

    private File oldFile() {
        return page.activity.getDatabasePath("twidcert.db");
    }

    /**
     * Closes the library's database and leaves its file as the old twidcert.db.
     */
    private void leaveAsOldDatabase() {
        // Closing first means the rename acts on a file the library no longer has open; the rename
        // result is asserted so a failed move stops the test.
        page.client.destroy();
        TwidCore.getComponent().getCertDatabase().database.close();
        assertTrue(page.activity.getDatabasePath("twidcert2.db").renameTo(oldFile()));
    }

    @Test
    public void certificatesOfTheOldDatabaseStayListedAndSign() throws Exception {
        enrol("user1", "secret1", 0);
        String certB64 = page.certB64;
        leaveAsOldDatabase();
        startPage();
        assertFalse(oldFile().exists());
        assertTrue(page.activity.getDatabasePath("twidcert2.db").exists());
        assertEquals("user1", data(page.call("ListCerts", "\"12345678\", \"user1\", \"cb\""))
                .getJSONArray("certs").getJSONObject(0).getString("cn"));
        assertEquals("0", code(select("user1", "secret1")));
        // The signature SignPkcs1 returns for the hex of Hello in mode 0 must verify as
        // SHA1withRSA under the certificate issued before the move, showing the moved key still
        // matches it.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certB64))));
        verifier.update("Hello".getBytes("UTF-8"));
        assertTrue(verifier.verify(Hex.decode(data(page.call("SignPkcs1", "\"48656c6c6f\", 0, \"cb\"")).getString("signature"))));
    }

    @Test
    public void anOldVersion14DatabaseIsUpgraded() throws Exception {
        leaveAsOldDatabase();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(oldFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Removing the webs rows and five columns and setting version 14 gives the older schema;
        // reopening must raise the version to 15 and leave a web record with the configured comNo
        // and id 9999.
        old.execSQL("DELETE FROM webs");
        for (String column : new String[] {"autoapplycert", "isloading", "isdevicebound", "isneedpwd", "isshowpartnerlist"}) {
            old.execSQL("ALTER TABLE webs DROP COLUMN " + column);
        }
        old.setVersion(14);
        old.close();
        startPage();
        assertEquals(15, TwidCore.getComponent().getCertDatabase().database.getVersion());
        assertEquals(COM_NO, TestSupport.webInfo(page.client).comNo);
        assertEquals(9999, TestSupport.webInfo(page.client).id);
    }
}
