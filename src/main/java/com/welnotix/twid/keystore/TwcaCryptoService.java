/*
 * Implements CryptoService on one twcalib native handle: CSR generation, certificate import,
 * PKCS#1 signing and verification, key-load checks and PIN change. Each native call returns an
 * int, where 0 means success. loadRsaKey and verifySignature report a failed load or verification
 * as false; most other nonzero codes become exceptions carrying the code. The handle's hash type
 * and loaded key are shared across calls. Hash type 0 is the default, and resetHashType restores
 * it after a method changes it.
 */
package com.welnotix.twid.keystore;

import android.content.Context;

import com.welnotix.common.crypto.CryptoException;
import com.welnotix.crypto.twcalib;
import com.welnotix.twid.TwidRuntimeException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用 TWCA 提供的 so 來作為 {@link CryptoService} 的實作
 */
@Singleton
public class TwcaCryptoService implements CryptoService {
    private static final Logger LOG = LoggerFactory.getLogger(TwcaCryptoService.class);

    /**
     * 與 TWCA so 的溝通介面
     */
    private twcalib twcaLib = new twcalib();

    /**
     * 初始化，起動與 so 的配合
     *
     * @param context The Android context used to load certain native resources.
     */
    @Inject
    public TwcaCryptoService(Context context) {
        int ret;

        // Load must succeed before any other native call. On failure, construction aborts with an
        // unchecked TwidRuntimeException holding the code.
        ret = twcaLib.Load(context);
        if (ret != 0) {
            throw new TwidRuntimeException("twca lib Load 失敗: " + ret);
        }

        // Hash type 0 is the baseline that resetHashType restores.
        ret = twcaLib.setHashType(0);
        if (ret != 0) {
            throw new TwidRuntimeException("twca lib default setHashType 失敗" + ret);
        }
        LOG.info("default hash type: {}", twcaLib.getHashType());
    }

    /**
     * 恢復為預設的雜湊演算法
     *
     * @throws CryptoException 指定雜湊演算法類型失敗
     */
    private void resetHashType() throws CryptoException {
        int ret;

        ret = twcaLib.setHashType(0);
        if (ret != 0) {
            throw new CryptoException("twca lib setHashType 失敗", ret);
        }
    }

    @Override
    public final CsrResult generateCsr(int bitLength, String cn, String orgInfo) throws CryptoException {
        if (twcaLib == null) {
            throw new IllegalStateException("twca lib 未初始化");
        }
        int ret;

        // Hash type 1 is set only around MakeCSR. The CN= prefix is added here, so cn must be the
        // bare common name.
        ret = twcaLib.setHashType(1);
        if (ret != 0) {
            throw new CryptoException("twca lib setHashType 失敗", ret);
        }
        ret = twcaLib.MakeCSR(bitLength, "CN=" + cn, orgInfo);
        if (ret != 0) {
            resetHashType();
            throw new CryptoException("twca lib MakeCSR 失敗", ret);
        }

        // The CSR and key set are read from the handle after MakeCSR succeeds and before the hash
        // type is restored.
        CsrResult result = new CsrResult();
        result.csr = twcaLib.getCSR();
        result.keySet = twcaLib.getKeySet();

        resetHashType();
        return result;
    }

    @Override
    public final String importCertificate(String certBase64, String keyInfo, String keySetBase64) throws CryptoException {
        if (twcaLib == null) {
            throw new IllegalStateException("twca lib 未初始化");
        }
        int ret;

        // The native arguments are the certificate, the key set, the key info and a fixed 4096.
        // The method returns the key set the handle holds after the import.
        ret = twcaLib.ImportCert(certBase64, keySetBase64, keyInfo, 4096);
        if (ret != 0) {
            throw new CryptoException("twca lib ImportCert 失敗", ret);
        }

        return twcaLib.getKeySet();
    }

    @Override
    public final String signHash(String x509, String keyInfo, byte[] hashBytes) throws CryptoException {
        if (twcaLib == null) {
            throw new IllegalStateException("twca lib 未初始化");
        }
        int ret1;

        ret1 = twcaLib.LoadRSAKey(x509, keyInfo);
        if (ret1 != 0) {
            throw new CryptoException("twca lib LoadRSAKey 失敗", ret1);
        }
        // Signs the supplied hash bytes as given, using the key just loaded. The signature is read
        // before ResetKey is called.
        ret1 = twcaLib.PKCS1SignFromHash(hashBytes);
        if (ret1 != 0) {
            throw new CryptoException("twca lib PKCS1SignFromHash 失敗", ret1);
        }

        String signature = twcaLib.getSignature();
        twcaLib.ResetKey();
        return signature;
    }

    @Override
    public final boolean loadRsaKey(String x509, String keyInfo) {
        if (twcaLib == null) {
            throw new IllegalStateException("twca lib 未初始化");
        }
        int ret;

        // Only checks whether the certificate and key info load. A nonzero code is reported as
        // false rather than thrown, and a key that loads is reset at once.
        ret = twcaLib.LoadRSAKey(x509, keyInfo);
        if (ret != 0) {
            return false;
        }

        twcaLib.ResetKey();
        return true;
    }

    @Override
    public final boolean verifySignature(String cert, byte[] hash, String signature,
                                         HashOptions options) throws CryptoException {
        if (twcaLib == null) {
            throw new IllegalStateException("twca lib 未初始化");
        }
        int ret;
        HashOptions ho;

        // If options is null, a default HashOptions is used; its hashType selects the algorithm
        // for this verification.
        if (options == null) {
            ho = new HashOptions();
        } else {
            ho = options;
        }

        ret = twcaLib.setHashType(ho.hashType);
        if (ret != 0) {
            throw new CryptoException("twca lib setHashType 失敗", ret);
        }

        ret = twcaLib.PKCS1Verify(hash, signature, cert);
        // On success, ResetKey runs before the hash type is restored. Both outcomes restore hash
        // type 0 before returning.
        if (ret == 0) {
            twcaLib.ResetKey();
            resetHashType();
            return true;
        } else {
            resetHashType();
            return false;
        }
    }

    @Override
    public final String changePin(String oldPin, String newPin, String keySet) throws CryptoException {
        if (twcaLib == null) {
            throw new IllegalStateException("twca lib 未初始化");
        }
        int ret;

        ret = twcaLib.ChangePIN(oldPin, newPin, keySet);
        // On success the updated key set is returned. Code 28687 returns oldPin instead of
        // throwing, and any other nonzero code throws.
        if (ret == 0) {
            return twcaLib.getKeySet();
        } else if (ret == 28687) {
            return oldPin;
        } else {
            throw new CryptoException("twca lib ChangePIN 失敗", ret);
        }
    }
}
