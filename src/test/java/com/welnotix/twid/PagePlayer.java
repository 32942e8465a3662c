/*
 * Stands in for both the host app and the web page around one TwidBrowserClient. The constructor
 * attaches the client to a recording WebView and installs listeners that log to events. call
 * invokes a client method reflectively and answer clicks the newest dialog; both end in await,
 * which pumps the main looper and returns the first new script or dialog with any listener lines
 * heard. The seen counters make each await report only new output, and issueCertificate signs any
 * CSR in an answer so $cert works next.
 */
package com.welnotix.twid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.welnotix.twid.client.TwidBrowserClient;
import com.welnotix.twid.model.AppInfo;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the host app and the page around a TwidBrowserClient attached to a WebView in an activity:
 * calls the page's JavaScript methods by name with JSON arguments, waits for what each call
 * produces (the script evaluated in the page, a dialog, or what a host listener received), answers
 * dialogs as a person would, and issues certificates for CSRs as the web's CA would.
 */
public final class PagePlayer {
    /**
     * The scripts the client evaluated in the page.
     */
    public static final class PageWebView extends WebView {
        /**
         * Copy-on-write lets await read by index while evaluateJavascript appends, without
         * locking.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        public PageWebView(Activity activity) {
            super(activity);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // Scripts are only recorded, never run, so await reads the client's answer from this
            // list.
            scripts.add(script);
        }
    }

    public final Activity activity;
    public final PageWebView webView;
    public final TwidBrowserClient client;
    /**
     * What the host's listeners received, one line each.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The listeners read these each time they fire, so tests can change them between calls.
     */
    public boolean grantPermission = true;
    public boolean changeWebAccepted = true;
    public boolean closeOnCertProcessDone;
    /**
     * Set by issueCertificate whenever an answer carries a csr and put in place of $cert by call;
     * null until the first CSR.
     */
    public String certB64;
    private final KeyPair caKey;
    /**
     * Counts of scripts, shown dialogs and events that earlier awaits already returned; each await
     * starts past them.
     */
    private int seenScripts;
    private int seenDialogs;
    private int seenEvents;

    public PagePlayer(Activity activity, String url) throws Exception {
        this.activity = activity;
        webView = new PageWebView(activity);
        activity.setContentView(webView);
        client = TwidWebCrypto.newTwidBrowserClient();
        client.attach(activity, webView);
        webView.loadUrl(url);
        client.setExitWebviewListener(new TwidBrowserClient.OnExitWebviewListener2() {
            @Override
            public void onExitWebview(TwidBrowserClient c, WebView view) {
                events.add("exit");
            }

            @Override
            public void onExitWebview(TwidBrowserClient c, WebView view, String callbackData) {
                events.add("exit " + callbackData);
            }
        });
        client.setCertProcessListener(new TwidBrowserClient.CertProcessListener() {
            @Override
            public boolean onDone(TwidBrowserClient c, WebView view, boolean stayOnThisPage) {
                events.add("certProcessDone stayOnThisPage=" + stayOnThisPage);
                return closeOnCertProcessDone;
            }
        });
        client.setChangeWebListener(new TwidBrowserClient.OnChangeWebListener() {
            @Override
            public boolean onChangeWeb(TwidBrowserClient c, AppInfo webInfo, long webSn, String changeUrl, int resetMode) {
                events.add("changeWeb comNo=" + webInfo.comNo + " webSn=" + webSn + " url=" + changeUrl);
                return changeWebAccepted;
            }
        });
        client.setRequestPermissionListener(new TwidBrowserClient.OnRequestPermissionListener() {
            @Override
            public void onRequestPermission(String permission, ValueCallback<Boolean> callback) {
                // Granting goes through the shadow application before true is reported, so a check
                // through Context.checkPermission, as AndroidUtil does, sees the permission
                // afterwards.
                events.add("permission " + permission + " granted=" + grantPermission);
                if (grantPermission) {
                    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permission);
                }
                callback.onReceiveValue(grantPermission);
            }
        });
        // One CA key pair per player signs every certificate that issueCertificate makes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKey = generator.generateKeyPair();
    }

    /**
     * Calls the page method of that name and arity; args is a JSON array's content, where $cert
     * stands for the last certificate issued. Returns what the call produced.
     */
    public String call(String name, String args) throws Exception {
        // Wrapping the text in brackets makes it a JSON array; $cert becomes the issued
        // certificate as a quoted JSON string.
        JSONArray values = new JSONArray("[" + args.replace("$cert", JSONObject.quote(certB64)) + "]");
        Method method = null;
        // Methods are matched by name and argument count, so OpenBrowser with one or two arguments
        // reaches different overloads; if several public methods still match, the last one found
        // wins.
        for (Method candidate : TwidBrowserClient.class.getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterCount() == values.length()) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no page method " + name + "/" + values.length());
        }
        Object[] params = new Object[values.length()];
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            Object value = values.isNull(i) ? null : values.get(i);
            // int and long parameters take the JSON numbers; every other parameter gets the
            // value's string form, so a number passed to a String parameter arrives as its digits,
            // and JSON null stays null.
            params[i] = types[i] == int.class ? values.getInt(i)
                    : types[i] == long.class ? values.getLong(i)
                    : value == null ? null : value.toString();
        }
        method.invoke(client, params);
        return await();
    }

    /**
     * Answers the dialog on top: "type A B C" fills its text fields in layout order and confirms,
     * "pick N" picks row N, "confirm", "cancel".
     */
    public String answer(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ("pick".equals(words[0])) {
            // pick clicks row N of the first ListView found in the dialog, with the row view built
            // through its adapter.
            ListView list = find(dialog.getWindow().getDecorView(), ListView.class).get(0);
            int row = Integer.parseInt(words[1]);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        } else {
            if ("type".equals(words[0])) {
                List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class);
                // Fields are filled in the order find returns them; extra words are ignored, and
                // when words run short the remaining fields keep their text.
                for (int i = 1; i < words.length && i - 1 < fields.size(); i++) {
                    fields.get(i - 1).setText(words[i]);
                }
            }
            // Only cancel presses the negative button; type and confirm both press the positive
            // one. The cast fails for a dialog that is not an AlertDialog.
            int button = "cancel".equals(words[0]) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
            ((AlertDialog) dialog).getButton(button).performClick();
        }
        return await();
    }

    /**
     * Waits until the page gets a script, a dialog opens or a listener hears something, and
     * returns it; after a CSR answer the CA issues its certificate.
     */
    public String await() throws Exception {
        StringBuilder heard = new StringBuilder();
        // The loop gives up after 20 seconds. Each newly heard listener line moves a 2-second
        // quiet deadline, so output that only reaches listeners, such as an exit, returns 2
        // seconds after its last line.
        long end = System.currentTimeMillis() + 20000;
        long quietUntil = Long.MAX_VALUE;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() < quietUntil) {
            // Runs the work queued on the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            // Started activities become events, so browser launches read like listener output.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                events.add("started " + started.getAction() + " " + started.getData()
                        + (started.getPackage() != null ? " in " + started.getPackage() : ""));
            }
            while (events.size() > seenEvents) {
                heard.append("listener: ").append(events.get(seenEvents++)).append('\n');
                quietUntil = System.currentTimeMillis() + 2000;
            }
            // A new script ends the wait at once, prefixed by any listener lines heard first; a
            // CSR in it is issued before returning so the next call can use $cert.
            if (webView.scripts.size() > seenScripts) {
                String script = webView.scripts.get(seenScripts++);
                issueCertificate(script);
                return heard + script;
            }
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Only the newest shown dialog counts, and only while it is showing; seenDialogs jumps
            // to the full count, so dialogs shown together are reported once.
            if (dialogs.size() > seenDialogs && dialogs.get(dialogs.size() - 1).isShowing()) {
                seenDialogs = dialogs.size();
                Dialog dialog = dialogs.get(dialogs.size() - 1);
                CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
                return heard + "dialog: " + shadowOf(dialog).getTitle() + (message != null && message.length() > 0 ? " / " + message : "");
            }
            Thread.sleep(5);
        }
        // Nothing at all within the wait gives (no answer).
        return heard.length() > 0 ? heard.toString().trim() : "(no answer)";
    }

    /**
     * The JSON data of an answer script, or null when it has none.
     */
    public static JSONObject data(String script) throws Exception {
        int start = script.indexOf("JSON.stringify(");
        // Skips the 15 characters of JSON.stringify( and drops the script's last two characters,
        // so the object must end exactly two characters before the end of the script.
        return start < 0 ? null : new JSONObject(script.substring(start + 15, script.length() - 2));
    }

    /**
     * The result code of an answer script.
     */
    public static String code(String script) {
        // The code is the text between the last (' and the next quote: for a script holding
        // ('5010', it returns 5010.
        int start = script.lastIndexOf("('") + 2;
        return script.substring(start, script.indexOf('\'', start));
    }

    private void issueCertificate(String script) throws Exception {
        JSONObject data = data(script);
        if (data == null || !data.has("csr")) {
            return;
        }
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(data.getString("csr")));
        // The serial is the current time in milliseconds, and validity runs from one day before
        // now to 365 days after; the subject and public key come from the CSR.
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Test CA,O=Example"),
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L),
                Locale.ROOT, request.getSubject(), request.getSubjectPublicKeyInfo());
        // Key usage is marked critical and allows digital signature, non-repudiation and key
        // encipherment; the certificate is signed SHA256withRSA with the CA key and kept as base64
        // DER.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
                | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
        certB64 = Base64.getEncoder().encodeToString(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded());
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order walk: a view comes before its children, so matches follow layout order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
