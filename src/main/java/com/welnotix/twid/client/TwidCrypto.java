/*
 * Runs a page's certificate and crypto calls. Tasks are posted to the Worker's single thread. When
 * a step needs the user (chooser, confirm, PIN, permission), runAndWait shows it on the main
 * looper and blocks that thread until the callback completes. selectSignerEx stores the unlocked
 * certificate in selectedCert, and every signing method reads it through signer(). Results reach
 * the caller as a result code plus an optional string map through deliver.
 */
package com.welnotix.twid.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.ValueCallback;

import com.welnotix.common.codec.CodecUtil;
import com.welnotix.common.concurrent.Callback;
import com.welnotix.common.concurrent.Job;
import com.welnotix.common.concurrent.JobResult;
import com.welnotix.common.concurrent.ResultListener;
import com.welnotix.common.result.ResultCode;
import com.welnotix.twid.cert.AppCatalog;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.component.ClientStore;
import com.welnotix.twid.db.CertException;
import com.welnotix.twid.db.CertFilter;
import com.welnotix.twid.model.AppInfo;
import com.welnotix.twid.model.CertDetail;
import com.welnotix.twid.model.CertificateBase;
import com.welnotix.twid.model.CertificateSummary;
import com.welnotix.twid.state.CertState;

import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crypto side of a browser client: the signer the page chose and the operations on its key,
 * run on one worker thread ("TwidCryptoThread") that waits on the UI thread for dialogs.
 */
public class TwidCrypto {

    static final Logger LOG = LoggerFactory.getLogger(TwidCrypto.class);

    @Inject
    ClientSession clientSession;

    @Inject
    CertStatus certStatus;

    @Inject
    ClientStore clientStore;

    @Inject
    CertManager certManager;

    @Inject
    KeyNameResolver keyNameResolver;

    @Inject
    AppCatalog appCatalog;

    /**
     * Supplies the CertDetail list the chooser shows; the chosen index refers to that list.
     */
    @Inject
    CertRepository certRepository;

    /**
     * destroy shuts this down; afterwards post drops jobs and isDestroyed returns true.
     */
    final Worker worker = new Worker();

    /**
     * changePin reads comNo from it to find the user's certificate, so it must be set before
     * changePin is called.
     */
    volatile AppInfo webInfo;

    /**
     * The signer chosen by SelectSignerEx, loaded with its key and PIN.
     */
    volatile CertificateSummary selectedCert;

    /**
     * Optional; when null, device-bound certificates pass checkDevicePermission without asking.
     */
    volatile PermissionChecker permissionChecker;

    @Inject
    TwidCrypto() {
    }

    /**
     * shutdownNow interrupts a task waiting in runAndWait, and BaseTask turns that
     * InterruptedException into OPERATION_CANCELED.
     */
    public void destroy() {
        worker.shutdown();
    }

    public boolean isDestroyed() {
        return worker.isShutdown();
    }

    /**
     * Lets the page pick one of the certificates that match and answers with it; no PIN is asked.
     */
    final void getCert(String filter, String extra, long flags, long keyUsage, TwidBrowserClient.CertChooserHandler handler)
            throws InterruptedException {
        // The handler serves as both chooser and result handler; a null return means choose has
        // already answered.
        CertDetail chosen = choose(filter, flags, keyUsage, handler, handler);
        if (chosen == null) {
            return;
        }
        try {
            // The certificate is loaded without a PIN and selectedCert is left untouched, so this
            // path does not enable signing.
            handler.onResult(ErrorCode2.OK.getCode(), ErrorCode2.OK.getMessage(),
                    certificateFields(certManager.getCertWithoutPin(chosen.getId())));
        } catch (CertException e) {
            LOG.error("getCert error", e);
            deliver(handler, ErrorCode2.LOAD_CERT_ERROR);
        }
    }

    /**
     * Picks the signer among the matching certificates through the chooser, the confirm dialog and,
     * unless the key needs none, the PIN prompt; a pinHash given by the page stands for the typed
     * PIN. The outcome goes to the handler before this returns.
     */
    final void selectSignerEx(Context context, String filter, String pinHash, String extra, long flags,
                              long keyUsage, final TwidBrowserClient.AuthResultHandler handler)
            throws InterruptedException {
        final CertDetail chosen = choose(filter, flags, keyUsage, handler, handler);
        if (chosen == null) {
            return;
        }
        // No timeout is set; an error, a null or a false answer from the confirm dialog all count
        // as cancel.
        JobResult confirmed = worker.runAndWait(null, new Job<Boolean>() {
            @Override
            public void run(Object param, Callback<Boolean> callback) {
                handler.confirmSigner(chosen, callback);
            }
        }, 0);
        if (confirmed.error != null || !Boolean.TRUE.equals(confirmed.value)) {
            deliver(handler, ErrorCode2.OPERATION_CANCELED);
            return;
        }
        CertificateSummary cert;
        try {
            cert = certManager.certRepo.getCert(chosen.getId(), true);
        } catch (CertException e) {
            LOG.error("selectSignerEx load error", e);
            deliver(handler, ErrorCode2.LOAD_CERT_ERROR);
            return;
        }
        // Checked before the PIN, so a denied permission stops the flow before any PIN prompt or
        // PIN attempt.
        ErrorCode2 permission = checkDevicePermission(cert);
        if (permission != ErrorCode2.OK) {
            deliver(handler, permission);
            return;
        }
        ErrorCode2 unlocked = unlockKey(cert, pinHash, handler, chosen);
        if (unlocked != ErrorCode2.OK) {
            deliver(handler, unlocked);
            return;
        }
        // Set only after every check has passed; the sign methods read it through signer().
        selectedCert = cert;
        handler.onResult(ErrorCode2.OK.getCode(), ErrorCode2.OK.getMessage(), certificateFields(cert));
    }

    final void signPkcs1(String data, long flags, ResultHandler handler) {
        CertificateSummary cert = signer(handler);
        // A null from signer() or decodeHex means the handler has already been answered, so
        // nothing more is done.
        byte[] content = cert == null ? null : decodeHex(data, handler);
        if (content != null) {
            // A null signature from CertManager is answered as SIGN_ERROR by deliverSignature.
            deliverSignature(handler, CertManager.signPkcs1(cert, content, flags));
        }
    }

    final void signPkcs1Batch(List<String> dataList, long flags, ResultHandler handler) {
        CertificateSummary cert = signer(handler);
        if (cert != null) {
            // decodeAll catches nothing, so a bad entry throws a RuntimeException to the caller
            // instead of answering INVALID_PARAM.
            deliverSignatures(handler, CertManager.signPkcs1Batch(cert, decodeAll(dataList), flags));
        }
    }

    final void signPkcs1FromHash(String hash, ResultHandler handler) {
        CertificateSummary cert = signer(handler);
        byte[] digest = cert == null ? null : decodeHex(hash, handler);
        if (digest != null) {
            deliverSignature(handler, CertManager.signPkcs1FromHash(cert, digest));
        }
    }

    final void signPkcs1FromHashBatch(List<String> hashes, ResultHandler handler) {
        CertificateSummary cert = signer(handler);
        if (cert != null) {
            deliverSignatures(handler, CertManager.signPkcs1FromHashBatch(cert, decodeAll(hashes)));
        }
    }

    final void signPkcs7(String message, long flags, ResultHandler handler) {
        CertificateSummary cert = signer(handler);
        if (cert != null) {
            // The message is signed as text bytes, not decoded from hex as in signPkcs1.
            deliverSignature(handler, CertManager.signPkcs7(cert, CodecUtil.toBytes(message), flags));
        }
    }

    final void signPkcs7Batch(List<String> messages, long flags, ResultHandler handler) {
        CertificateSummary cert = signer(handler);
        if (cert != null) {
            // Each message becomes one entry, and the signatures come back in the same order.
            List<byte[]> contents = new ArrayList<>();
            for (String message : messages) {
                contents.add(CodecUtil.toBytes(message));
            }
            deliverSignatures(handler, CertManager.signPkcs7Batch(cert, contents, flags));
        }
    }

    /**
     * Changes the PIN of the user's certificate in this web; without both PINs the handler, a
     * PinProvider, asks for them.
     */
    final void changePin(String userId, String oldPwd, String newPwd, String challenge, final ResultHandler handler) {
        // Looks up the first certificate for the web's comNo and this user; none found answers
        // CERT_NOT_FOUND.
        CertificateSummary cert = certManager.getFirstCert(webInfo.comNo, userId);
        if (cert == null) {
            deliver(handler, ErrorCode2.CERT_NOT_FOUND);
            return;
        }
        // Asks only when a PIN is missing and the handler can provide one; otherwise a missing PIN
        // falls through to INVALID_PARAM.
        if ((TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) && handler instanceof PinProvider) {
            JobResult asked;
            try {
                asked = worker.runAndWait(null, new Job<Pair<String, String>>() {
                    @Override
                    public void run(Object param, Callback<Pair<String, String>> callback) {
                        ((PinProvider) handler).provideCredentials(callback);
                    }
                }, 0);
            } catch (InterruptedException e) {
                // This method cannot rethrow, so it restores the interrupt flag and treats the
                // wait as cancelled.
                Thread.currentThread().interrupt();
                asked = new JobResult(ErrorCode2.OPERATION_CANCELED, null);
            }
            if (asked.error != null || asked.value == null) {
                deliver(handler, ErrorCode2.OPERATION_CANCELED);
                return;
            }
            oldPwd = ((Pair<String, String>) asked.value).first;
            newPwd = ((Pair<String, String>) asked.value).second;
        }
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            deliver(handler, ErrorCode2.INVALID_PARAM);
            return;
        }
        try {
            if (certManager.changeKeyPwd(cert.id, oldPwd, newPwd)) {
                deliver(handler, ErrorCode2.OK);
            } else {
                // The state is read again after the failed change, so a key locked or erased by
                // this attempt reports KEY_LOCKED or KEY_ERASED instead of PASSWORD_INVALID.
                deliver(handler, lockState(certManager.getCertState(cert.id), ErrorCode2.PASSWORD_INVALID));
            }
        } catch (CertException e) {
            LOG.error("changePin error", e);
            deliver(handler, ErrorCode2.CHANGE_PASSWORD_ERROR);
        }
    }

    /**
     * CMS EnvelopedData of plaintext for the certificate that signer (a certificate filter) names.
     * cipherTypeId: 1 3DES, 2 AES-128, 3 AES-192, 4 AES-256 (CBC).
     */
    public void certEncryptPkcs7(String signer, String plaintext, long cipherTypeId, ResultListener<Map<String, String>> handler) {
        // Any id outside 1 to 4, such as 0 or 5, leaves cipher null and is answered INVALID_PARAM.
        ASN1ObjectIdentifier cipher = cipherTypeId == 1 ? CMSAlgorithm.DES_EDE3_CBC
                : cipherTypeId == 2 ? CMSAlgorithm.AES128_CBC
                : cipherTypeId == 3 ? CMSAlgorithm.AES192_CBC
                : cipherTypeId == 4 ? CMSAlgorithm.AES256_CBC : null;
        if (cipher == null || TextUtils.isEmpty(signer) || plaintext == null) {
            deliver(handler, ErrorCode2.INVALID_PARAM);
            return;
        }
        try {
            // Flags and key usage of 0 are passed, and only the first matching certificate becomes
            // the recipient.
            List<CertificateBase> certs = findCerts(signer, 0, 0);
            if (certs.isEmpty()) {
                deliver(handler, ErrorCode2.CERT_NOT_FOUND);
                return;
            }
            // publicKey holds the certificate's DER bytes, which are parsed into an X509
            // certificate for key transport.
            byte[] der = certManager.certRepo.getCert(certs.get(0).id, false).publicKey;
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                    new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(der))));
            byte[] enveloped = generator.generate(new CMSProcessableByteArray(CodecUtil.toBytes(plaintext)),
                    new JceCMSContentEncryptorBuilder(cipher).build()).getEncoded();
            deliver(handler, "data", CodecUtil.encodeBase64(enveloped));
        } catch (ParseException e) {
            deliver(handler, ErrorCode2.INVALID_PARAM);
        } catch (Exception e) {
            LOG.error("certEncryptPkcs7 error", e);
            deliver(handler, ErrorCode2.ERROR);
        }
    }

    /**
     * The hex digest of data (UTF-8); hashAlg: 1 SHA-1, 2 SHA-256, 3 SHA-384, 4 SHA-512.
     */
    public void hash(String data, int hashAlg, ResultListener<Map<String, String>> handler) {
        // Indexed by hashAlg - 1, so hashAlg 2 picks names[1], SHA-256; the range check runs
        // before the index is used.
        String[] names = {"SHA-1", "SHA-256", "SHA-384", "SHA-512"};
        if (hashAlg < 1 || hashAlg > names.length || data == null) {
            deliver(handler, ErrorCode2.INVALID_PARAM);
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance(names[hashAlg - 1]).digest(CodecUtil.toBytes(data));
            deliver(handler, "hash", CodecUtil.encodeHex(digest));
        } catch (Exception e) {
            LOG.error("hash error", e);
            deliver(handler, ErrorCode2.ERROR);
        }
    }

    /**
     * Base64 of plaintext (UTF-8) encrypted with the hex key and IV; algId as in symCipher.
     */
    public void symEncrypt(String keyHex, String ivHex, String plaintext, long algId, ResultListener<Map<String, String>> handler) {
        symCrypt(Cipher.ENCRYPT_MODE, keyHex, ivHex, plaintext, algId, handler);
    }

    public void symDecrypt(String keyHex, String ivHex, String ciphertext, long algId, ResultListener<Map<String, String>> handler) {
        symCrypt(Cipher.DECRYPT_MODE, keyHex, ivHex, ciphertext, algId, handler);
    }

    /**
     * Encrypting turns text bytes into Base64; decrypting turns Base64 into bytes and back into a
     * string. A doFinal failure, such as bad padding or bad Base64, answers ERROR without logging.
     */
    private static void symCrypt(int mode, String keyHex, String ivHex, String text, long algId,
                                 ResultListener<Map<String, String>> handler) {
        Cipher cipher = symCipher(mode, keyHex, ivHex, algId);
        if (cipher == null || text == null) {
            deliver(handler, ErrorCode2.INVALID_PARAM);
            return;
        }
        try {
            deliver(handler, "data", mode == Cipher.ENCRYPT_MODE
                    ? CodecUtil.encodeBase64(cipher.doFinal(CodecUtil.toBytes(text)))
                    : CodecUtil.fromBytes(cipher.doFinal(CodecUtil.decodeBase64(text))));
        } catch (Exception e) {
            deliver(handler, ErrorCode2.ERROR);
        }
    }

    /**
     * algId 1 3DES (24-byte key, 8-byte IV), 2 AES-128, 3 AES-192, 4 AES-256 (16-byte IV), CBC
     * with PKCS#5 padding; null for an unknown algId or a key or IV of the wrong length.
     */
    private static Cipher symCipher(int mode, String keyHex, String ivHex, long algId) {
        // Indexed by algId - 1: algId 2 needs a 16-byte key, so a 24-byte key with algId 2 returns
        // null.
        int[] keyLengths = {24, 16, 24, 32};
        if (algId < 1 || algId > keyLengths.length) {
            return null;
        }
        try {
            byte[] key = CodecUtil.decode(keyHex);
            byte[] iv = CodecUtil.decode(ivHex);
            boolean des = algId == 1;
            // Checked before getInstance, so a wrong length never reaches the cipher provider.
            if (key.length != keyLengths[(int) algId - 1] || iv.length != (des ? 8 : 16)) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(des ? "DESede/CBC/PKCS5Padding" : "AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, des ? "DESede" : "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty or null filter adds no CertFilter, so only flags and keyUsage limit the result; a
     * ParseException comes from building or applying the filter.
     */
    private List<CertificateBase> findCerts(String filter, long flags, long keyUsage) throws ParseException {
        List<CertFilter> filters = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {
            filters.add(new CertFilter(filter));
        }
        return certManager.selectCertsByFilters(filters, null, flags, keyUsage);
    }

    /**
     * The certificate the user picks among those the filter matches, or null after answering an
     * invalid filter, none found or cancelled.
     */
    private CertDetail choose(String filter, long flags, long keyUsage, final CertChooser chooser, ResultHandler handler)
            throws InterruptedException {
        List<CertificateBase> certs;
        try {
            certs = findCerts(filter, flags, keyUsage);
        } catch (ParseException e) {
            deliver(handler, ErrorCode2.INVALID_PARAM);
            return null;
        }
        if (certs.isEmpty()) {
            deliver(handler, ErrorCode2.CERT_NOT_FOUND);
            return null;
        }
        final List<CertDetail> details = certRepository.attachDetails(certs);
        // The chooser runs on the UI thread, and this thread waits for its answer with no timeout.
        JobResult picked = worker.runAndWait(null, new Job<Integer>() {
            @Override
            public void run(Object param, Callback<Integer> callback) {
                chooser.chooseCert(details, callback);
            }
        }, 0);
        if (picked.error != null || picked.value == null) {
            deliver(handler, ErrorCode2.OPERATION_CANCELED);
            return null;
        }
        // The returned index is used directly against details, in the order attachDetails built
        // it.
        return details.get((Integer) picked.value);
    }

    /**
     * Sets the key's PIN from the cache, the store or the password; a wrong password counts
     * towards the key's lock.
     */
    private ErrorCode2 unlockKey(CertificateSummary cert, String password, final SignerCallback callback,
                                 final CertDetail detail) throws InterruptedException {
        // A locked or erased key is refused before any PIN prompt, so no attempt is spent on it.
        if (cert.state == CertState.LOCKED.code || cert.state == CertState.ERASED.code) {
            return lockState(CertState.fromCode(cert.state), ErrorCode2.KEY_LOCKED);
        }
        // Tried first with a null password; when that passes, no PIN is asked even if the page
        // sent a pinHash.
        if (certManager.validateKeyPwd(cert, null)) {
            return ErrorCode2.OK;
        }
        // A non-empty pinHash from the page skips the prompt; otherwise requestPassword asks the
        // user on the UI thread.
        if (TextUtils.isEmpty(password)) {
            JobResult typed = worker.runAndWait(null, new Job<String>() {
                @Override
                public void run(Object param, Callback<String> result) {
                    callback.requestPassword(detail, result);
                }
            }, 0);
            if (typed.error != null || typed.value == null) {
                return ErrorCode2.OPERATION_CANCELED;
            }
            password = (String) typed.value;
        }
        if (certManager.verifyKeyPwd(cert, password)) {
            return ErrorCode2.OK;
        }
        // Uses the state held in cert, which lockState maps to KEY_LOCKED, KEY_ERASED or
        // PASSWORD_INVALID.
        return lockState(CertState.fromCode(cert.state), ErrorCode2.PASSWORD_INVALID);
    }

    /**
     * Maps LOCKED to KEY_LOCKED and ERASED to KEY_ERASED, and returns otherwise for every other
     * state, including null.
     */
    private static ErrorCode2 lockState(CertState state, ErrorCode2 otherwise) {
        return state == CertState.LOCKED ? ErrorCode2.KEY_LOCKED
                : state == CertState.ERASED ? ErrorCode2.KEY_ERASED : otherwise;
    }

    private ErrorCode2 checkDevicePermission(CertificateSummary cert) throws InterruptedException {
        // Read once into a local so a concurrent change of the volatile field cannot split the
        // null check from the call.
        PermissionChecker checker = permissionChecker;
        // Only device-bound certificates need READ_PHONE_STATE; the checker may block, which is
        // why InterruptedException can propagate.
        if (cert.deviceBinding && checker != null) {
            return checker.check("android.permission.READ_PHONE_STATE");
        }
        return ErrorCode2.OK;
    }

    private CertificateSummary signer(ResultHandler handler) {
        CertificateSummary cert = selectedCert;
        // Answers SIGNER_NOT_SELECTED itself, so callers only have to stop on null.
        if (cert == null) {
            deliver(handler, ErrorCode2.SIGNER_NOT_SELECTED);
        }
        return cert;
    }

    /**
     * Any RuntimeException from decoding becomes INVALID_PARAM followed by null, and the caller
     * stops.
     */
    private static byte[] decodeHex(String hex, ResultHandler handler) {
        try {
            return CodecUtil.decode(hex);
        } catch (RuntimeException e) {
            deliver(handler, ErrorCode2.INVALID_PARAM);
            return null;
        }
    }

    private static List<byte[]> decodeAll(List<String> hexList) {
        List<byte[]> out = new ArrayList<>();
        for (String hex : hexList) {
            out.add(CodecUtil.decode(hex));
        }
        return out;
    }

    /**
     * Builds the certificate map the page receives: the DER bytes go out as Base64 under certB64,
     * and the fingerprint goes out as the certificate name.
     */
    private static Map<String, String> certificateFields(CertificateSummary cert) {
        return JsonRequestBuilder.newCertificateBuilder().setState(cert.state).setSn(cert.serialNumber)
                .setIssdn(cert.issuer).setSubdn(cert.subject).setCn(cert.commonName)
                .setNotBefore(cert.notBefore).setNotAfter(cert.notAfter)
                .setCertB64(CodecUtil.encodeBase64(cert.publicKey)).setCertName(cert.fingerprint).fields;
    }

    private static void deliverSignature(ResultHandler handler, String signature) {
        if (signature == null) {
            deliver(handler, ErrorCode2.SIGN_ERROR);
        } else {
            deliver(handler, "signature", signature);
        }
    }

    /**
     * The signatures in input order, joined by '#' as the batch entries are.
     */
    private static void deliverSignatures(ResultHandler handler, List<String> signatures) {
        // For example, signatures s1 and s2 give s1#s2; a null list answers SIGN_ERROR, and an
        // empty list delivers an empty string.
        deliverSignature(handler, signatures == null ? null : TextUtils.join("#", signatures));
    }

    private static void deliver(ResultListener<Map<String, String>> handler, ResultCode code) {
        // Error answers carry only the code and its message, with no data map.
        handler.onResult(code.getCode(), code.getMessage(), null);
    }

    private static void deliver(ResultListener<Map<String, String>> handler, String key, String value) {
        // Success with one entry, such as signature or hash, in an immutable map.
        handler.onResult(ErrorCode2.OK.getCode(), ErrorCode2.OK.getMessage(), Collections.singletonMap(key, value));
    }

    /**
     * Marks listeners that already speak this client's result format, so TwidCryptoJob need not
     * wrap them.
     */
    public interface ResultHandler extends ResultListener<Map<String, String>> {
    }

    /**
     * Passes results on to another listener; subclasses add the dialogs a job needs.
     */
    public static class ResultHandlerAdapter implements ResultHandler {
        final ResultListener<Map<String, String>> delegate;

        public ResultHandlerAdapter(ResultListener<Map<String, String>> delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onResult(String resultCode, String message, Map<String, String> data) {
            delegate.onResult(resultCode, message, data);
        }
    }

    public interface CertChooser {
        /**
         * Completes with the chosen index, or null when cancelled.
         */
        void chooseCert(List<CertDetail> candidates, Callback<Integer> callback);
    }

    public interface PinProvider {
        /**
         * Completes with the old and new PIN, or null when cancelled.
         */
        void provideCredentials(Callback<Pair<String, String>> callback);
    }

    public interface SignerCallback {
        void confirmSigner(CertDetail certDetail, Callback<Boolean> callback);

        void requestPassword(CertDetail certDetail, Callback<String> callback);

        void verifyDeviceLock(Callback<Boolean> callback);

        void setDeviceLock(Callback<Boolean> callback);
    }

    public interface PermissionChecker {
        ErrorCode2 check(String permission) throws InterruptedException;
    }

    public interface OnRequestPermissionListener {
        void onRequestPermission(String permission, ValueCallback<Boolean> callback);
    }

    /**
     * A page call's work on the worker thread; it answers through the handler.
     */
    public abstract class TwidCryptoJob implements Runnable {
        final ResultHandler handler;

        public TwidCryptoJob(ResultListener<Map<String, String>> listener) {
            // Wraps any foreign listener, so doJob always receives a ResultHandler.
            this.handler = listener instanceof ResultHandler ? (ResultHandler) listener : new ResultHandlerAdapter(listener);
        }

        abstract void doJob(TwidCrypto crypto, ResultHandler handler);

        @Override
        public final void run() {
            // Only RuntimeExceptions can escape doJob; they are logged and answered as ERROR, so
            // the page still gets a reply.
            try {
                doJob(TwidCrypto.this, handler);
            } catch (RuntimeException e) {
                LOG.error("job error", e);
                deliver(handler, ErrorCode2.ERROR);
            }
        }
    }

    /**
     * The checks and work of one page call; execute answers through deliver.
     */
    public abstract class BaseTask<T> implements Runnable {
        final ResultListener<Map<String, String>> handler;

        public BaseTask(ResultListener<Map<String, String>> handler) {
            this.handler = handler;
        }

        public abstract void execute() throws Exception;

        @Override
        public final void run() {
            // An interrupt, for example from destroy while a dialog is pending, restores the flag
            // and answers OPERATION_CANCELED; any other exception is logged and answered ERROR.
            try {
                execute();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                deliver(ErrorCode2.OPERATION_CANCELED);
            } catch (Exception e) {
                LOG.error("task error", e);
                deliver(ErrorCode2.ERROR);
            }
        }

        final void deliver(ResultCode code) {
            TwidCrypto.deliver(handler, code);
        }

        @SuppressWarnings("unchecked")
        final void deliver(JsonRequestBuilder builder) {
            // The builder's field map is sent as the success data.
            deliver((Map<String, String>) builder.fields);
        }

        final void deliver(Map<String, String> data) {
            handler.onResult(ErrorCode2.OK.getCode(), ErrorCode2.OK.getMessage(), data);
        }

        final void deliverOk() {
            deliver(ErrorCode2.OK);
        }
    }

    /**
     * Adds no behaviour; subclasses such as SelectSignerExTask derive from it.
     */
    public abstract class StringTask extends BaseTask<String> {
        public StringTask(ResultListener<Map<String, String>> handler) {
            super(handler);
        }
    }

    /**
     * One thread for the page calls, and a way to wait on the UI thread for a dialog's answer.
     */
    static final class Worker {
        /**
         * Recorded by the thread factory so isCurrentThread can compare against it; volatile
         * because other threads read it.
         */
        private volatile Thread thread;
        private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread created = new Thread(runnable, "TwidCryptoThread");
                // A daemon thread, so a waiting task does not keep the process alive.
                created.setDaemon(true);
                thread = created;
                return created;
            }
        });

        void post(Runnable job) {
            // The check avoids the rejection execute would throw after shutdown; a dropped job
            // never answers its handler.
            if (executor.isShutdown()) {
                LOG.warn("worker is shut down, job dropped");
                return;
            }
            executor.execute(job);
        }

        boolean isCurrentThread() {
            return Thread.currentThread() == thread;
        }

        /**
         * Runs the job on the UI thread and waits for its callback; a timeout (seconds, 0 waits
         * for ever) answers OPERATION_CANCELED, a job that throws ERROR.
         */
        <T> JobResult runAndWait(final Object param, final Job<T> job, int timeoutSeconds) throws InterruptedException {
            final CountDownLatch done = new CountDownLatch(1);
            // One-element arrays let the anonymous callback and runnable hand results back to this
            // waiting thread.
            final Object[] value = new Object[1];
            final ResultCode[] error = new ResultCode[1];
            final Callback<T> callback = new Callback<T>() {
                @Override
                public void complete(T result) {
                    // Only the first completion is stored; later calls find the latch already at
                    // zero and are ignored.
                    if (done.getCount() > 0) {
                        value[0] = result;
                        done.countDown();
                    }
                }
            };
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        job.run(param, callback);
                    } catch (RuntimeException e) {
                        LOG.error("ui job error", e);
                        // A job that throws before completing releases the wait with ERROR.
                        error[0] = ErrorCode2.ERROR;
                        done.countDown();
                    }
                }
            };
            // On the main thread the job runs inline, since waiting there would block the thread
            // that must show the dialog; a job that has not completed by the time it returns gives
            // ERROR at once.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
                if (done.getCount() > 0) {
                    return new JobResult(ErrorCode2.ERROR, null);
                }
            } else {
                new Handler(Looper.getMainLooper()).post(task);
                if (timeoutSeconds > 0) {
                    if (!done.await(timeoutSeconds, TimeUnit.SECONDS)) {
                        return new JobResult(ErrorCode2.OPERATION_CANCELED, null);
                    }
                } else {
                    // With timeout 0 this waits until the callback completes; an interrupt from
                    // shutdownNow ends the wait with InterruptedException.
                    done.await();
                }
            }
            // For example, a chooser completing with 2 gives error null and value 2, while a
            // cancel completing with null gives value null.
            return new JobResult(error[0], value[0]);
        }

        void shutdown() {
            // Interrupts the running task and discards the queued ones, which are never answered.
            executor.shutdownNow();
        }

        boolean isShutdown() {
            return executor.isShutdown();
        }
    }
}
