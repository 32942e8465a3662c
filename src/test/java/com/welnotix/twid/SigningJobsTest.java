/*
 * Drives the browser client's signing, envelope, hash and cipher calls through PagePlayer and
 * checks every result on its own terms with JCA and Bouncy Castle. Each test starts with user1
 * enrolled but no signer chosen. Signing tests first pick the certificate through the
 * SelectSignerEx dialogs, then verify each signature against the enrolled certificate. The
 * remaining tests check the error codes for a missing signer, a page on another domain, malformed
 * input, and a cancelled or refused selection.
 */
package com.welnotix.twid;

import static com.welnotix.twid.PagePlayer.code;
import static com.welnotix.twid.PagePlayer.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnotix.twid.client.CertStatus;
import com.welnotix.twid.client.TwidBrowserClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;

public class SigningJobsTest extends PageTestBase {
    /**
     * Parsed from the enrolled certificate; its public key checks raw signatures, and its serial
     * and encoding are compared against CMS output.
     */
    private X509Certificate cert;

    @Before
    public void enrolAndSelect() throws Exception {
        // Enrols without selecting, so signingNeedsASignerFromThisDomain can rely on there being
        // no signer at its start.
        enrol("user1", "secret1", 0);
        // page.certB64 is the Base64 certificate the page holds, the same value SelectSignerEx
        // answers as certb64.
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(page.certB64)));
    }

    /**
     * The verifier hashes content itself, so this is true only if the signature covers exactly
     * these bytes with the named digest.
     */
    private boolean verifies(String algorithm, byte[] content, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(cert.getPublicKey());
        verifier.update(content);
        return verifier.verify(signature);
    }

    private String signature(String answer) throws Exception {
        return data(answer).getString("signature");
    }

    /**
     * Checks the encapsulated content as UTF-8, verifies the first signer against the first
     * embedded certificate, and requires that certificate to be byte-for-byte the enrolled one.
     * getMatches(null) returns every certificate in the store.
     */
    private void assertSignedData(String p7, String content) throws Exception {
        CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(p7));
        assertEquals(content, new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8));
        X509CertificateHolder signer = (X509CertificateHolder) signed.getCertificates().getMatches(null).iterator().next();
        SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));
        assertArrayEquals(cert.getEncoded(), signer.getEncoded());
    }

    @Test
    public void selectSignerExAnswersTheChosenCertificate() throws Exception {
        // An empty PIN argument steers the flow through all three steps: the Choose dialog; then,
        // after pick 0, still Choose until confirm; then Enter for the PIN. The typed password
        // ends it with the certificate.
        assertTrue(page.call("SelectSignerEx", "\"S_CN=user1\", \"\", \"\", \"\", \"\", 0, 0, \"t\", \"cb\"").startsWith("dialog: Choose"));
        assertTrue(page.answer("pick 0").startsWith("dialog: Choose"));
        assertTrue(page.answer("confirm").startsWith("dialog: Enter"));
        assertEquals(page.certB64, data(page.answer("type secret1")).getString("certb64"));
    }

    @Test
    public void signPkcs1SignsWithTheSigner() throws Exception {
        select("user1", "secret1");
        byte[] content = "Hello".getBytes(StandardCharsets.UTF_8);
        // The hex input holds the same bytes as content. Flags 0 give SHA-1 and a hex signature,
        // while 0x100|0x2000 = 8448 gives SHA-256 in Base64. Set against the batch test, where 256
        // alone gives SHA-1 in Base64, this shows 0x100 switches the output to Base64 and 0x2000
        // switches the digest to SHA-256.
        String hex = signature(page.call("SignPkcs1", "\"48656c6c6f\", 0, \"cb\""));
        assertTrue(verifies("SHA1withRSA", content, Hex.decode(hex)));
        String b64 = signature(page.call("SignPkcs1", "\"48656c6c6f\", " + (0x100 | 0x2000) + ", \"cb\""));
        assertTrue(verifies("SHA256withRSA", content, Base64.getDecoder().decode(b64)));
    }

    @Test
    public void signPkcs1BatchSignsEachEntryInOrder() throws Exception {
        select("user1", "secret1");
        // The entries are hex joined by "#" and stand for the bytes "a1" and "b2". The signatures
        // come back "#"-joined in the same order, in Base64 because of flag 256.
        String[] signatures = signature(page.call("SignPkcs1Batch", "\"6131#6232\", 256, \"cb\"")).split("#");
        assertTrue(verifies("SHA1withRSA", "a1".getBytes(), Base64.getDecoder().decode(signatures[0])));
        assertTrue(verifies("SHA1withRSA", "b2".getBytes(), Base64.getDecoder().decode(signatures[1])));
    }

    @Test
    public void signPkcs1FromHashSignsTheDigest() throws Exception {
        select("user1", "secret1");
        // The call takes a ready SHA-256 digest in hex and no flags. Its signature verifies as
        // SHA256withRSA over the original text, so the digest is signed in the standard SHA-256
        // wrapping.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("Hello".getBytes());
        String b64 = signature(page.call("SignPkcs1FromHash", "\"" + Hex.toHexString(digest) + "\", \"cb\""));
        assertTrue(verifies("SHA256withRSA", "Hello".getBytes(), Base64.getDecoder().decode(b64)));
        byte[] other = MessageDigest.getInstance("SHA-256").digest("Bye".getBytes());
        String[] batch = signature(page.call("SignPkcs1FromHashBatch", "\"" + Hex.toHexString(digest) + "#"
                + Hex.toHexString(other) + "\", \"cb\"")).split("#");
        // Checking only the second entry against "Bye" shows the batch keeps its input order.
        assertTrue(verifies("SHA256withRSA", "Bye".getBytes(), Base64.getDecoder().decode(batch[1])));
    }

    @Test
    public void signPkcs7AnswersVerifiableSignedData() throws Exception {
        select("user1", "secret1");
        assertSignedData(signature(page.call("SignPkcs7", "\"Hello\", 0, \"cb\"")), "Hello");
        // The Utf8 variant is checked with a non-ASCII character so that the round trip through
        // UTF-8 is tested. The batch call below takes Base64 entries joined by "#", not plain
        // text.
        assertSignedData(signature(page.call("SignPkcs7Utf8", "\"H\u00e9llo\", 0, \"cb\"")), "H\u00e9llo");
        String list = Base64.getEncoder().encodeToString("one".getBytes()) + "#" + Base64.getEncoder().encodeToString("two".getBytes());
        String[] batch = signature(page.call("SignPkcs7Batch", "\"" + list + "\", 0, \"cb\"")).split("#");
        assertSignedData(batch[0], "one");
        assertSignedData(batch[1], "two");
    }

    @Test
    public void cachedPinIsDroppedByClearPwdCache() throws Exception {
        // Key mode 1 caches the PIN. After one successful select, an empty PIN still answers "0"
        // without a PIN dialog, until clearPwdCache drops the cached value.
        enrol("user2", "secret2", 1);
        assertEquals("0", code(select("user2", "secret2")));
        assertEquals("0", code(select("user2", "")));
        TwidWebCrypto.clearPwdCache();
        assertTrue(select("user2", "").startsWith("dialog: Enter"));
    }

    @Test
    public void certEncryptPkcs7EnvelopesForTheNamedCertificate() throws Exception {
        // No signer is needed here: the recipient is found by subject filter, algorithm 4 gives
        // AES-256-CBC, and the recipient is named by the enrolled certificate's serial.
        String p7 = data(page.call("CertEncryptPkcs7", "\"S_CN=user1\", \"secret\", 4, \"cb\"")).getString("data");
        CMSEnvelopedData enveloped = new CMSEnvelopedData(Base64.getDecoder().decode(p7));
        assertEquals(CMSAlgorithm.AES256_CBC.getId(), enveloped.getEncryptionAlgOID());
        KeyTransRecipientId recipient = (KeyTransRecipientId) enveloped.getRecipientInfos().getRecipients().iterator().next().getRID();
        assertEquals(cert.getSerialNumber(), recipient.getSerialNumber());
        // An unmatched subject gives 5010, the same code as in SelectSignerEx; an unknown
        // algorithm 9 gives 5005.
        assertEquals("5010", code(page.call("CertEncryptPkcs7", "\"S_CN=nobody\", \"secret\", 4, \"cb\"")));
        assertEquals("5005", code(page.call("CertEncryptPkcs7", "\"S_CN=user1\", \"secret\", 9, \"cb\"")));
    }

    @Test
    public void hashAndSymmetricCiphers() throws Exception {
        // Hash answers the digest as uppercase hex.
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest("abc".getBytes())).toUpperCase(),
                data(page.call("Hash", "\"abc\", 2, \"cb\"")).getString("hash"));
        // Key and IV are each 16 bytes written as 32 hex digits. Mode 2 must decrypt what it
        // encrypted.
        String key = "000102030405060708090a0b0c0d0e0f", iv = "0f0e0d0c0b0a09080706050403020100";
        String sealed = data(page.call("SymEncrypt", "\"" + key + "\", \"" + iv + "\", \"plain text\", 2, \"cb\"")).getString("data");
        assertEquals("plain text", data(page.call("SymDecrypt", "\"" + key + "\", \"" + iv + "\", \"" + sealed + "\", 2, \"cb\"")).getString("data"));
        // A 2-byte key, cipher mode 7 and hash algorithm 9 are all refused with 5005.
        assertEquals("5005", code(page.call("SymEncrypt", "\"0001\", \"" + iv + "\", \"x\", 2, \"cb\"")));
        assertEquals("5005", code(page.call("SymEncrypt", "\"" + key + "\", \"" + iv + "\", \"x\", 7, \"cb\"")));
        assertEquals("5005", code(page.call("Hash", "\"abc\", 9, \"cb\"")));
    }

    @Test
    public void signingNeedsASignerFromThisDomain() throws Exception {
        // With no signer selected yet, both signing calls answer 5067.
        assertEquals("5067", code(page.call("SignPkcs1", "\"48656c6c6f\", 0, \"cb\"")));
        assertEquals("5067", code(page.call("SignPkcs7", "\"Hello\", 0, \"cb\"")));
        select("user1", "secret1");
        // "zz" is not hex, and an empty batch has no entries; both give 5005.
        assertEquals("5005", code(page.call("SignPkcs1Batch", "\"6131#zz\", 0, \"cb\"")));
        assertEquals("5005", code(page.call("SignPkcs7Batch", "\"\", 0, \"cb\"")));
        // ResetKey drops the chosen signer, so the next signing call is back to 5067.
        assertEquals("0", code(page.call("ResetKey", "\"cb\"")));
        assertEquals("5067", code(page.call("SignPkcs1FromHash", "\"00\", \"cb\"")));
        select("user1", "secret1");
        // Once the WebView shows a page on another domain, signing is refused with 2004 even
        // though a signer is chosen.
        page.webView.loadUrl("https://evil.test/page");
        assertEquals("2004", code(page.call("SignPkcs1", "\"48656c6c6f\", 0, \"cb\"")));
        // 2004 again, although this host's text ends with example.com, so a plain suffix match on
        // that text would not give this result.
        page.webView.loadUrl("https://www.otherexample.com/page");
        assertEquals("2004", code(page.call("SignPkcs7Utf8", "\"Hello\", 0, \"cb\"")));
    }

    @Test
    public void selectSignerExRefusals() throws Exception {
        assertEquals("5010", code(page.call("SelectSignerEx", "\"S_CN=nobody\", \"\", \"\", \"\", \"\", 0, 0, \"t\", \"cb\"")));
        page.call("SelectSignerEx", "\"S_CN=user1\", \"\", \"\", \"\", \"\", 0, 0, \"t\", \"cb\"");
        // Cancelling the Choose dialog answers 5070, and a wrong PIN answers 5071.
        assertEquals("5070", code(page.answer("cancel")));
        assertEquals("5071", code(select("user1", "wrong99")));
        // With flag 0x1000 (4096), pick 0 answers the certificate at once, with no confirm step
        // and no PIN dialog.
        page.call("SelectSignerEx", "\"S_CN=user1\", \"\", \"\", \"\", \"\", " + 0x1000 + ", 0, \"t\", \"cb\"");
        assertEquals(page.certB64, data(page.answer("pick 0")).getString("certb64"));
        // A CertStatus whose only method answers false is put into the client, and SelectSignerEx
        // then refuses with 2002.
        TestSupport.set(TwidBrowserClient.class, page.client, "certStatus", (CertStatus) () -> false);
        assertEquals("2002", code(page.call("SelectSignerEx", "\"S_CN=user1\", \"\", \"\", \"\", \"\", 0, 0, \"t\", \"cb\"")));
    }
}
