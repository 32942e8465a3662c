/*
 * Keeps certificates and temporary keys stored in CertDatabase, checks their key passwords and
 * signs data with them. A password becomes a pin through KeyProvider (a device-bound or a plain
 * secret derivation, chosen by deviceBinding), and the pin is tried with CertParser.loadRsaKey. A
 * pin that opens the key is left in pwdKey, and in CACHE mode it is also kept in pinCache by cert
 * id; pinCache is cleared when AppClosedEvent arrives. The static sign methods read cert.key and
 * cert.pwdKey, so one of validateKeyPwd, verifyKeyPwd or checkTempKeyPwd must succeed first.
 * queryCerts turns filters and flag bits into SQL and a sort order, and selectCertsByFilters then
 * drops certificates by key usage bits.
 */
package com.welnotix.twid.cert;

import android.database.Cursor;

import com.welnotix.common.codec.CodecUtil;
import com.welnotix.common.crypto.CryptoException;
import com.welnotix.twid.component.ClientStore;
import com.welnotix.twid.cert.event.CertEvent;
import com.welnotix.twid.cert.event.OtherCertDeletedEvent;
import com.welnotix.twid.db.CertDatabase;
import com.welnotix.twid.db.CertException;
import com.welnotix.twid.db.CertFilter;
import com.welnotix.twid.db.SqlUtil;
import com.welnotix.twid.model.CertificateBase;
import com.welnotix.twid.model.CertificateSummary;
import com.welnotix.twid.model.TempKeyRecord;
import com.welnotix.twid.state.CertState;
import com.welnotix.twid.state.KeyMode;
import com.welnotix.twid.keystore.CertParser;
import com.welnotix.twid.keystore.KeyProvider;
import com.welnotix.twid.keystore.HashOptions;
import com.welnotix.twid.ui.DateFormatter;
import com.welnotix.twid.ui.EventBusUtil;
import com.welnotix.twid.ui.event.AppClosedEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CertManager {
    public static final Logger LOG = LoggerFactory.getLogger(CertManager.class);
    /**
     * Public and used directly: queryCerts and deleteTempKeys run queries and deletes on its
     * database field.
     */
    public CertDatabase certRepo;
    /**
     * Maps a stored cert id to the pin derived for a CACHE-mode key. It lives in memory only.
     * changePin can store null for an id, and get then returns null just as it does for a missing
     * id.
     */
    Map<Long, String> pinCache = new HashMap<>();

    KeyProvider pinProvider;
    ClientStore clientStore;

    @Inject
    public CertManager(ClientStore clientStore, CertDatabase certRepo, KeyProvider pinProvider) {
        this.clientStore = clientStore;
        this.certRepo = certRepo;
        this.pinProvider = pinProvider;
        // Registers with the event bus so that AppClosedEvent reaches onEventMainThread, which
        // clears pinCache.
        EventBusUtil.register(this);
    }

    /**
     * Loads the record with the flag false and then nulls both pwdKey and key, so the returned
     * summary carries no key material.
     */
    public final CertificateSummary getCertWithoutPin(long certId) throws CertException {
        LOG.debug("getCert without pin: certId= {}", certId);
        CertificateSummary cert = certRepo.getCert(certId, false);
        cert.pwdKey = null;
        cert.key = null;
        return cert;
    }

    /**
     * Turns a CertException into a null result, so callers must check for null instead of
     * catching.
     */
    public final CertificateBase getCertInfo(long sn) {
        try {
            return certRepo.getCertInfo(sn);
        } catch (CertException e) {
            LOG.warn("getCertInfo error: ", e);
            return null;
        }
    }

    public final List<CertificateSummary> getCerts(String comNo, String userId) {
        // NOCERT and DELETED are passed as the states to leave out, the same way findCertificates
        // and getFirstCert pass theirs.
        List<Long> certIds = this.certRepo.getMyWebCertIds(comNo, userId, CertState.NOCERT, CertState.DELETED);
        List<CertificateSummary> result = new ArrayList<>();
        if (!certIds.isEmpty()) {
            for (Long id : certIds) {
                try {
                    result.add(this.certRepo.getCert(id, false));
                } catch (CertException e) {
                    LOG.error("", e);
                    // A failure to load an id that was just listed is treated as impossible: it
                    // becomes an AssertionError, so one bad record aborts the whole list, while
                    // findCertificates skips it instead.
                    throw new AssertionError(e);
                }
            }
        }
        return result;
    }

    /**
     * Flag bits used: 4 restricts to unexpired certs when notAfter is null; 8 switches from full
     * match to any match; 64 or 128 sorts by notAfter instead of notBefore; 32 or 128 sorts
     * ascending. Example: flags 0x44 gives checkValidity true, matchAll true, 68 & 192 = 64 so
     * sort by notAfter, and 68 & 160 = 0 so descending.
     */
    private List<CertificateBase> queryCerts(List<CertFilter> filters, Date notAfter, long flags) {
        List<CertificateBase> certs;
        boolean sortByNta;
        boolean sortAsc;
        try {
            boolean checkValidity = false;
            if ((flags & 4L) == 4) {
                checkValidity = true;
            }
            boolean matchAll = (flags & 8L) != 8L;
            sortByNta = (flags & 192) > 0;
            sortAsc = (flags & 160) > 0;
            CertDatabase.LOG.debug("getCertInfo by filter, count: {}, fullyMatch: {}, validTo: {}, checkValidity: {}",
                    filters != null ? filters.size() : 0, matchAll, notAfter, checkValidity);
            // Kept as a mutable list because the checkValidity branch appends EXPIRED.
            List<CertState> ignoredStates = new ArrayList<>(Arrays.asList(CertState.DELETED, CertState.NOCERT,
                    CertState.LOCKED, CertState.ERASED));
            String stateCond = null;
            // When notAfter is given, EXPIRED records are not excluded by state; only their nta
            // column must be at or past notAfter. The checkValidity branch excludes EXPIRED and
            // compares nta with the current time in milliseconds.
            if (notAfter != null) {
                stateCond = "state not in " + CertDatabase.toSqlList(ignoredStates) + " and nta>=" + notAfter.getTime();
            } else if (checkValidity) {
                ignoredStates.add(CertState.EXPIRED);
                stateCond = "state not in " + CertDatabase.toSqlList(ignoredStates) + " and nta>=" + System.currentTimeMillis();
            } else {
                stateCond = "state not in " + CertDatabase.toSqlList(ignoredStates);
            }
            certs = new ArrayList<>();
            Cursor cr;
            if (filters != null && filters.size() != 0) {
                Set<CertificateBase> fullmatchCerts = new HashSet<>();
                List<String> otherCondList = new ArrayList<>();
                List<String> otherArgsList = new ArrayList<>();
                for (CertFilter filter : filters) {
                    if (!filter.valid) {
                        CertDatabase.LOG.debug("filter is not valid: {}", filter.filter);
                        continue;
                    }
                    List<String> whereList = new ArrayList<>();
                    List<String> argsList = new ArrayList<>();
                    // In full-match mode each filter runs its own query and carries the state
                    // condition itself. In any-match mode the state condition is added once,
                    // around the ORed filters.
                    if (matchAll) {
                        whereList.add(stateCond);
                    }

                    if (filter.serialNumber != null) {
                        whereList.add("sn=?");
                        argsList.add(filter.serialNumber);
                    }

                    if (filter.commonLabel != null) {
                        whereList.add("certclass=?");
                        argsList.add(filter.commonLabel);
                    }

                    // Each issuer item must appear either followed by a comma or at the end of the
                    // issuer DN. Example: item "O=Org" matches "CN=a,O=Org,C=US" through
                    // "%O=Org,%" and matches "CN=a,O=Org" through "%O=Org".
                    for (String item : filter.issuerFilters) {
                        whereList.add("(issdn like ? or issdn like ?)");
                        argsList.add("%" + item + ",%");
                        argsList.add("%" + item);
                    }

                    for (String item : filter.subjectFilters) {
                        String cn;
                        // Only in any-match mode does a "CN=" item search the cn column, as a
                        // substring: "CN=Bob" becomes "%Bob%". A bare "CN=" gives an empty
                        // pattern, which LIKE matches only against an empty cn.
                        if (!matchAll && item.startsWith("CN=")) {
                            whereList.add("(cn like ?)");
                            cn = item.substring(3);
                            cn = cn.length() > 0 ? "%" + cn + "%" : "";
                        } else {
                            // This branch adds two placeholders. The first argument is added here
                            // and the second, "%item", through cn on the shared add below, so
                            // arguments stay in the same order as the "?" marks.
                            whereList.add("(subdn like ? or subdn like ?)");
                            argsList.add("%" + item + ",%");
                            cn = "%" + item;
                        }
                        argsList.add(cn);
                    }

                    // In any-match mode a filter with no conditions leaves this empty, and it is
                    // skipped below. In full-match mode stateCond is always present.
                    String where = SqlUtil.join(whereList, " and ");
                    if (matchAll) {
                        CertDatabase.LOG.trace("filter's full where: {}", where);
                        CertDatabase.LOG.trace("  args: {}", argsList);
                        String[] args = null;
                        if (argsList.size() > 0) {
                            args = new String[argsList.size()];
                            argsList.toArray(args);
                        }

                        // Reads from certs_with_app, one query for each valid filter.
                        cr = certRepo.database.query("certs_with_app", null, where, args, null, null, null);
                        CertDatabase.LOG.trace("cursor count: {}", cr.getCount());

                        while (cr.moveToNext()) {
                            CertificateBase cert = certRepo.readCertDetail(cr);
                            CertDatabase.LOG.trace("filter IDN length: {}, filter SDN length: {}, cert IDN length: {}, cert SDN length: {}", filter.issuerLength, filter.subjectLength, cert.issuer.length(), cert.subject.length());
                            // DN lengths must match exactly for a full match
                            if ((filter.issuerFilters.size() == 0 || filter.issuerLength == cert.issuer.length()) && (filter.subjectFilters.size() == 0 || filter.subjectLength == cert.subject.length())) {
                                // Being a HashSet, this removes a cert matched by two filters only
                                // if CertificateBase equality identifies the two read objects; the
                                // order is rebuilt by the sort afterwards.
                                fullmatchCerts.add(cert);
                            }
                        }

                        cr.close();
                    } else if (where.length() > 0) {
                        otherCondList.add("(" + where + ")");
                        otherArgsList.addAll(argsList);
                    }
                }

                String fullWhere;
                if (matchAll) {
                    // The full-match result is the union over all filters. A non-empty list whose
                    // filters are all invalid yields no certs, whereas a null or empty list yields
                    // every cert that passes the state condition.
                    certs.addAll(fullmatchCerts);
                } else if (otherCondList.size() > 0) {
                    // Example: two filters give "state not in (...) and ((sn=?) or
                    // (certclass=?))", with the two arguments appended in filter order.
                    fullWhere = stateCond + " and (" + SqlUtil.join(otherCondList, " or ") + ")";
                    CertDatabase.LOG.trace("all filters' full where: {}", fullWhere);
                    CertDatabase.LOG.trace("  args: {}", otherArgsList);
                    // Stays null when there are no placeholders, and the query accepts that.
                    String[] args = null;
                    if (otherArgsList.size() > 0) {
                        args = new String[otherArgsList.size()];
                        otherArgsList.toArray(args);
                    }

                    cr = certRepo.database.query("certs_with_app", null, fullWhere, args, null, null, null);
                    CertDatabase.LOG.trace("cursor count: {}", cr.getCount());

                    while (cr.moveToNext()) {
                        certs.add(certRepo.readCertDetail(cr));
                    }

                    cr.close();
                }
            } else {
                CertDatabase.LOG.trace("no filters, select all certs");
                // No filters: every cert passing the state condition, with no arguments.
                cr = certRepo.database.query("certs_with_app", null, stateCond, null, null, null, null);

                while (cr.moveToNext()) {
                    certs.add(certRepo.readCertDetail(cr));
                }

                cr.close();
            }

            if (CertDatabase.LOG.isDebugEnabled()) {
                for (CertificateBase i : certs) {
                    CertDatabase.LOG.debug("cert info: {}", i);
                }
            }
        } catch (CertException e) {
            // Any CertException ends the query with an empty list, and the sort is skipped.
            LOG.error("selectCertsByFilters error", e);
            return Collections.emptyList();
        }
        LOG.debug("selectCertsByFilters, count: {}, orderByNta: {}, orderAsc: {}", certs.size(), sortByNta, sortAsc);

        final boolean finalSortByNta = sortByNta;
        final boolean finalSortAsc = sortAsc;
        // Orders by extra descending (note the negation). Ties fall back to notAfter or notBefore,
        // as the flags choose, and that order is reversed unless sortAsc. extra and the chosen
        // date must be non-null, or compare throws NullPointerException.
        Collections.sort(certs, new Comparator<CertificateBase>() {
            @Override
            public final int compare(CertificateBase cert1, CertificateBase cert2) {
                int cv = -cert1.extra.compareTo(cert2.extra);
                if (cv == 0) {
                    Date nta1;
                    Date nta2;
                    if (finalSortByNta) {
                        nta1 = cert1.notAfter;
                        nta2 = cert2.notAfter;
                    } else {
                        nta1 = cert1.notBefore;
                        nta2 = cert2.notBefore;
                    }
                    cv = nta1.compareTo(nta2);
                    if (!finalSortAsc) cv = -cv;
                }
                return cv;
            }
        });
        return certs;
    }

    /**
     * A keyUsage of 0 disables the key usage filter. Otherwise a cert is kept when any requested
     * bit among 1 through 128 and 32768 is also set in its keyUsage. Example: a request of 129
     * keeps a cert with 128 and drops one with only 2. Requested bits outside that set never
     * match, so a request of 256 alone drops every cert.
     */
    public final List<CertificateBase> selectCertsByFilters(List<CertFilter> filters, Date validTo, long flags, long keyUsage) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("selectCertsByFilters, validTo: {}, flags: {}, keyusage: {}", validTo, Long.toHexString(flags), keyUsage);
        }

        List<CertificateBase> certs = queryCerts(filters, validTo, flags);

        int countOri = certs.size();
        if (keyUsage != 0) {
            LOG.debug("execute keyusage filter, request: {}", keyUsage);
            // Removal goes through the iterator, since removing from certs inside the loop would
            // throw ConcurrentModificationException.
            Iterator it = certs.listIterator();
            while (it.hasNext()) {
                CertificateBase cert = (CertificateBase) it.next();
                boolean keyResult = false;
                if ((keyUsage & 1) != 0) {
                    if ((cert.keyUsage & 1) != 0) {
                        keyResult = true;
                    }
                }
                if ((keyUsage & 2) != 0) {
                    if ((cert.keyUsage & 2) != 0) {
                        keyResult = true;
                    }
                }
                if ((keyUsage & 4) != 0) {
                    if ((cert.keyUsage & 4) != 0) {
                        keyResult = true;
                    }
                }
                if ((keyUsage & 8) != 0) {
                    if ((cert.keyUsage & 8) != 0) {
                        keyResult = true;
                    }
                }
                if ((keyUsage & 16) != 0) {
                    if ((cert.keyUsage & 16) != 0) {
                        keyResult = true;
                    }
                }
                if ((keyUsage & 32) != 0) {
                    if ((cert.keyUsage & 32) != 0) {
                        keyResult = true;
                    }
                }
                if ((keyUsage & 64) != 0) {
                    if ((cert.keyUsage & 64) != 0) {
                        keyResult = true;
                    }
                }
                if ((keyUsage & 128) != 0) {
                    if ((cert.keyUsage & 128) != 0) {
                        keyResult = true;
                    }
                }
                if ((keyUsage & 32768) != 0) {
                    if ((cert.keyUsage & 32768) != 0) {
                        keyResult = true;
                    }
                }
                // A cert is dropped only after every requested bit has been checked, so the test
                // is an OR across the requested bits.
                if (!keyResult) {
                    it.remove();
                }

                LOG.debug("execute keyusage filter, info: {}, result: {}", cert.keyUsage, keyResult);
            }

            LOG.debug("keyusage filter complete, countOri: {}, countAfterFilter: {}", countOri, certs.size());
        }

        return certs;
    }

    /**
     * pwdKey must already hold the current pin, as verifyKeyPwd leaves it, because the key is
     * re-protected from that pin to the new one. A null newPwd resets the key to the default pin.
     */
    private boolean changePin(CertificateSummary cert, String newPwd, KeyMode keyUsage) {
        if (cert.pwdKey == null) {
            throw new IllegalArgumentException("changeKeyPwd: missing cert kpp");
        }

        String newPin;
        if (newPwd != null) {
            // deviceBinding selects the device-bound pin derivation, both here and in the checks below.
            if (cert.deviceBinding) {
                newPin = pinProvider.hashDevice(newPwd);
            } else {
                newPin = pinProvider.hashSecret(newPwd);
            }
        } else {
            if (cert.deviceBinding) {
                newPin = pinProvider.getDeviceHash();
            } else {
                newPin = pinProvider.getSecretHash();
            }
        }

        try {
            // If re-protection fails, the method returns before any field changes: key, pwdKey and
            // the cache stay as they were.
            cert.key = CertParser.changePin(cert.key, cert.pwdKey, newPin);
        } catch (CryptoException e) {
            LOG.error("changeKeyPwd changePin error: ", e);
            return false;
        }

        // Clears any cached pin first, so that a mode other than CACHE leaves no stale pin. The
        // CACHE branch below stores the new one. An id of 0 or less is not stored, so there is
        // nothing to cache for it.
        if (cert.id > 0) pinCache.put(cert.id, null);
        if (newPwd == null) {
            // Without a password, checkKeyPwd and validateKeyPwd later fall back to the default
            // hash from KeyProvider.
            cert.pwdSet = false;
            cert.pwd = null;
            cert.setKeyMode(keyUsage);
            // The new pin goes into pwdKey, so the cert can sign, or change its pin again, without
            // asking for the password again.
            cert.pwdKey = newPin;
        } else {
            cert.pwdSet = true;
            cert.setKeyMode(keyUsage);
            cert.pwdKey = newPin;
            // REMEMBER keeps the clear password in pwd. CACHE keeps only the derived pin, in
            // memory.
            if (KeyMode.fromCode(cert.keyUsageCode) == KeyMode.REMEMBER) {
                cert.pwd = newPwd;
            } else {
                if (KeyMode.fromCode(cert.keyUsageCode) == KeyMode.CACHE && cert.id > 0) {
                    pinCache.put(cert.id, newPin);
                }
                cert.pwd = null;
            }
        }

        return true;
    }

    /**
     * Signs the fixed bytes of "testCertificate" with the given key set and pin under the
     * alternate hash options, then checks that signature against the certificate. True means that
     * key and pin belong to that certificate. CryptoException from either step reaches the caller.
     */
    static boolean verifyTestSignature(String certB64, String keySet, String pin) throws CryptoException {
        byte[] content = CodecUtil.toBytes("testCertificate");
        HashOptions signParams = new HashOptions.Builder().useAlternate().params;
        byte[] signature = CertParser.signPkcs1(keySet, pin, content, signParams);
        return CertParser.verifySignature(certB64, content, CodecUtil.encodeBase64(signature), signParams);
    }

    /**
     * Signs an already computed hash with cert.key unlocked by cert.pwdKey. Returns null on
     * CryptoException, so null means failure.
     */
    public static String signPkcs1FromHash(CertificateSummary cert, byte[] plain) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("signPkcs1FromHash, cert: {}", cert);
        }

        try {
            String v = CertParser.signHash(cert.key, cert.pwdKey, plain);
            LOG.debug("signPkcs1FromHash: signPkcs1FromHash ok");
            return v;
        } catch (CryptoException e) {
            LOG.error("signPkcs1FromHash: ", e);
            return null;
        }
    }

    /**
     * The whole batch fails together: one CryptoException gives null instead of a partial list.
     */
    public static List<String> signPkcs1FromHashBatch(CertificateSummary cert, List<byte[]> list) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("signPkcs1FromHashBatch, cert: {}", cert);
        }

        try {
            List<String> v = CertParser.signHashBatch(cert.key, cert.pwdKey, list);
            LOG.debug("signPkcs1FromHashBatch: signPkcs1FromHashBatch ok");
            return v;
        } catch (CryptoException e) {
            LOG.error("signPkcs1FromHashBatch: ", e);
            return null;
        }
    }

    /**
     * Flag 1024 turns on the extra hash option. Flag 8192 picks the alternate options, and
     * otherwise the default ones. The public key is passed along for the PKCS#7 structure. Returns
     * the signature in Base64, or null on failure.
     */
    public static String signPkcs7(CertificateSummary cert, byte[] content, long flags) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("signPkcs7, cert: {}, flags: {}", cert, Long.toHexString(flags));
        }

        String ret = null;

        byte[] signature;

        HashOptions.Builder b = new HashOptions.Builder();
        if ((flags & 1024) == 1024){
            b.enableExtra();
        }
        if ((flags & 8192) == 8192) {
            b.useAlternate();
        }else {
            b.useDefault();
        }
        try {
            signature = CertParser.signPkcs7(cert.key, cert.pwdKey, cert.publicKey, content, b.params);
            ret = CodecUtil.encodeBase64(signature);
            LOG.debug("signPkcs7: signPkcs7 ok");
        } catch (CryptoException e) {
            LOG.error("signPkcs7: ", e);
        }
        return ret;
    }

    /**
     * Uses the same flag bits as signPkcs7. On success each signature is Base64-encoded, in the
     * order of the input list; any CryptoException returns null for the whole batch.
     */
    public static List<String> signPkcs7Batch(CertificateSummary cert, List<byte[]> list, long flags) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("signPkcs7Batch, cert: {}, flags: {}", cert, Long.toHexString(flags));
        }

        HashOptions.Builder b = new HashOptions.Builder();
        if ((flags & 1024) == 1024) {
            b.enableExtra();
        }
        if ((flags & 8192) == 8192) {
            b.useAlternate();
        } else {
            b.useDefault();
        }

        List<byte[]> signatures;
        try {
            signatures = CertParser.signPkcs7Batch(cert.key, cert.pwdKey, cert.publicKey, list, b.params);
        } catch (CryptoException e) {
            LOG.error("signPkcs7Batch error: ", e);
            return null;
        }

        LOG.debug("signPkcs7Batch ok");
        List<String> signatures4Return = new ArrayList<>();


        for (byte[] sig : signatures) {
            signatures4Return.add(CodecUtil.encodeBase64(sig));
        }

        return signatures4Return;
    }

    public static String signPkcs1(CertificateSummary cert, byte[] content, long flags) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("signPkcs1, cert: {}, flags: {}", cert, Long.toHexString(flags));
        }

        // Here 1024 means strip the padding, not the extra option that signPkcs7 uses it for. The
        // output is hex unless bit 256 is set. Examples: flags 0 gives hex, 256 gives Base64, and
        // 1280 gives a stripped signature in Base64.
        boolean removePadding_b = (flags & 1024) == 1024;
        boolean encodingHex_b = (flags & 256) != 256;


        byte[] signature;
        try {
            HashOptions.Builder b = new HashOptions.Builder();
            if ((flags & 8192) == 8192) {
                b.useAlternate();
            } else {
                b.useDefault();
            }

            signature = CertParser.signPkcs1(cert.key, cert.pwdKey, content, b.params);
        } catch (CryptoException e) {
            LOG.error("signPkcs1: ", e);
            return null;
        }
        LOG.debug("signPkcs1: signPkcs1 ok");

        // With neither stripping nor hex, the else branch would give the same Base64 result; this
        // branch only short-circuits it.
        if (!removePadding_b && !encodingHex_b) {
            return CodecUtil.encodeBase64(signature);
        } else {
            if (removePadding_b) {
                signature = DateFormatter.stripPadding(signature);
            }

            return encodingHex_b ? CodecUtil.encodeHex(signature) : CodecUtil.encodeBase64(signature);
        }
    }

    public static List<String> signPkcs1Batch(CertificateSummary cert, List<byte[]> list, long flags) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("signPkcs1Batch, cert: {}, flags: {}", cert, Long.toHexString(flags));
        }

        // Same flag meaning as signPkcs1: 1024 strips padding, and a clear bit 256 selects hex.
        // Each signature in the list is encoded separately.
        boolean removePadding_b = (flags & 1024) == 1024;
        boolean encodingHex_b = (flags & 256) != 256;


        List<byte[]> signatures;
        try {
            HashOptions.Builder b = new HashOptions.Builder();
            if ((flags & 8192) == 8192) {
                b.useAlternate();
            } else {
                b.useDefault();
            }


            signatures = CertParser.signPkcs1Batch(cert.key, cert.pwdKey, list, b.params);
        } catch (CryptoException e) {
            LOG.error("signPkcs1Batch error: ", e);
            return null;
        }

        LOG.debug("signPkcs1Batch ok");
        List<String> signatures4Return = new ArrayList<>();
        for (byte[] signature : signatures) {
            String s;
            if (!removePadding_b && !encodingHex_b) {
                s = CodecUtil.encodeBase64(signature);
            } else {
                if (removePadding_b) {
                    signature = DateFormatter.stripPadding(signature);
                }

                s = encodingHex_b ? CodecUtil.encodeHex(signature) : CodecUtil.encodeBase64(signature);
            }

            signatures4Return.add(s);
        }
        return signatures4Return;
    }

    /**
     * Always derives the pin from the typed password and checks it against the key, ignoring any
     * remembered or cached pin. On success pwdKey holds the pin for later signing.
     */
    private boolean checkKeyPwd(CertificateSummary cert, String clearCode) {
        LOG.debug("validKeyPwd: {}", cert);
        // With no password set, the default hash becomes pwdKey and the method succeeds without
        // loading the key.
        if (!cert.pwdSet) {
            LOG.trace("password is not set");
            if (cert.deviceBinding) {
                cert.pwdKey = pinProvider.getDeviceHash();
            } else {
                cert.pwdKey = pinProvider.getSecretHash();
            }

            return true;
        } else if (clearCode == null) {
            return false;
        } else {
            String pin;
            if (cert.deviceBinding) {
                pin = pinProvider.hashDevice(clearCode);
            } else {
                pin = pinProvider.hashSecret(clearCode);
            }

            try {
                // A false result means the derived pin does not open the key, which counts as a
                // wrong password.
                if (!CertParser.loadRsaKey(cert.key, pin)) {
                    return false;
                }
            } catch (CryptoException e) {
                LOG.error("checkKeyPwd checkPin error: ", e);
                return false;
            }

            // Only stored certs (id greater than 0) in CACHE mode keep the pin in memory. A
            // REMEMBER cert keeps it only through the pwdKey set below.
            if (cert.id > 0) {
                if (KeyMode.fromCode(cert.keyUsageCode) == KeyMode.CACHE) {
                    pinCache.put(cert.id, pin);
                }
            }

            cert.pwdKey = pin;
            return true;
        }
    }

    /**
     * Loads with the flag set to true, then verifies the old password through verifyKeyPwd, so the
     * attempt is recorded and pwdKey is set before changePin needs it.
     */
    public final boolean changeKeyPwd(final long certId, String oldPwd, String newPwd) throws CertException {
        LOG.debug("changeKeyPwd: certId= {}", certId);
        // Throws CertException if the cert cannot be loaded; wrong passwords and failed updates
        // return false instead.
        CertificateSummary cert = certRepo.getCert(certId, true);
        if (!verifyKeyPwd(cert, oldPwd)) {
            LOG.debug("changeKeyPwd: invalid pwd");
            return false;
        } else {
            // The key mode stays as it is; only the password behind it changes.
            KeyMode keyUsage = KeyMode.fromCode(cert.keyUsageCode);
            if (!changePin(cert, newPwd, keyUsage)) {
                LOG.debug("changeKeyPwd: failed change pwd");
                return false;
            } else {
                boolean result;
                try {
                    // Cleared before saving, so the stored record keeps no pattern password once
                    // the password has changed.
                    cert.patternPwd = null;
                    result = certRepo.updateCert(cert);
                } catch (CertException e) {
                    LOG.error("changeKeyPwd updateCert error: ", e);
                    return false;
                }

                LOG.debug("changeKeyPwd result: {}", result);
                // The change event goes out only after the database accepted the update.
                if (result) {
                    EventBusUtil.post(new CertEvents.CertPwdChangedEvent(certId));
                }

                return result;
            }
        }
    }

    /**
     * False both when no record matches and when the lookup throws.
     */
    public final boolean hasTempKey(long sn, String keyUsage, String userId, String keyHash) {
        TempKeyRecord tk;
        try {
            tk = certRepo.getTempKey(sn, keyUsage, userId, keyHash, false);
        } catch (CertException e) {
            LOG.info("", e);
            return false;
        }

        return tk != null;
    }

    /**
     * The record must exist: validateTempKeyPwd dereferences it, so a null from getTempKey ends in
     * NullPointerException. The result is not recorded against the key's error count, and the pin
     * is set only on the returned object.
     */
    public final boolean checkTempKeyPwd(long sn, String keyUsage, String userId, String keyHash, String pwd) throws CertException {
        LOG.debug("checkTempKeyPwd: sn={}, ubn={}, userId={}, keyHash={}", sn, keyUsage, userId, keyHash);
        TempKeyRecord tk = certRepo.getTempKey(sn, keyUsage, userId, keyHash, true);
        boolean result = validateTempKeyPwd(tk, pwd);
        LOG.debug("checkKeyPwd result: {}", result);
        return result;
    }

    /**
     * Picks the pin in order: the default hash when no password is set, then the stored pwdKey for
     * REMEMBER, then pinCache for CACHE. A pin found this way is used without being checked
     * against the key, and neither lock state nor attempts are checked or recorded. Example: after
     * AppClosedEvent a CACHE cert finds nothing in pinCache and needs clearCode.
     */
    public final boolean validateKeyPwd(CertificateSummary cert, String clearCode) {
        LOG.debug("validKeyPwd: {}", cert);

        String pin;
        if (!cert.pwdSet) {
            if (cert.deviceBinding) {
                pin = pinProvider.getDeviceHash();
            } else {
                pin = pinProvider.getSecretHash();
            }
        } else if (KeyMode.fromCode(cert.keyUsageCode) == KeyMode.REMEMBER) {
            pin = cert.pwdKey;
        } else if (KeyMode.fromCode(cert.keyUsageCode) == KeyMode.CACHE) {
            pin = pinCache.get(cert.id);
        } else {
            // Any other mode never reuses a pin, so it always needs the typed password.
            pin = null;
        }

        // A REMEMBER cert whose pwdKey is null also ends up on the password path.
        if (pin != null) {
            cert.pwdKey = pin;
            return true;
        } else {
            LOG.trace("require input password");
            if (clearCode == null) {
                return false;
            } else {
                // This path matches checkKeyPwd: derive the pin, open the key, cache it for CACHE
                // mode, and set pwdKey.
                if (cert.deviceBinding) {
                    pin = pinProvider.hashDevice(clearCode);
                } else {
                    pin = pinProvider.hashSecret(clearCode);
                }

                try {
                    if (!CertParser.loadRsaKey(cert.key, pin)) {
                        return false;
                    }
                } catch (CryptoException e) {
                    LOG.error("checkKeyPwd checkPin error: ", e);
                    return false;
                }

                if (cert.id > 0) {
                    if (KeyMode.fromCode(cert.keyUsageCode) == KeyMode.CACHE) {
                        pinCache.put(cert.id, pin);
                    }
                }

                cert.pwdKey = pin;
                return true;
            }
        }
    }

    /**
     * Works like checkKeyPwd, but it never caches the pin, because temporary keys have no cert id.
     * tk must be non-null.
     */
    final boolean validateTempKeyPwd(TempKeyRecord tk, String clearCode) {
        LOG.debug("validKeyPwd: {}", tk);

        if (!tk.pwdSet) {
            LOG.trace("password is not set");
            if (tk.deviceBinding) {
                tk.pwdKey = pinProvider.getDeviceHash();
            } else {
                tk.pwdKey = pinProvider.getSecretHash();
            }

            return true;
        } else if (clearCode == null) {
            return false;
        } else {
            String pin;
            if (tk.deviceBinding) {
                pin = pinProvider.hashDevice(clearCode);
            } else {
                pin = pinProvider.hashSecret(clearCode);
            }

            try {
                if (!CertParser.loadRsaKey(tk.key, pin)) {
                    return false;
                }
            } catch (CryptoException e) {
                LOG.error("checkKeyPwd checkPin error: ", e);
                return false;
            }

            tk.pwdKey = pin;
            return true;
        }
    }

    public final CertificateSummary getFirstCert(String comNo, String userId) {
        // Leaves out more states than getCerts does: REVOKED, LOCKED and ERASED are excluded as
        // well.
        List<Long> certIds = certRepo.getMyWebCertIds(comNo, userId, CertState.DELETED, CertState.NOCERT,
                CertState.REVOKED, CertState.LOCKED, CertState.ERASED);
        if (!certIds.isEmpty()) {
            // Takes the first id in whatever order getMyWebCertIds returns. The method returns
            // null when there is none, and a failed load becomes an AssertionError.
            Long id = certIds.get(0);

            try {
                return certRepo.getCert(id, false);
            } catch (CertException e) {
                LOG.error("", e);
                throw new AssertionError(e);
            }
        }
        return null;
    }

    public final boolean isDeviceBound(long certId) throws CertException {
        LOG.debug("isDeviceBound: certId= {}", certId);
        // Throws CertException when the cert cannot be loaded, instead of returning false.
        return certRepo.getCert(certId, false).deviceBinding;
    }

    public final boolean isTempKeyDeviceBound(long sn, String keyUsage, String userId, String keyHash) throws CertException {
        LOG.debug("checkTempKeyIsDeviceBound: sn={}, ubn={}, userId={}, keyHash={}", sn, keyUsage, userId, keyHash);
        // hasTempKey treats a null record as absent; a null here throws NullPointerException
        // instead.
        return certRepo.getTempKey(sn, keyUsage, userId, keyHash, false).deviceBinding;
    }

    public final boolean verifyKeyPwd(CertificateSummary cert, String clearCode) {
        // A LOCKED or ERASED cert is refused without checking the password or counting an attempt.
        if (cert.state != CertState.LOCKED.code && cert.state != CertState.ERASED.code) {
            // Unlike validateKeyPwd, this always needs the typed password, even for REMEMBER or
            // CACHE certs.
            boolean result = checkKeyPwd(cert, clearCode);
            int prevState = cert.state;
            // updateCertErrorTry records the outcome and may change cert.state. The generic
            // CertEvent goes out only when that update reports success and the state really
            // changed.
            if (certRepo.updateCertErrorTry(cert, result) && prevState != cert.state) {
                EventBusUtil.post(new CertEvent());
            }

            return result;
        } else {
            return false;
        }
    }

    public final CertState getCertState(long certId) throws CertException {
        LOG.debug("getCertState: certId= {}", certId);
        CertificateSummary cert = certRepo.getCert(certId, false);
        LOG.trace("cert state: {}", cert.state);
        // The stored state code is mapped back to its CertState.
        return CertState.fromCode(cert.state);
    }

    public final boolean hasTempKeyPwd(long sn, String keyUsage, String userId, String keyHash) throws CertException {
        LOG.debug("checkTempKeyHasPwd: sn={}, ubn={}, userId={}, keyHash={}", sn, keyUsage, userId, keyHash);
        TempKeyRecord tk = certRepo.getTempKey(sn, keyUsage, userId, keyHash, false);
        LOG.trace("hasKeyPwd: {}", tk.pwdSet);
        // Throws NullPointerException if no matching record exists.
        return tk.pwdSet;
    }

    public final boolean deleteTempKeys(String comNo, String userId) {
        boolean result = true;
        try {
            CertDatabase repo = certRepo;
            CertDatabase.LOG.debug("delete temp keys by comNo: {}, uid: {}", comNo, userId);
            // userId is matched against csrcn only in hashed form, so the raw id never appears in
            // the query.
            String[] args = {comNo, CertDatabase.hashUserId(userId)};
            int n = repo.database.delete("temp_keys", "ubn=? and csrcn=?", args);
            CertDatabase.LOG.trace("delete key result: {}", n);

            // Record cleanup runs only after the row delete did not throw, and one CertException
            // from either step marks the whole call failed.
            certRepo.deleteTempKeyRecords(comNo, userId);
        } catch (CertException e) {
            LOG.warn("", e);
            result = false;
        }

        // Runs even after a failure above. A null list makes the call fail, and the list returned
        // is what the deletion event carries.
        long[] tmpIds = certRepo.listTempKeyIds(comNo, userId);
        if (tmpIds == null) {
            result = false;
        }

        // The event goes out only when the deletes raised nothing and the id listing returned a
        // list.
        if (result) {
            EventBusUtil.post(new CertEvents.TempKeysDeletedEvent(comNo, userId, tmpIds));
        }

        return result;
    }

    /**
     * The certificates of a web's user that a delete would remove: all but those already deleted.
     */
    public final List<CertificateSummary> findCertificates(String comNo, String userId) {
        List<CertificateSummary> result = new ArrayList<>();
        for (Long id : certRepo.getMyWebCertIds(comNo, userId, CertState.DELETED)) {
            try {
                result.add(certRepo.getCert(id, false));
            } catch (CertException e) {
                // Unlike getCerts, a cert that fails to load is logged and left out, so the list
                // may be shorter than the ids.
                LOG.error("", e);
            }
        }
        return result;
    }

    /**
     * Marks a web user's certificates deleted (their keys blanked) and removes the keys still
     * waiting for a certificate.
     */
    public final boolean deleteCertificate(String comNo, String userId) {
        long[] deleted = certRepo.updateMyWebCertsDeleted(comNo, userId);
        // The event names the user as a subject "CN=" + userId, and it is posted only when at
        // least one cert was actually marked.
        if (deleted != null && deleted.length > 0) {
            EventBusUtil.post(new OtherCertDeletedEvent(comNo, "CN=" + userId));
        }
        // deleteTempKeys is called first, so it always runs. An empty deleted array still counts
        // as success; only a null one fails.
        return deleteTempKeys(comNo, userId) && deleted != null;
    }

    /**
     * Clearing pinCache means every CACHE-mode cert needs its password again. REMEMBER certs are
     * unaffected, since their pin lives on the record.
     */
    public void onEventMainThread(AppClosedEvent event) {
        LOG.debug("onAppClosed: clear cached pwd");
        pinCache.clear();
    }
}
