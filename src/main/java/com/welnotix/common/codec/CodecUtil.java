package com.welnotix.common.codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text forms of bytes: hex (encode/decode), Base64 and UTF-8.
 */
public final class CodecUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private CodecUtil() {
    }

    /**
     * Upper-case hex of the bytes.
     */
    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[data[i] & 0xF];
        }
        return new String(out);
    }

    /**
     * Bytes of a hex string; an odd length or a non-hex digit throws IllegalArgumentException.
     */
    public static byte[] decode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("invalid hex digit");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static String encodeHex(byte[] data) {
        return encode(data);
    }

    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Skips line breaks and other characters outside the Base64 alphabet.
     */
    public static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromBytes(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
