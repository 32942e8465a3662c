/*
 * Encrypts and decrypts with AES and computes SHA-256 digests. Every public encrypt and decrypt
 * call goes through the private crypt method. crypt rejects a null key or data, brings the key to
 * 32 bytes and runs a fresh cipher. digest and hash only add a null check before hashing. Results
 * are raw bytes, which callers turn into hex, Base64 or UTF-8 text with CodecUtil.
 */
package com.welnotix.common.crypto;

import com.welnotix.common.codec.CodecUtil;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5 with a zero IV, so the same key and text always give the same bytes. A key
 * given as text or as bytes of another length is first hashed to 32 bytes with SHA-256; the
 * one-argument forms use the application key.
 */
public final class AesUtil {
    /**
     * Fixed 32-byte key: the SHA-256 of a constant text, computed once when the class loads.
     */
    private static final byte[] APP_KEY = sha256(CodecUtil.toBytes("com.welnotix.common.crypto.AesUtil"));

    private AesUtil() {
    }

    public static byte[] hash(String text) throws CryptoException {
        return digest(CodecUtil.toBytes(text));
    }

    /**
     * SHA-256 of the bytes.
     */
    public static byte[] digest(byte[] data) throws CryptoException {
        if (data == null) {
            throw new CryptoException("missing data");
        }
        return sha256(data);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this catch is not expected to run and
            // the exception is not declared.
            throw new AssertionError(e);
        }
    }

    public static byte[] encrypt(String plain) throws CryptoException {
        return crypt(Cipher.ENCRYPT_MODE, APP_KEY, CodecUtil.toBytes(plain));
    }

    public static byte[] decrypt(byte[] blob) throws CryptoException {
        return crypt(Cipher.DECRYPT_MODE, APP_KEY, blob);
    }

    public static byte[] encrypt(String key, String plain) throws CryptoException {
        return crypt(Cipher.ENCRYPT_MODE, sha256(CodecUtil.toBytes(key)), CodecUtil.toBytes(plain));
    }

    public static byte[] encrypt(byte[] key, String plain) throws CryptoException {
        return crypt(Cipher.ENCRYPT_MODE, key, CodecUtil.toBytes(plain));
    }

    public static String decrypt(byte[] key, byte[] blob) throws CryptoException {
        return CodecUtil.fromBytes(crypt(Cipher.DECRYPT_MODE, key, blob));
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) throws CryptoException {
        if (key == null || data == null) {
            throw new CryptoException("missing key or data");
        }
        try {
            // A new Cipher is made on each call, so no Cipher instance is shared between callers.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Example: encrypt(String, String) passes a 32-byte hash, which is used as is, while a
            // 16-byte key is hashed here first. Key bytes that are already 32 long are never
            // hashed.
            byte[] aesKey = key.length == 32 ? key : sha256(key);
            cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("aes error", e);
        }
    }
}
