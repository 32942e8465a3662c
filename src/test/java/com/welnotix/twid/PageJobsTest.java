/*
 * Covers the page methods that use no keys: server auth, version, one-time data handover, web
 * change, exit and cert-done callbacks, browser launching, and attach and detach. Answers that
 * only reach a host listener come back from the player as listener lines rather than scripts.
 */
package com.welnotix.twid;

import static com.welnotix.twid.PagePlayer.code;
import static com.welnotix.twid.PagePlayer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.welnotix.common.codec.CodecUtil;
import com.welnotix.common.crypto.AesUtil;

import org.junit.Test;

public class PageJobsTest extends PageTestBase {

    /**
     * Builds the expected token: TWIDAUTH, a dash and the code as eight upper-case hex digits,
     * AES-encrypted and base64-encoded; for code 255 the plain text is TWIDAUTH-000000FF.
     */
    private static String auth(int code) throws Exception {
        return CodecUtil.encodeBase64(AesUtil.encrypt(String.format("%s-%08X", "TWIDAUTH", code)));
    }

    @Test
    public void serverAuthRoundTrip() throws Exception {
        String content = data(page.call("GetServerAuth", "\"cb\"")).getString("content");
        // The content is the token, a dash and the request code in decimal, so splitting at the
        // last dash gives both. A response for that code gives result 3004, and one for code + 1
        // gives 0.
        int requestCode = Integer.parseInt(content.substring(content.lastIndexOf('-') + 1));
        assertEquals(auth(requestCode), content.substring(0, content.lastIndexOf('-')));
        assertEquals(3004, data(page.call("VerifyServerResponse", "\"" + auth(requestCode) + "\", \"cb\"")).getInt("result"));
        assertEquals(0, data(page.call("VerifyServerResponse", "\"" + auth(requestCode + 1) + "\", \"cb\"")).getInt("result"));
    }

    @Test
    public void getVersionAnswersTheSystemInfoVersion() throws Exception {
        assertEquals("3.5.4.1", data(page.call("GetVersion", "\"cb\"")).getString("version"));
    }

    @Test
    public void setDataIsHandedOverOnce() throws Exception {
        assertEquals("0", code(page.call("SetData", "\"shared\", \"cb\"")));
        // GetData hands over what SetData stored only once; the second read gets null data.
        assertEquals("shared", data(page.call("GetData", "\"cb\"")).getString("data"));
        assertTrue(data(page.call("GetData", "\"cb\"")).isNull("data"));
    }

    @Test
    public void changeWebAsksTheHost() throws Exception {
        String answer = page.call("ChangeWeb", "5, \"https://www.example.com/next\", \"cb\"");
        assertTrue(answer.startsWith("listener: changeWeb comNo=12345678 webSn=5 url=https://www.example.com/next"));
        assertEquals("0", code(answer));
        // A refusal by the listener and a missing listener both end in 5001.
        page.changeWebAccepted = false;
        assertEquals("5001", code(page.call("ChangeWeb", "5, \"https://www.example.com/next\", \"cb\"")));
        page.client.setChangeWebListener(null);
        assertEquals("5001", code(page.call("ChangeWeb", "5, \"https://www.example.com/next\", \"cb\"")));
    }

    @Test
    public void exitCallsReachTheExitListener() throws Exception {
        // ExitWebview produces only the listener line and no answer script, so the player returns
        // after its quiet period; SetErrorCode reaches the same exit and also answers 5001.
        assertEquals("listener: exit null", page.call("ExitWebview", ""));
        assertEquals("listener: exit bye", page.call("ExitWebview2", "\"bye\""));
        String answer = page.call("SetErrorCode", "\"E1\", \"failed\", \"cb\"");
        assertTrue(answer.startsWith("listener: exit null"));
        assertEquals("5001", code(answer));
    }

    @Test
    public void certProcessDoneAsksTheListenerAndMayEndTheClient() throws Exception {
        assertTrue(page.call("CertProcessDone", "").startsWith("listener: certProcessDone stayOnThisPage=true"));
        assertFalse(page.client.isDestroyed());
        // The listener's return value decides: false keeps the client alive, true destroys it.
        page.closeOnCertProcessDone = true;
        page.call("CertProcessDone", "");
        assertTrue(page.client.isDestroyed());
    }

    @Test
    public void certProcessDoneWithoutListenerExits() throws Exception {
        // Without a cert-process listener, CertProcessDone falls back to the exit listener.
        page.client.setCertProcessListener(null);
        assertEquals("listener: exit null", page.call("CertProcessDone", ""));
    }

    @Test
    public void openBrowserChoosesAnInstalledBrowser() throws Exception {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        chrome.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        // Installing a browser package gives the chooser a row; picking it starts the VIEW intent
        // inside that package. With Y, or through OpenBrowser2, the URL starts directly with no
        // package, and an empty URL shows a warning.
        shadowOf(page.activity.getPackageManager()).installPackage(chrome);
        assertTrue(page.call("OpenBrowser", "\"https://www.example.com/back\"").startsWith("dialog: Choose a browser"));
        assertEquals("listener: started android.intent.action.VIEW https://www.example.com/back in com.android.chrome",
                page.answer("pick 0"));
        assertEquals("listener: started android.intent.action.VIEW myapp://msg", page.call("OpenBrowser", "\"myapp://msg\", \"Y\""));
        assertEquals("listener: started android.intent.action.VIEW https://www.example.com/b",
                page.call("OpenBrowser2", "\"https://www.example.com/b\", \"app://a\""));
        assertEquals("dialog: Warning / Invalid parameter", page.call("OpenBrowser", "\"\""));
    }

    @Test
    public void attachDetachAndDestroy() throws Exception {
        assertNotNull(shadowOf(page.webView).getJavascriptInterface("mobile"));
        assertNotNull(shadowOf(page.webView).getJavascriptInterface("twidMobile"));
        // Attaching registers the mobile and twidMobile interfaces and appends TWID and the
        // version to the user agent; detach removes mobile and dismisses the PIN dialog that the
        // pending MakeCSR had opened.
        assertTrue(page.webView.getSettings().getUserAgentString().endsWith(" TWID/3.5.4.1"));
        assertTrue(page.call("MakeCSR", "2048, \"12345678\", \"user1\", \"\", 0, \"cb\"").startsWith("dialog"));
        page.client.detach();
        assertNull(shadowOf(page.webView).getJavascriptInterface("mobile"));
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        page.client.destroy();
        assertTrue(page.client.isDestroyed());
    }
}
