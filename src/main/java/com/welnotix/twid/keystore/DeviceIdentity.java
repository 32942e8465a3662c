/*
 * Derives two AES keys from the naming service and uses them to encrypt strings, returning the
 * encoded result. The secret key is built once in the constructor from the m2 and m3 values. The
 * device key is built lazily on the first hashDevice or getDeviceKey call, from device identifiers
 * plus m2. Passing null to hashDevice or hashSecret returns the encoded key itself instead of an
 * encrypted value, and getDeviceHash and getSecretHash rely on this. Crypto failures go through
 * ExceptionHelper.rethrowUnchecked.
 */
package com.welnotix.twid.keystore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.welnotix.common.codec.CodecUtil;
import com.welnotix.common.crypto.AesUtil;
import com.welnotix.common.crypto.CryptoException;
import com.welnotix.twid.core.R;
import com.welnotix.twid.ui.ExceptionHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 為取金鑰之處。<p>
 * 此為預設實作，根據裝置相關資訊取得。
 */
@Singleton
public final class DeviceIdentity implements KeyProvider {
    private Context appContext;

    private AttrCipher namingService;

    /**
     * 此應用程式自行使用的機密資料之金鑰
     */
    private byte[] secretKey;

    /**
     * {@link #secretKey} 經編碼後之值
     */
    private String secretHash;

    /**
     * API 的 URL（v2）
     */
    private String apiUrl;

    /**
     * 與某一台裝置相關之金鑰
     */
    private byte[] deviceKey;

    /**
     * {@link #deviceKey} 經編碼後之值
     */
    private String deviceHash;

    @Inject
    public DeviceIdentity(Context appContext, AttrCipher namingService) {
        String m2, m3;
        this.appContext = appContext;
        this.namingService = namingService;
        // A CryptoException from deriving or encoding the key is passed to
        // ExceptionHelper.rethrowUnchecked instead of being declared by the constructor.
        try {
            m2 = namingService.getM2();
            m3 = namingService.getM3();
            secretKey = AesUtil.encrypt(m2, m3);
            secretHash = CodecUtil.encode(secretKey);
            apiUrl = appContext.getString(R.string.setting_twid_api_url_v2);
        } catch (CryptoException e) {
            ExceptionHelper.rethrowUnchecked(e);
        }
    }

    /**
     * 組合裝置唯一值
     */
    private void computeDeviceKey() {
        // The key input is the telephony device ID, then the build serial, then m2, in that order.
        // Null parts are skipped: with no telephony feature and serial S, the input is S followed
        // by m2.
        StringBuilder builder = new StringBuilder();

        PackageManager packageManager = appContext.getPackageManager();
        String deviceId = null;
        if (packageManager.hasSystemFeature("android.hardware.telephony")) {
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        if (deviceId != null) {
            builder.append(deviceId);
        }

        String serial;
        serial = android.os.Build.SERIAL;
        if (serial != null) {
            builder.append(serial);
        }

        String attrAB = namingService.getM2();
        builder.append(attrAB);

        String combined = builder.toString();

        try {
            // m2 is both the first argument to encrypt and the tail of the combined input.
            // deviceHash is recomputed together with deviceKey so the two stay consistent.
            deviceKey = AesUtil.encrypt(attrAB, combined);
            deviceHash = CodecUtil.encode(deviceKey);
        } catch (CryptoException e) {
            ExceptionHelper.rethrowUnchecked(e);
        }
    }

    @Override
    public final String hashDevice(String src) {
        // The device key is computed on first use; later calls reuse the stored deviceKey and
        // deviceHash.
        if (deviceKey == null) {
            computeDeviceKey();
        }
        if (src == null) {
            return deviceHash;
        }
        String encrypted;

        try {
            encrypted = CodecUtil.encode(AesUtil.encrypt(deviceKey, src));
        } catch (CryptoException e) {
            ExceptionHelper.rethrowUnchecked(e);
            // This assignment gives encrypted a definite value on this path, which Java requires
            // before it can be returned.
            encrypted = null;
        }
        return encrypted;
    }

    /**
     * @return 與 device 屬性有關的金鑰
     */
    @Override
    public final byte[] getDeviceKey() {
        if (deviceKey == null) {
            computeDeviceKey();
        }
        return deviceKey;
    }

    /**
     * 取得 {@link #deviceKey} 經編碼後之值
     */
    @Override
    public final String getDeviceHash() {
        return hashDevice(null);
    }

    /**
     * 以 {@link #secretKey} 將指定字串加密後再編碼
     *
     * @param src 要加密的字串，為 null 時直接回傳 {@link #secretHash}
     * @return 編碼後之結果
     */
    @Override
    public final String hashSecret(String src) {
        final String encrypted;
        byte[] temp;
        if (src == null) {
            return secretHash;
        }

        try {
            temp = AesUtil.encrypt(secretKey, src);
            encrypted = CodecUtil.encode(temp);
        } catch (CryptoException e) {
            ExceptionHelper.rethrowUnchecked(e);
            return null;
        }
        return encrypted;
    }

    @Override
    public final byte[] getSecretKey() {
        return secretKey;
    }

    /**
     * @see #hashSecret(String)
     */
    @Override
    public final String getSecretHash() {
        return hashSecret(null);
    }
}
