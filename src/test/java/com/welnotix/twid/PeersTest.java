/*
 * Runs the app's peer classes under Robolectric: the application and activities, the listener and
 * result-handler implementors, and the renderers and web clients. Each test checks that the peer
 * can be built, takes its lifecycle or callback calls without throwing, and, where asked, reports
 * an activation name from TypeManager with the expected prefix. The tests use the page, activity
 * and browser client that PageTestBase sets up before each test and destroys after it.
 */
package com.welnotix.twid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.welnotix.twid.client.TwidCrypto;

import calnebex.TWID_ResultHandler;
import dorlelin.HybridWebViewChromeClient;
import dorlelin.HybridWebViewRenderer;
import mono.MonoPackageManager;
import mono.android.TypeManager;
import mono.com.twca.twid.client.TwidBrowserClient_CertProcessListenerImplementor;
import mono.com.twca.twid.client.TwidBrowserClient_OnExitWebviewListenerImplementor;
import mono.com.twca.twid.client.TwidBrowserClient_OnRequestPermissionListenerImplementor;
import mono.com.twca.twid.client.TwidCrypto_OnRequestPermissionListenerImplementor;
import renterex.EnhancedWebViewRender;
import renterex.EnhancedWebViewRender_EnhancedWebViewClient;
import renterex.RoundedBoxRenderer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import telrelin.MainActivity;
import telrelin.MainApplication;
import telrelin.SplashActivity;

public class PeersTest extends PageTestBase {

    @Test
    public void theAppStartsFromItsManifest() {
        // Robolectric builds the application class named in the manifest, so this holds only while
        // the manifest declares MainApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // The same application instance must have reached MonoPackageManager during startup;
        // equality here is identity of that one object.
        assertEquals(RuntimeEnvironment.getApplication(), MonoPackageManager.getContext());
        // onResume and onPause are called directly: only managed code would call through to super,
        // which the framework's performResume and performPause insist on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().get();
        splash.onResume();
        assertTrue(TypeManager.getActivation(splash).startsWith("AppPortal.Droid.SplashActivity"));
        // setup() runs create, start and resume. The calls after it feed in made-up inputs:
        // request code 1 with RESULT_OK and no data, and one permission with grant result 0, which
        // is PackageManager.PERMISSION_GRANTED.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().onNewIntent(new Intent(Intent.ACTION_VIEW));
        main.get().onActivityResult(1, Activity.RESULT_OK, null);
        main.get().onRequestPermissionsResult(1, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{0});
        // Called directly for the same reason as onResume above.
        main.get().onPause();
        assertTrue(TypeManager.getActivation(main.get()).startsWith("AppPortal.Droid.MainActivity"));
    }

    @Test
    public void listenerAndHandlerPeersAreCalledByTheClient() throws Exception {
        // newTwidCrypto only works because startPage already ran initWeb; before that it throws
        // IllegalStateException, as TwidWebCryptoTest checks.
        TwidCrypto crypto = TwidWebCrypto.newTwidCrypto();
        // Algorithm 2 is the one hashAndSymmetricCiphers shows giving SHA-256 through the page.
        crypto.hash("abc", 2, new TWID_ResultHandler());
        assertTrue(new TwidCrypto_OnRequestPermissionListenerImplementor() instanceof TwidCrypto.OnRequestPermissionListener);
        page.client.setExitWebviewListener(new TwidBrowserClient_OnExitWebviewListenerImplementor());
        page.client.setCertProcessListener(new TwidBrowserClient_CertProcessListenerImplementor());
        page.client.setRequestPermissionListener(new TwidBrowserClient_OnRequestPermissionListenerImplementor());
        // Invoked directly so that the implementors installed just above are the ones called back.
        page.client.ExitWebview();
        page.client.CertProcessDone();
        // The client's AppInfo is reached through reflection and marked device-bound before
        // MakeCSR is called.
        TestSupport.webInfo(page.client).deviceBound = true;
        page.client.MakeCSR(2048, "12345678", "user1", "secret1", 0, "cb");
        // MakeCSR finishes off the main thread. Forty rounds of idling the main looper with a 5 ms
        // sleep between them, about 200 ms in all, give its results time to be posted and run.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // stopPage calls destroy again after this, so this test also passes through a second
        // destroy on the same client.
        page.client.destroy();
        assertTrue(page.client.isDestroyed());
    }

    @Test
    public void renderersAndClientsGetTheirCallbacks() {
        Activity activity = page.activity;
        HybridWebViewRenderer renderer = new HybridWebViewRenderer(activity);
        // The chrome client is built once from a renderer and once from an activity; with a null
        // callback and null params, both answer false.
        assertFalse(new HybridWebViewChromeClient(renderer).onShowFileChooser(page.webView, null, null));
        assertFalse(new HybridWebViewChromeClient(activity).onShowFileChooser(page.webView, null, null));
        assertTrue(TypeManager.getActivation(new HybridWebViewChromeClient()).startsWith("Plugin.HybridWebView"));
        // Passes only if onPageFinished does not throw.
        new EnhancedWebViewRender_EnhancedWebViewClient().onPageFinished(page.webView, "https://www.example.com/");
        assertTrue(TypeManager.getActivation(new EnhancedWebViewRender(activity, null, 0)).startsWith("Toolbox.Controls.Droid.EnhancedWebViewRender"));
        new EnhancedWebViewRender(activity, null);
        RoundedBoxRenderer box = new RoundedBoxRenderer(activity);
        // Drawing onto a 10x10 ARGB_8888 bitmap canvas checks only that draw completes without
        // throwing.
        box.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(TypeManager.getActivation(new RoundedBoxRenderer(activity, null, 0)).startsWith("Toolbox.Controls.Droid.RoundedBoxRenderer"));
        assertTrue(TypeManager.getActivation(new HybridWebViewRenderer(activity, null)).startsWith("Plugin.HybridWebView.Droid.HybridWebViewRenderer"));
    }
}
