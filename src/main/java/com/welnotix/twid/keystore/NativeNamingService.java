/*
 * Wraps a native TWCANamingMembers object and exposes, through AttrCipher, its values (m2, m3, m4,
 * m6) and its C1 and C2 transforms. The constructor loads the native library when the object
 * reports it is not yet loaded, and the getters depend on that load. Each method first throws
 * IllegalStateException if the native object is missing, then delegates to it directly.
 */
package com.welnotix.twid.keystore;

import android.util.Log;

import com.welnotix.TWCANamingMembers;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 連接命名模組的 lib 以產生一系列值
 */
@Singleton
public final class NativeNamingService implements AttrCipher {
    private TWCANamingMembers nativeMembers;

    @Inject
    public NativeNamingService() {
        nativeMembers = new TWCANamingMembers();
        // The load is tried only while libraryLoaded is false. The flag is set only after
        // loadLibrary returns, so a failed load leaves it false.
        if (nativeMembers.libraryLoaded == false) {
            try {
                System.loadLibrary("namingmenbers");

                nativeMembers.libraryLoaded = true;
            } catch (Exception e) {
                // A caught exception is only logged at debug level, and construction still
                // completes.
                Log.d("TWCA", "load Exception," + e.getMessage());
            }
        }
    }

    /**
     * @return 命名模組的 m2 值
     */
    @Override
    public final String getM2() {
        if (nativeMembers == null) {
            throw new IllegalStateException("lib 未初始化");
        }
        return nativeMembers.getM2();
    }

    /**
     * 以命名模組的 C1 運算處理資料
     *
     * @param plain 原文
     * @return C1
     */
    @Override
    public final byte[] doC1(byte[] plain) {
        if (nativeMembers == null) {
            throw new IllegalStateException("lib 未初始化");
        }
        return nativeMembers.doC1(plain);
    }

    /**
     * @return 命名模組的 m3 值
     */
    @Override
    public final String getM3() {
        if (nativeMembers == null) {
            throw new IllegalStateException("lib 未初始化");
        }
        return nativeMembers.getM3();
    }

    /**
     * 以命名模組的 C2 運算處理資料
     *
     * @param plain 原文
     * @return C2
     */
    @Override
    public final byte[] doC2(byte[] plain) {
        if (nativeMembers == null) {
            throw new IllegalStateException("lib 未初始化");
        }
        return nativeMembers.doC2(plain);
    }

    /**
     * @return 命名模組的 m4 值
     */
    @Override
    public final String getM4() {
        if (nativeMembers == null) {
            throw new IllegalStateException("lib 未初始化");
        }
        return nativeMembers.getM4();
    }

    /**
     * @return 命名模組的 m6 值，長度 8
     */
    @Override
    public final byte[] getM6() {
        if (nativeMembers == null) {
            throw new IllegalStateException("lib 未初始化");
        }
        // m6 is requested with length 8, matching the length stated for the result.
        int x = 8;
        return nativeMembers.getM6(x);
    }
}
