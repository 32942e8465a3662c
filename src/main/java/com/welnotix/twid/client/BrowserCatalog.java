package com.welnotix.twid.client;

import java.util.Arrays;
import java.util.List;

/**
 * Browser packages a web URL may open in; the chooser lists those installed.
 */
final class BrowserCatalog {
    private BrowserCatalog() {
    }

    static List<String> getApps() {
        return Arrays.asList("com.android.chrome", "org.mozilla.firefox", "com.sec.android.app.sbrowser",
                "com.microsoft.emmx", "com.opera.browser", "com.brave.browser", "com.android.browser");
    }
}
