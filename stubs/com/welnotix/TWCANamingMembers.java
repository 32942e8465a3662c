// Stand-in for the vendor's native naming module (com.welnotix.TWCANamingMembers and its .so),
// which cannot be had here. Its values are of its own making: derived from a random secret that is
// created once and kept in the user's home folder, so they stay the same for an install. C1 and C2
// are AES-GCM encryption and decryption under a key derived from that secret.
package com.welnotix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TWCANamingMembers {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static byte[] secret;

    // Nothing native to load: this class is the whole module.
    public boolean libraryLoaded = true;

    public String getM2() {
        return hex(derive("m2"));
    }

    public String getM3() {
        return hex(derive("m3"));
    }

    public String getM4() {
        return hex(derive("m4"));
    }

    public byte[] getM6(int length) {
        return Arrays.copyOf(derive("m6"), length);
    }

    public byte[] doC1(byte[] plain) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive("c"), "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] doC2(byte[] sealed) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derive("c"), "AES"), new GCMParameterSpec(128, sealed, 0, 12));
            return cipher.doFinal(sealed, 12, sealed.length - 12);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized byte[] secret() {
        if (secret == null) {
            File file = new File(System.getProperty("user.home"), ".twca-naming");
            try {
                if (file.length() == 32) {
                    secret = Files.readAllBytes(file.toPath());
                } else {
                    secret = new byte[32];
                    RANDOM.nextBytes(secret);
                    Files.write(file.toPath(), secret);
                }
            } catch (IOException e) {
                throw new IllegalStateException("naming secret unavailable", e);
            }
        }
        return secret;
    }

    private static byte[] derive(String label) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret());
            return digest.digest(label.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
