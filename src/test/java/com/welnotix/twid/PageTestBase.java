package com.welnotix.twid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A fresh library and a page with a browser client attached to its WebView, as the start joins
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestBase {
    static final String COM_NO = "12345678";

    protected PagePlayer page;

    @Before
    public void startPage() throws Exception {
        TestSupport.resetCore();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwidWebCrypto.initWeb(activity, COM_NO, "", "*");
        page = new PagePlayer(activity, "https://www.example.com/twid/index.html");
    }

    @After
    public void stopPage() {
        page.client.destroy();
    }

    /**
     * MakeCSR and ImportCert of the certificate the CA issued; answers the import's data.
     */
    protected JSONObject enrol(String user, String password, int keyMode) throws Exception {
        assertEquals("0", PagePlayer.code(page.call("MakeCSR", "2048, \"" + COM_NO + "\", \"" + user + "\", \""
                + password + "\", " + keyMode + ", \"cb\"")));
        String imported = page.call("ImportCert", "\"" + COM_NO + "\", \"" + user + "\", $cert, \"" + password + "\", \"cb\"");
        assertEquals("0", PagePlayer.code(imported));
        return PagePlayer.data(imported);
    }

    /**
     * SelectSignerEx for the user's certificate, picked and confirmed; pin stands for the typed PIN.
     */
    protected String select(String user, String pin) throws Exception {
        String answer = page.call("SelectSignerEx", "\"S_CN=" + user + "\", \"\", \"\", \"" + pin + "\", \"\", 0, 0, \"token\", \"cb\"");
        if (answer.startsWith("dialog")) {
            answer = page.answer("pick 0");
        }
        return answer.startsWith("dialog") ? page.answer("confirm") : answer;
    }
}
