/*
 * Certificate jobs run end to end through the page player. Each test calls a TwidBrowserClient
 * method by name, reads the code or data from the answer script, and fills in any PIN dialog the
 * call opens. Enrolment is MakeCSR, whose answer makes the player's CA issue a certificate into
 * page.certB64, then ImportCert with $cert. comNo 12345678 is the configured web and 87654321 an
 * unknown one.
 */
package com.welnotix.twid;

import static com.welnotix.twid.PagePlayer.code;
import static com.welnotix.twid.PagePlayer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welnotix.twid.component.TwidCore;
import com.welnotix.twid.model.CertificateSummary;

import java.util.Base64;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;
import org.junit.Test;

public class CertJobsTest extends PageTestBase {

    /**
     * Decodes the base64 csr field of the answer data into a PKCS#10 request and returns its
     * subject DN, e.g. CN=user1 for a MakeCSR by user1.
     */
    private static String csrSubject(String answer) throws Exception {
        return new PKCS10CertificationRequest(Base64.getDecoder().decode(data(answer).getString("csr"))).getSubject().toString();
    }

    @Test
    public void makeCsrAnswersARequestForTheCommonName() throws Exception {
        // MakeCSR takes the CN from the user id, while the options JSON of MakeCSREx can override
        // it: user2 with csrCn other gets CN=other. The options are a JSON string inside the JSON
        // argument list, hence the doubled escapes.
        assertEquals("CN=user1", csrSubject(page.call("MakeCSR", "2048, \"12345678\", \"user1\", \"secret1\", 0, \"cb\"")));
        assertEquals("CN=other", csrSubject(page.call("MakeCSREx",
                "2048, \"12345678\", \"user2\", \"secret1\", 1, \"{\\\"csrCn\\\":\\\"other\\\"}\", \"cb\"")));
    }

    @Test
    public void importCertJoinsTheKeyOfItsCsr() throws Exception {
        JSONObject cert = enrol("user1", "secret1", 0);
        assertEquals("user1", cert.getString("cn"));
        assertEquals(page.certB64, cert.getString("certb64"));
    }

    @Test
    public void listCertsAnswersTheUsersCertificates() throws Exception {
        // Before any enrolment the answer is code 5010 rather than an empty certificate list.
        assertEquals("5010", code(page.call("ListCerts", "\"12345678\", \"user1\", \"cb\"")));
        enrol("user1", "secret1", 0);
        assertEquals("user1", data(page.call("ListCerts", "\"12345678\", \"user1\", \"cb\""))
                .getJSONArray("certs").getJSONObject(0).getString("cn"));
    }

    @Test
    public void checkCertTellsCertificateWaitingKeyOrNothing() throws Exception {
        assertEquals("5010", code(page.call("CheckCert", "\"12345678\", \"user1\", \"cb\"")));
        page.call("MakeCSR", "2048, \"12345678\", \"user1\", \"secret1\", 0, \"cb\"");
        // After MakeCSR alone, a key exists without its certificate and the code changes to 5101;
        // only after ImportCert does CheckCert return certificate data.
        assertEquals("5101", code(page.call("CheckCert", "\"12345678\", \"user1\", \"cb\"")));
        page.call("ImportCert", "\"12345678\", \"user1\", $cert, \"secret1\", \"cb\"");
        assertEquals("user1", data(page.call("CheckCert", "\"12345678\", \"user1\", \"cb\"")).getString("cn"));
    }

    @Test
    public void queryDeviceIdIsStablePerUser() throws Exception {
        // The device ID depends on the user: repeated queries for user1 agree, and user2 gets a
        // different one.
        String first = data(page.call("QueryDeviceID", "\"12345678\", \"user1\", \"cb\"")).getString("deviceId");
        assertEquals(first, data(page.call("QueryDeviceID", "\"12345678\", \"user1\", \"cb\"")).getString("deviceId"));
        assertNotEquals(first, data(page.call("QueryDeviceID", "\"12345678\", \"user2\", \"cb\"")).getString("deviceId"));
    }

    @Test
    public void deleteCertRemovesCertificatesAndKeys() throws Exception {
        enrol("user1", "secret1", 0);
        // A pending CSR key is added on top of the enrolled certificate, so one DeleteCert has to
        // remove both kinds; the repeat delete answers 5010 because nothing is left.
        page.call("MakeCSR", "2048, \"12345678\", \"user1\", \"secret1\", 0, \"cb\"");
        assertEquals("0", code(page.call("DeleteCert", "\"12345678\", \"user1\", \"cb\"")));
        assertEquals("5010", code(page.call("ListCerts", "\"12345678\", \"user1\", \"cb\"")));
        assertEquals("5010", code(page.call("CheckCert", "\"12345678\", \"user1\", \"cb\"")));
        assertEquals("5010", code(page.call("DeleteCert", "\"12345678\", \"user1\", \"cb\"")));
    }

    @Test
    public void aCertUpdateThatMatchesNoRowLeavesTheUserIdToBeStored() throws Exception {
        CertificateSummary missing = new CertificateSummary();
        missing.id = 999;
        missing.userId = "user1";
        // An update whose id matches no row must report false and must not stop the later
        // enrolment from being stored.
        assertFalse(TwidCore.getComponent().getCertDatabase().updateCert(missing));
        enrol("user1", "secret1", 0);
        // Destroying the client and closing the database makes startPage reopen from the file, so
        // the ListCerts success comes from what was written there.
        page.client.destroy();
        TwidCore.getComponent().getCertDatabase().database.close();
        startPage();
        assertEquals("0", code(page.call("ListCerts", "\"12345678\", \"user1\", \"cb\"")));
    }

    @Test
    public void changePinSwapsTheKeysPin() throws Exception {
        enrol("user1", "secret1", 0);
        // Arguments are comNo, user, old PIN, new PIN, an empty string and the callback;
        // afterwards select answers 5071 for the old PIN and 0 for the new one.
        assertEquals("0", code(page.call("ChangePIN", "\"12345678\", \"user1\", \"secret1\", \"secret2\", \"\", \"cb\"")));
        assertEquals("5071", code(select("user1", "secret1")));
        assertEquals("0", code(select("user1", "secret2")));
    }

    @Test
    public void changePinAsksForThePinsWhenNotGiven() throws Exception {
        enrol("user1", "secret1", 0);
        // An empty new PIN opens the Change dialog; its three fields take the old PIN, the new PIN
        // and its repetition in layout order.
        assertTrue(page.call("ChangePIN", "\"12345678\", \"user1\", \"secret1\", \"\", \"\", \"cb\"").startsWith("dialog: Change"));
        assertEquals("0", code(page.answer("type secret1 secret3 secret3")));
        assertEquals("0", code(select("user1", "secret3")));
    }

    @Test
    public void makeCsrAsksForAPasswordWhenNoneIsGiven() throws Exception {
        // A 3-character entry is refused with a message asking for at least 6. Confirming that
        // message brings the Set dialog back, mismatched entries are refused the same way, and
        // cancelling ends the call with 5001.
        assertTrue(page.call("MakeCSR", "2048, \"12345678\", \"user1\", \"\", 0, \"cb\"").startsWith("dialog: Set"));
        assertTrue(page.answer("type abc abc").contains("at least 6"));
        assertTrue(page.answer("confirm").startsWith("dialog: Set"));
        assertTrue(page.answer("type secret1 secret2").contains("do not match"));
        assertTrue(page.answer("confirm").startsWith("dialog: Set"));
        assertEquals("0", code(page.answer("type secret1 secret1")));
        assertTrue(page.call("MakeCSR", "2048, \"12345678\", \"user2\", \"\", 0, \"cb\"").startsWith("dialog: Set"));
        assertEquals("5001", code(page.answer("cancel")));
    }

    @Test
    public void importCertAsksForThePasswordOfAProtectedKey() throws Exception {
        page.call("MakeCSR", "2048, \"12345678\", \"user1\", \"secret1\", 0, \"cb\"");
        // An empty password for a key that has one makes ImportCert open the Enter dialog; typing
        // the CSR's password completes the import.
        assertTrue(page.call("ImportCert", "\"12345678\", \"user1\", $cert, \"\", \"cb\"").startsWith("dialog: Enter"));
        assertEquals("0", code(page.answer("type secret1")));
    }

    @Test
    public void deviceBoundKeysNeedThePhonePermission() throws Exception {
        TestSupport.webInfo(page.client).deviceBound = true;
        page.grantPermission = false;
        // With deviceBound set and the permission refused, MakeCSR answers 2006. Once the
        // permission is granted, the listener line comes before the answer script in the same
        // result, hence startsWith here and code reading the last code in it.
        assertEquals("2006", code(page.call("MakeCSR", "2048, \"12345678\", \"user1\", \"secret1\", 0, \"cb\"")));
        page.grantPermission = true;
        String answer = page.call("MakeCSR", "2048, \"12345678\", \"user1\", \"secret1\", 0, \"cb\"");
        assertTrue(answer.startsWith("listener: permission android.permission.READ_PHONE_STATE granted=true"));
        assertEquals("0", code(answer));
        assertEquals("0", code(page.call("ImportCert", "\"12345678\", \"user1\", $cert, \"secret1\", \"cb\"")));
    }

    @Test
    public void badArgumentsAnswerBeforeAnythingIsTouched() throws Exception {
        assertEquals("5005", code(page.call("MakeCSR", "2048, \"\", \"user1\", \"secret1\", 0, \"cb\"")));
        // A key size of 0 counts as a bad argument (5005) while 1000 gets its own code 5301; a
        // malformed options JSON such as {x is also 5005.
        assertEquals("5005", code(page.call("MakeCSR", "0, \"12345678\", \"user1\", \"secret1\", 0, \"cb\"")));
        assertEquals("5005", code(page.call("MakeCSREx", "2048, \"12345678\", \"user1\", \"secret1\", 0, \"{x\", \"cb\"")));
        assertEquals("2001", code(page.call("MakeCSR", "2048, \"87654321\", \"user1\", \"secret1\", 0, \"cb\"")));
        assertEquals("5301", code(page.call("MakeCSR", "1000, \"12345678\", \"user1\", \"secret1\", 0, \"cb\"")));
        assertEquals("5005", code(page.call("ListCerts", "\"12345678\", \"\", \"cb\"")));
        assertEquals("2001", code(page.call("ListCerts", "\"87654321\", \"user1\", \"cb\"")));
        assertEquals("2001", code(page.call("CheckCert", "\"87654321\", \"user1\", \"cb\"")));
        assertEquals("5005", code(page.call("QueryDeviceID", "\"\", \"user1\", \"cb\"")));
        assertEquals("2001", code(page.call("DeleteCert", "\"87654321\", \"user1\", \"cb\"")));
        assertEquals("5005", code(page.call("ChangePIN", "\"12345678\", \"\", \"a\", \"b\", \"\", \"cb\"")));
        assertEquals("5005", code(page.call("ImportCert", "\"12345678\", \"user1\", \"\", \"secret1\", \"cb\"")));
        assertEquals("2001", code(page.call("ImportCert", "\"87654321\", \"user1\", \"MIIB\", \"secret1\", \"cb\"")));
    }

    @Test
    public void importCertRefusesUnknownCertificatesAndWrongPasswords() throws Exception {
        // A payload that is not a certificate fails with 5040 even with no key present; with
        // user1's CSR key, a wrong password gives 5071 and importing under user2 gives 5060.
        assertEquals("5040", code(page.call("ImportCert", "\"12345678\", \"user1\", \"bm90IGEgY2VydA==\", \"secret1\", \"cb\"")));
        page.call("MakeCSR", "2048, \"12345678\", \"user1\", \"secret1\", 0, \"cb\"");
        assertEquals("5071", code(page.call("ImportCert", "\"12345678\", \"user1\", $cert, \"wrong99\", \"cb\"")));
        assertEquals("5060", code(page.call("ImportCert", "\"12345678\", \"user2\", $cert, \"secret1\", \"cb\"")));
    }

    @Test
    public void wrongPinsCountTowardsTheKeysLock() throws Exception {
        // With errLimit 2, the wrong PIN through ChangePIN and a second one through select count
        // together: the second answers 5073, and afterwards even the right PIN gets 5010, the code
        // seen when nothing is enrolled.
        page.call("MakeCSREx", "2048, \"12345678\", \"user1\", \"secret1\", 0, \"{\\\"errLimit\\\":2}\", \"cb\"");
        page.call("ImportCert", "\"12345678\", \"user1\", $cert, \"secret1\", \"cb\"");
        assertEquals("5071", code(page.call("ChangePIN", "\"12345678\", \"user1\", \"wrong99\", \"secret2\", \"\", \"cb\"")));
        assertEquals("5073", code(select("user1", "wrong99")));
        assertEquals("5010", code(select("user1", "secret1")));
    }
}
