/*
 * Reflection helpers for tests. resetCore clears the library's static component and web info so
 * each test's initWeb starts from nothing. webInfo reads a client's AppInfo, and set writes any
 * declared field, a static one when target is null.
 */
package com.welnotix.twid;

import com.welnotix.twid.client.TwidBrowserClient;
import com.welnotix.twid.component.TwidCore;
import com.welnotix.twid.model.AppInfo;

import java.lang.reflect.Field;

/**
 * Test helpers: the library keeps its component in static fields, which each test starts without.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void resetCore() throws Exception {
        set(TwidCore.class, null, "component", null);
        set(TwidWebCrypto.class, null, "webInfo", null);
    }

    public static AppInfo webInfo(TwidBrowserClient client) throws Exception {
        Field field = TwidBrowserClient.class.getDeclaredField("webInfo");
        field.setAccessible(true);
        return (AppInfo) field.get(client);
    }

    /**
     * getDeclaredField finds only fields declared on type itself, not inherited ones, so type must
     * be the declaring class.
     */
    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
