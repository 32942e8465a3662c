/*
 * Connects JavaScript in an Android WebView to the TWID certificate and crypto services. attach
 * registers this object under two JS interface names and tags the user agent. Most
 * @JavascriptInterface methods set processing, wrap the page's callback name in a
 * JsCallbackHandler and post a task to twidCrypto.worker. Results come back through callJs, which
 * clears processing and runs the named JS function on the WebView's thread. Dialogs for choosing a
 * browser, choosing a certificate and entering a password are tracked in dialogs so that detach
 * can dismiss them. Host listeners decide what happens on exit, at the end of a certificate
 * process and on a page change.
 */
package com.welnotix.twid.client;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welnotix.common.concurrent.Callback;
import com.welnotix.common.concurrent.Job;
import com.welnotix.common.concurrent.JobResult;
import com.welnotix.common.concurrent.ResultListener;
import com.welnotix.twid.cert.AppCatalog;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.cert.event.CertEvent;
import com.welnotix.twid.cert.event.OtherCertDeletedEvent;
import com.welnotix.twid.cert.event.TwidCertDeletedEvent;
import com.welnotix.twid.chooser.AppChooserDialog;
import com.welnotix.twid.chooser.CertChooserDialog;
import com.welnotix.twid.chooser.CertViewHolder;
import com.welnotix.twid.client.TwidCrypto.CertChooser;
import com.welnotix.twid.client.TwidCrypto.PinProvider;
import com.welnotix.twid.client.TwidCrypto.ResultHandler;
import com.welnotix.twid.client.TwidCrypto.ResultHandlerAdapter;
import com.welnotix.twid.client.TwidCrypto.SignerCallback;
import com.welnotix.twid.component.ClientStore;
import com.welnotix.twid.core.R;
import com.welnotix.twid.model.AppInfo;
import com.welnotix.twid.model.CertDetail;
import com.welnotix.twid.model.CertBase;
import com.welnotix.twid.state.CertType;
import com.welnotix.twid.state.KeyMode;
import com.welnotix.twid.ui.AndroidUtil;
import com.welnotix.twid.ui.DialogHelper;
import com.welnotix.twid.ui.EventBusUtil;
import com.welnotix.twid.ui.KeyboardUtil;
import com.welnotix.twid.ui.StringUtil;

/**
 * Web API client for JavaScript communication with a WebView.
 */
public class TwidBrowserClient {

    static final Logger LOG = LoggerFactory.getLogger(TwidBrowserClient.class);

    /**
     * A callback name must start with $, a letter or an underscore. It may contain dots but must
     * not end with one. For example "cb" and "app.done" match, while "app.", "1cb" and "a(b)" do
     * not. callJs refuses any name that fails this test, so only a plain or dotted function
     * reference is put in front of the argument list.
     */
    private static final Pattern JS_IDENTIFIER_PATTERN = Pattern
            .compile("^[$A-Za-z_](?:[$0-9A-Za-z_.]*[$0-9A-Za-z_])?$");

    /**
     * attach registers both names and detach removes both, so page scripts can reach this same
     * object through either window global.
     */
    public static final String MOBILE_INTERFACE_NAME = "mobile";

    public static final String TWID_MOBILE_INTERFACE_NAME = "twidMobile";

    @Inject
    ClientSession clientSession;

    @Inject
    CertStatus certStatus;

    @Inject
    ClientStore clientStore;

    @Inject
    CertManager certManager;

    @Inject
    KeyNameResolver keyNameResolver;

    @Inject
    AppCatalog appCatalog;

    @Inject
    CertRepository certRepository;

    /**
     * Owns the worker thread that most bridge calls post to. It also holds the selectedCert,
     * webInfo and permissionChecker state that this client reads or sets.
     */
    @Inject
    TwidCrypto twidCrypto;

    /**
     * Set by attach and cleared by detach. Every dialog and string lookup in this class goes
     * through it, so prompts only work while a WebView is attached.
     */
    Context context;

    /**
     * Set by attach and set to null by detach. callJs, exitWebview and the listener paths check it
     * for null, so once detached they do nothing.
     */
    WebView webView;

    /**
     * Kept equal to twidCrypto.webInfo by setWebInfo.
     */
    AppInfo webInfo;

    /**
     * Set to true when a request starts on the JS bridge thread and set back to false in callJs.
     * It is volatile because isProcessing may read it from another thread.
     */
    volatile boolean processing;

    /**
     * destroy resets it to null together with the rest of the session.
     */
    String signerDomain;

    int requestCode;

    int retryCount;

    /**
     * When it is non-null, AuthResultHandler leaves password and device-lock prompts to it instead
     * of completing them here.
     */
    LocalAuthDelegate localAuthDelegate;

    OnExitWebviewListener exitWebviewListener;

    CertProcessListener certProcessListener;

    OnRequestPermissionListener requestPermissionListener;

    /**
     * Every dialog this client opens is added here so that detach can dismiss it. Because it is a
     * set, adding the same dialog twice has no effect. PasswordDialog.onDismiss removes warning
     * dialogs as they close.
     */
    Set<DialogInterface> dialogs = new HashSet<>();

    OnChangeWebListener changeWebListener;

    @Inject
    TwidBrowserClient() {
    }

    /**
     * Maps the web API's PIN save option; option 3 maps to null.
     */
    static KeyMode toPinSaveMode(int mode) {
        // Any value other than 1, 2 or 3 falls through to NO, including 0 and negative numbers.
        // For example, 5 gives KeyMode.NO. Callers must handle the null that 3 returns.
        switch (mode) {
            case 1:
                return KeyMode.CACHE;
            case 2:
                return KeyMode.REMEMBER;
            case 3:
                return null;
            default:
                return KeyMode.NO;
        }
    }

    /**
     * Normalizes optional JS string arguments so that a missing value and the text "null" are
     * treated the same. For example, null gives "", " NULL " gives "", and " abc " gives "abc".
     */
    static String cleanString(String str) {
        if (str == null) {
            return "";
        }
        str = str.trim();
        if (str.equalsIgnoreCase("null")) {
            return "";
        }
        return str;
    }

    /**
     * Shared body of MakeCSR and MakeCSREx; MakeCSR passes null options. A missing callback name
     * is only logged: the task still runs, and callJs then skips the JS call.
     */
    private void makeCsr(final int keyBits, final String webCom, final String commonName, final String password,
            final int keyModeCode, String options, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("MakeCSR: JS callback function is not provided");
        }
        // The result goes through JsCallbackHandler, which serializes any data map and calls
        // callJs.
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName)) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new MakeCsrTask(TwidBrowserClient.this, crypto, handler, keyBits, webCom, commonName, password, keyModeCode, options).run();
            }
        });
    }

    /**
     * Chooses where to send the user back, based on srcApp. A null srcApp opens browserUri with
     * any handler. "tpe" and "tpetest" (any case) open fixed schemes. A package name without
     * "chrome", "firefox" or "browser" gets appUri. A browser-like package gets browserUri
     * restricted to that package; for example, "com.example.browser" opens browserUri inside
     * com.example.browser.
     */
    void openBrowser2(Uri browserUri, Uri appUri, String srcApp) {
        LOG.info("openBrowser2 openUriBrowser: {}, openUriApp: {}, srcApp: {}", browserUri, appUri, srcApp);
        try {
            Intent intent;
            if (srcApp == null) {
                intent = new Intent(Intent.ACTION_VIEW, browserUri);
            } else if ("tpetest".equalsIgnoreCase(srcApp)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("examplecitytest://"));
            } else if ("tpe".equalsIgnoreCase(srcApp)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("examplecity://"));
            } else if (!srcApp.contains("chrome") && !srcApp.contains("firefox")
                    && !srcApp.contains("browser")) {
                intent = new Intent(Intent.ACTION_VIEW, appUri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, browserUri);
                intent.setPackage(srcApp);
            }
            // FLAG_ACTIVITY_NEW_TASK lets the activity start even when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LOG.error("openBrowser2 error.", e);
        }
    }

    void openBrowser(final Uri uri, String srcApp, boolean isForce) {
        LOG.info("openBrowser openUri: {}, srcApp: {}, isForce: {}", uri, srcApp, isForce);
        // A "line" scheme overrides srcApp with a fixed package name, so the URI is routed to that
        // app rather than to a chooser.
        if ("line".equalsIgnoreCase(uri.getScheme())) {
            srcApp = "jp.naver.line.android";
        }
        boolean isWebUri = "http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme());
        // && binds tighter than ||. A direct launch therefore happens for any non-http(s) URI, or
        // for a web URI that has a srcApp when isForce is false. A web URI with no srcApp, or with
        // isForce true, skips this block and reaches the browser chooser below.
        if (!isWebUri || srcApp != null && !isForce) {
            if (srcApp != null) {
                if ("tpetest".equalsIgnoreCase(srcApp)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("examplecitytest://"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        LOG.error("openBrowser error. tpe", e);
                    }
                    return;
                }
                if ("tpe".equalsIgnoreCase(srcApp)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("examplecity://"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        LOG.error("openBrowser error. tpe", e);
                    }
                    return;
                }
                if (!srcApp.contains("chrome") && !srcApp.contains("firefox") && !srcApp.contains("browser")
                        || !isWebUri) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(srcApp + "://" + uri.toString()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        LOG.error("openBrowser error. srcApp: {}", srcApp);
                        LOG.error("DeployDelegate return to mobile browser error: ", e);
                    }
                    return;
                }
                // Only reached with a web URI and a browser-like package, so the URI opens inside
                // that package.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage(srcApp);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    LOG.error("openBrowser error. srcApp: {}", srcApp);
                }
                return;
            }
            // srcApp is null here, which means the URI is not http(s); the system picks the
            // handler for its scheme.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                LOG.error("openBrowser error. urlScheme: ", uri);
                LOG.error("openBrowser error.", e);
            }
            return;
        }
        // let the user pick a browser for the web uri
        AppChooserDialog chooserDialog = new AppChooserDialog(context, BrowserCatalog.getApps(),
                R.string.twid_title_dialog_browser_chooser,
                R.string.twid_msg_browser_not_selected);
        // BrowserSelectDelegate is given the URI to open once a browser is picked. The dialog is
        // tracked so that detach dismisses it.
        chooserDialog.listener = new BrowserSelectDelegate(this, uri);
        dialogs.add(chooserDialog);
        chooserDialog.show();
    }

    /**
     * Does nothing unless both an exit listener and a WebView are present. The call is posted to
     * the WebView's thread because bridge methods arrive on a background thread.
     */
    private void exitWebview(final String callbackData) {
        if (exitWebviewListener != null) {
            WebView view = webView;
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only OnExitWebviewListener2 receives callbackData; a plain listener gets
                        // the two-argument call and the data is dropped.
                        if (exitWebviewListener instanceof OnExitWebviewListener2) {
                            ((OnExitWebviewListener2) exitWebviewListener)
                                    .onExitWebview(TwidBrowserClient.this, webView, callbackData);
                        } else {
                            exitWebviewListener.onExitWebview(TwidBrowserClient.this, webView);
                        }
                    }
                });
            }
        }
    }

    /**
     * Lets the host's CertProcessListener decide whether to close once certificates are set. It
     * waits on worker.runAndWait for the listener's answer and always passes stayOnThisPage as
     * false. Returns false when there is no listener or WebView, or when anything throws.
     */
    final boolean notifyCertProcessDone() {
        LOG.info("CertProcessDoneDefaultCall in ImportCert end, has listener: {}",
                certProcessListener != null);
        try {
            if (certProcessListener != null && webView != null) {
                return (Boolean) twidCrypto.worker.runAndWait(null, new Job<Boolean>() {
                    @Override
                    public void run(Object o, Callback<Boolean> callback) {
                        final boolean closeWebview = certProcessListener.onDone(
                                TwidBrowserClient.this, webView, false);
                        // When the listener asks to close, the whole client is destroyed before
                        // the answer is returned to the caller.
                        if (closeWebview) {
                            LOG.info("terminate client after cert process done");
                            destroy();
                        }
                        callback.complete(closeWebview);
                    }
                }, 0).value;
            }
        } catch (Exception e) {
            LOG.error("onDoneChecking Exception !", e);
        }
        return false;
    }

    /**
     * Builds a display name from the build properties. For example, manufacturer "Acme" with model
     * "Acme Z1" gives capitalize("Acme Z1"). "htc" with "One" gives "HTC One". "acme" with "Z9"
     * gives capitalize("acme") + " Z9". The startsWith test is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return StringUtil.capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            // make sure "HTC" is fully capitalized.
            return "HTC " + model;
        } else {
            return StringUtil.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Unlike most bridge methods, this one calls twidCrypto.certEncryptPkcs7 directly instead of
     * posting a task. The result still reaches JS through JsCallbackHandler.
     */
    @JavascriptInterface
    public void CertEncryptPkcs7(final String signer, final String plaintext,
            final long cipherTypeId, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("CertEncryptPkcs7: JS callback function is not provided");
        }

        twidCrypto.certEncryptPkcs7(signer, plaintext, cipherTypeId,
                new JsCallbackHandler(callbackName));
    }

    /**
     * Never calls back into JS and does not set processing. A cert-process listener takes
     * priority: CertProcessTask runs on the worker and its result is only logged. Without one, an
     * exit listener closes the WebView with null callback data.
     */
    @JavascriptInterface
    public void CertProcessDone() {
        LOG.info("CertProcessDone, has listener: {}", certProcessListener != null);
        if (certProcessListener != null && webView != null) {
            twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(
                    new ResultHandler() {
                        @Override
                        public void onResult(String resultCode, String message,
                                Map<String, String> map) {
                            LOG.info("CertProcessDone result: [{}]{}", resultCode, message);
                        }
                    }) {
                @Override
                void doJob(TwidCrypto crypto, ResultHandler handler) {
                    new CertProcessTask(TwidBrowserClient.this, crypto, handler).run();
                }
            });
        } else if (exitWebviewListener != null && webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (exitWebviewListener instanceof OnExitWebviewListener2) {
                        ((OnExitWebviewListener2) exitWebviewListener)
                                .onExitWebview(TwidBrowserClient.this, webView, null);
                    } else {
                        exitWebviewListener.onExitWebview(TwidBrowserClient.this, webView);
                    }
                }
            });
        }
    }

    /**
     * Inside doJob, the parameter named handler shadows the outer local, so ChangePinTask receives
     * the job's handler in both handler positions.
     */
    @JavascriptInterface
    public void ChangePIN(final String cn, final String serial, final String oldHash,
            final String newHash, final String challenge, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("ChangePIN: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new ChangePinTask(TwidBrowserClient.this, crypto, handler, cn, serial, oldHash, newHash, challenge, handler).run();
            }
        });
    }

    /**
     * Replaces the page with the given web serial number and URL through ChangeWebTask; the
     * outcome goes to the named JS callback.
     */
    @JavascriptInterface
    public void ChangeWeb(final long id, final String url, final String callbackName) {
        LOG.info("ChangeWeb: webSn: {}, url: {}", id, url);
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("ChangeWeb: JS callback function is not provided");
        }
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName)) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new ChangeWebTask(TwidBrowserClient.this, crypto, handler, id, url).run();
            }
        });
    }

    /**
     * Passes the notification id and its JSON text to CheckCertTask on the worker; the result
     * returns through callJs.
     */
    @JavascriptInterface
    public void CheckCert(final String notificationId, final String notificationJson,
            final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("CheckCert: JS callback function is not provided");
        }

        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName)) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new CheckCertTask(TwidBrowserClient.this, crypto, handler, notificationId, notificationJson).run();
            }
        });
    }

    /**
     * The certificate is identified by common name and serial number. DeleteCertTask runs on the
     * worker and reports through the JS callback.
     */
    @JavascriptInterface
    public void DeleteCert(final String cn, final String serial, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("DeleteCert: JS callback function is not provided");
        }
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName)) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new DeleteCertTask(TwidBrowserClient.this, crypto, handler, cn, serial).run();
            }
        });
    }

    /**
     * Same as ExitWebview2 with no callback data.
     */
    @JavascriptInterface
    public void ExitWebview() {
        LOG.info("ExitWebview, has listener: {}", exitWebviewListener != null);
        exitWebview(null);
    }

    /**
     * callbackData reaches the host only when the exit listener implements OnExitWebviewListener2.
     */
    @JavascriptInterface
    public void ExitWebview2(final String callbackData) {
        LOG.info("ExitWebview, has listener: {}", exitWebviewListener != null);
        exitWebview(callbackData);
    }

    /**
     * Unlike most bridge methods it does not set processing, although callJs still clears it when
     * the result arrives.
     */
    @JavascriptInterface
    public void GetData(final String callbackName) {
        LOG.info("GetData.");
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("GetData. JS callback function is not provided");
        }
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName))
        {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new GetDataTask(TwidBrowserClient.this, crypto, handler).run();
            }
        });
    }

    /**
     * Runs GetServerAuthTask on the worker and reports through the named JS callback.
     */
    @JavascriptInterface
    public void GetServerAuth(final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("GetServerAuth: JS callback function is not provided");
        }

        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName)) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new GetServerAuthTask(TwidBrowserClient.this, crypto, handler).run();
            }
        });
    }

    /**
     * Runs GetVersionTask on the worker; the version data comes back as the JSON argument of the
     * callback.
     */
    @JavascriptInterface
    public void GetVersion(final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("GetVersion: JS callback function is not provided");
        }

        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName)) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new GetVersionTask(TwidBrowserClient.this, crypto, handler).run();
            }
        });
    }

    /**
     * hashAlg is passed to twidCrypto.hash unchanged, and the call is made directly rather than
     * posted as a task.
     */
    @JavascriptInterface
    public void Hash(final String data, final int hashAlg, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("Hash: JS callback function is not provided");
        }

        twidCrypto.hash(data, hashAlg, new JsCallbackHandler(callbackName));
    }

    /**
     * ImportCertTask takes password before certData, the reverse of the JS argument order.
     */
    @JavascriptInterface
    public void ImportCert(final String webCom, final String token,
            final String certData, final String password, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("ImportCert: JS callback function is not provided");
        }
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName)) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new ImportCertTask(TwidBrowserClient.this, crypto, handler, webCom, token, password, certData).run();
            }
        });
    }

    /**
     * Its inline ResultListener does the same as JsCallbackHandler: a non-null map becomes JSON,
     * and a null map becomes an empty string, which callJs turns into ''.
     */
    @JavascriptInterface
    public void ListCerts(String webCom, String token, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("ListCerts: JS callback function is not provided");
        }

        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(
                new ResultListener<Map<String, String>>() {
                    @Override
                    public void onResult(String resultCode, String message, Map<String, String> map) {
                        if (map != null) {
                            callJs(callbackName, resultCode, message, "",
                                    JsonRequestBuilder.of(map).toString());
                        } else {
                            callJs(callbackName, resultCode, message, "", "");
                        }
                    }
                }) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new ListCertsTask(TwidBrowserClient.this, crypto, handler, webCom, token).run();
            }
        });

    }

    /**
     * Same as MakeCSREx with options set to null.
     */
    @JavascriptInterface
    public void MakeCSR(final int keyBits, final String webCom, final String commonName,
            final String password, final int keyModeCode, final String callbackName) {
        makeCsr(keyBits, webCom, commonName, password, keyModeCode, null, callbackName);
    }

    /**
     * Passes the options string through to MakeCsrTask.
     */
    @JavascriptInterface
    public void MakeCSREx(int keyBits, String webCom, String commonName, String password, int keyModeCode,
            String options, String jsCallback) {
        makeCsr(keyBits, webCom, commonName, password, keyModeCode, options, jsCallback);
    }

    /**
     * No JS callback exists for this call; the task's result is only logged, and processing is
     * left unchanged.
     */
    @JavascriptInterface
    public void OpenBrowser(final String backUrl) {
        LOG.debug("OpenBrowser backUrl: {}", backUrl);

        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(
                new ResultHandler() {
                    @Override
                    public void onResult(String resultCode, String message,
                            Map<String, String> map) {
                        LOG.info("OpenBrowser result: [{}]{}", resultCode, message);
                    }
                }) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new OpenBrowserTask(TwidBrowserClient.this, crypto, handler, backUrl).run();
            }
        });
    }

    /**
     * Only the exact string "Y" forces the chooser path; "y", "yes" or null leave forceFlag false.
     */
    @JavascriptInterface
    public void OpenBrowser(final String backUrl, final String isForce) {
        LOG.debug("OpenBrowser backUrl: {}, isForce: {}", backUrl, isForce);
        final boolean forceFlag = "Y".equals(isForce);

        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(
                new ResultHandler() {
                    @Override
                    public void onResult(String resultCode, String message,
                            Map<String, String> map) {
                        LOG.info("OpenBrowser result: [{}]{}", resultCode, message);
                    }
                }) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new OpenBrowserWithFlagTask(TwidBrowserClient.this, crypto, handler, backUrl, forceFlag).run();
            }
        });
    }

    /**
     * OpenUrlsTask gets both the browser URL and the app URL. The result is only logged.
     */
    @JavascriptInterface
    public void OpenBrowser2(final String backUrlBrowser, final String backUrlApp) {
        LOG.debug("OpenBrowser2 backUrlBrowser: {}, backUrlApp: {}", backUrlBrowser, backUrlApp);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(
                new ResultHandler() {
                    @Override
                    public void onResult(String resultCode, String message,
                            Map<String, String> map) {
                        LOG.info("OpenBrowser2 result: [{}]{}", resultCode, message);
                    }
                }) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new OpenUrlsTask(TwidBrowserClient.this, crypto, handler, backUrlBrowser, backUrlApp).run();
            }
        });
    }

    /**
     * Looks up a certificate by common name and serial number in QueryDeviceIdTask on the worker.
     */
    @JavascriptInterface
    public void QueryDeviceID(final String cn, final String serial, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("QueryDeviceID: JS callback function is not provided");
        }

        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName)) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new QueryDeviceIdTask(TwidBrowserClient.this, crypto, handler, cn, serial).run();
            }
        });
    }

    /**
     * Runs ResetKeyTask on the worker and reports through the named JS callback.
     */
    @JavascriptInterface
    public void ResetKey(final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("ResetKey: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new ResetKeyTask(TwidBrowserClient.this, crypto, handler).run();
            }
        });
    }

    /**
     * serial and challenge are accepted here but not passed to the task. As in ChangePIN, the
     * doJob parameter shadows the local handler, so the job's handler fills both handler
     * positions.
     */
    @JavascriptInterface
    public void SelectSignerEx(final String filter, String serial,
            final String challenge, final String pinHash, final String extra, final long flags,
            final long keyUsage, final String notificationId, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SelectSignerEx: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new SelectSignerExTask(TwidBrowserClient.this, crypto, handler, notificationId, flags, filter, extra, keyUsage, handler, pinHash).run();
            }
        });
    }

    /**
     * The full data value is written to the info log before SetDataTask stores it on the worker.
     */
    @JavascriptInterface
    public void SetData(final String data, final String callbackName) {
        LOG.info("SetData. data: {}", data);
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SetData. JS callback function is not provided");
        }

        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName))
        {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new SetDataTask(TwidBrowserClient.this, crypto, handler, data).run();
            }
        });
    }

    /**
     * When WebCaState is inactive, the WebView exit is posted first, whatever the callback name.
     * An exact "WebCA" name then either records the error in WebCaState and changes page (when
     * active) or does nothing more (when inactive). Any other name runs SetDeployInfoTask and
     * reports to that callback. For example, inactive with "cb" both exits and runs the task.
     */
    @JavascriptInterface
    public void SetErrorCode(final String code, final String msg, final String callbackFuncName) {
        LOG.info("SetErrorCode code: {}, msg: {}, callbackFuncName: {}", code, msg, callbackFuncName);
        processing = true;
        if (TextUtils.isEmpty(callbackFuncName)) {
            LOG.info("SetErrorCode: JS callback function is not provided");
        }

        if (!WebCaState.getInstance().isActive()) {
            exitWebview(null);
        }

        if ("WebCA".equals(callbackFuncName)) {
            LOG.info("SetErrorCode: WebCA mode");

            final WebCaState webCaState = WebCaState.getInstance();
            if (webCaState.isActive()) {
                webCaState.errorCode = code;
                webCaState.errorMessage = msg;
                // changeWeb waits on the worker from the JS bridge thread, so this call blocks
                // until the host's page change answers.
                changeWeb(webCaState.webSn, webCaState.url);
            }
        } else {
            LOG.info("SetErrorCode: general mode");
            twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackFuncName)) {
                @Override
                void doJob(TwidCrypto crypto, ResultHandler handler) {
                    new SetDeployInfoTask(TwidBrowserClient.this, crypto, handler, code, msg).run();
                }
            });
        }
    }

    /**
     * The doJob parameter named handler shadows the local, so SignPkcs1Task receives the job's
     * handler in both positions.
     */
    @JavascriptInterface
    public void SignPkcs1(final String coreText, final long signerId,
            final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SignPkcs1: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new SignPkcs1Task(TwidBrowserClient.this, crypto, handler, coreText, signerId, handler).run();
            }
        });
    }

    /**
     * Batch variant: flags replaces signerId, and the job's handler again fills both handler
     * positions.
     */
    @JavascriptInterface
    public void SignPkcs1Batch(final String coreText, final long flags,
            final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SignPkcs1Batch: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new SignPkcs1BatchTask(TwidBrowserClient.this, crypto, handler, coreText, flags, handler).run();
            }
        });
    }

    /**
     * Signs a hash supplied by the page. The job's handler is passed twice to
     * SignPkcs1FromHashTask.
     */
    @JavascriptInterface
    public void SignPkcs1FromHash(final String hash, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SignPkcs1FromHash: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new SignPkcs1FromHashTask(TwidBrowserClient.this, crypto, handler, hash, handler).run();
            }
        });
    }

    /**
     * Batch form of SignPkcs1FromHash, wired the same way.
     */
    @JavascriptInterface
    public void SignPkcs1FromHashBatch(final String hash, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SignPkcs1FromHashBatch: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new SignPkcs1FromHashBatchTask(TwidBrowserClient.this, crypto, handler, hash, handler).run();
            }
        });
    }

    /**
     * PKCS#7 counterpart of SignPkcs1 with the same handler wiring.
     */
    @JavascriptInterface
    public void SignPkcs7(final String coreText, final long signerId,
            final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SignPkcs7: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new SignPkcs7Task(TwidBrowserClient.this, crypto, handler, coreText, signerId, handler).run();
            }
        });
    }

    /**
     * Batch PKCS#7 signing controlled by flags, wired like SignPkcs1Batch.
     */
    @JavascriptInterface
    public void SignPkcs7Batch(final String coreText, final long flags,
            final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SignPkcs7Batch: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new SignPkcs7BatchTask(TwidBrowserClient.this, crypto, handler, coreText, flags, handler).run();
            }
        });
    }

    /**
     * SignPkcs7Utf8Task takes flags before coreText, the reverse of the JS argument order.
     */
    @Deprecated
    @JavascriptInterface
    public void SignPkcs7Utf8(final String coreText, final long flags,
            final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SignPkcs7Utf8: JS callback function is not provided");
        }

        final JsCallbackHandler handler = new JsCallbackHandler(callbackName);
        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(handler) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new SignPkcs7Utf8Task(TwidBrowserClient.this, crypto, handler, flags, coreText, handler).run();
            }
        });
    }

    /**
     * The key, IV and ciphertext strings go to twidCrypto.symDecrypt directly, not through a
     * posted task.
     */
    @JavascriptInterface
    public void SymDecrypt(final String keyHex, final String ivHex, final String ciphertext,
            final long algId, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SymDecrypt: JS callback function is not provided");
        }

        twidCrypto.symDecrypt(keyHex, ivHex, ciphertext, algId, new JsCallbackHandler(callbackName));
    }

    /**
     * Same direct call path as SymDecrypt, for encryption.
     */
    @JavascriptInterface
    public void SymEncrypt(final String keyHex, final String ivHex, final String plaintext,
            final long algId, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("SymEncrypt: JS callback function is not provided");
        }

        twidCrypto.symEncrypt(keyHex, ivHex, plaintext, algId, new JsCallbackHandler(callbackName));
    }

    /**
     * Checks the server response text in VerifyServerResponseTask on the worker and reports the
     * result to JS.
     */
    @JavascriptInterface
    public void VerifyServerResponse(final String serverResponse, final String callbackName) {
        processing = true;
        if (TextUtils.isEmpty(callbackName)) {
            LOG.info("VerifyServerResponse: JS callback function is not provided");
        }

        twidCrypto.worker.post(twidCrypto.new TwidCryptoJob(new JsCallbackHandler(callbackName)) {
            @Override
            void doJob(TwidCrypto crypto, ResultHandler handler) {
                new VerifyServerResponseTask(TwidBrowserClient.this, crypto, handler, serverResponse).run();
            }
        });
    }

    /**
     * layoutRes must contain the view with id twid_dialog_twid_detail_info_fragment, which
     * CertViewHolder fills from certDetail. The dialog gets cancel and confirm buttons and is
     * tracked for detach.
     */
    final DialogInterface showDetailDialog(Context context, String title, int layoutRes,
            CertDetail certDetail, DialogHelper.ClickCallback callback) {
        View dialogView = LayoutInflater.from(context).inflate(layoutRes, null);
        View detailView = dialogView.findViewById(R.id.twid_dialog_twid_detail_info_fragment);
        detailView.setClickable(true);
        new CertViewHolder(detailView).bind(certDetail);
        DialogInterface dialog = DialogHelper.showCustomDialog(context, title, dialogView,
                context.getString(R.string.twid_btn_cancel),
                context.getString(R.string.twid_btn_confirm), callback);
        dialogs.add(dialog);
        return dialog;
    }

    /**
     * Reads the WebView's current URL through worker.runAndWait with the WebView as the first
     * argument. Returns null when the job reports an error.
     */
    protected final Uri getCurrentUri() throws InterruptedException {
        JobResult result = twidCrypto.worker.runAndWait(webView, new Job<Uri>() {
            @Override
            public void run(Object o, Callback<Uri> callback) {
                callback.complete(Uri.parse(webView.getUrl()));
            }
        }, 0);
        if (result.error != null) {
            return null;
        }
        return (Uri) result.value;
    }

    /**
     * Shows the certificate details with a password field; PasswordPromptImpl completes callback
     * with what the user enters.
     */
    protected final void promptPwdVerify(final Context context, final CertDetail certDetail,
            final Callback<String> callback) {
        showDetailDialog(context, context.getString(R.string.twid_title_dialog_pwd_verify_cert),
                R.layout.twid_dialog_custom_pwd_verify_cert_info, certDetail,
                new PasswordPromptImpl(this, callback, context, certDetail));
    }

    /**
     * Cancelling completes callback with null; a selection completes it with an index into
     * candidates.
     */
    protected final void promptCertSelection(Context context, List<CertDetail> candidates,
            final Callback<Integer> callback) {
        LOG.debug("prompt for cert selection");
        CertChooserDialog chooserDialog = new CertChooserDialog(context, candidates);
        chooserDialog.listener = new CertChooserDialog.CertChooserListener() {
            @Override
            public void onCancel() {
                callback.complete(null);
            }

            @Override
            public void onCertSelected(int index) {
                callback.complete(index);
            }
        };
        chooserDialog.show();
        dialogs.add(chooserDialog);
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Clears processing even when no call is made: that happens when the name is empty, the
     * WebView is detached, or the name fails JS_IDENTIFIER_PATTERN. The page receives code,
     * message and extra as strings, plus its data as a JSON string.
     */
    protected final void callJs(final String callbackName, final String resultCode,
            final String message, final String extra, final String jsonData) {
        processing = false;
        if (!TextUtils.isEmpty(callbackName) && webView != null
                && JS_IDENTIFIER_PATTERN.matcher(callbackName).matches()) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // jsonData is placed in the script as a raw JS expression and turned back
                        // into a string by JSON.stringify. For example, callbackName "app.done",
                        // code "0", message "OK" and data {"a":"1"} give
                        // app.done('0','OK','',JSON.stringify({"a":"1"})).
                        String data = !TextUtils.isEmpty(jsonData)
                                ? "JSON.stringify(" + jsonData + ")" : "''";
                        String script = callbackName + "('" + escapeJs(resultCode) + "','"
                                + escapeJs(message) + "','" + escapeJs(extra) + "'," + data + ")";
                        LOG.debug("js callback: {}", script);
                        // evaluateJavascript exists from API 19. Older devices run the same script
                        // through a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript(script, null);
                            return;
                        }
                        webView.loadUrl("javascript:" + script);
                    } catch (Exception e) {
                        LOG.warn("js callback error: ", e);
                        // If building or running the script throws, the same callback is sent
                        // ErrorCode2.ERROR's code and a message starting with "CallBack error,".
                        String script = callbackName + "('" + String.valueOf(ErrorCode2.ERROR.code)
                                + "','CallBack error," + escapeJs(e.getMessage()) + "','','')";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript(script, null);
                            return;
                        }
                        webView.loadUrl("javascript:" + script);
                    }
                }
            });
        }
    }

    /**
     * Asks the host's OnChangeWebListener, through ChangeWebJob on the worker, to switch pages.
     * Returns false when there is no listener, when the job reports an error, or when anything
     * throws; otherwise it returns the listener's Boolean answer.
     */
    protected final boolean changeWeb(final long webSn, final String url) {
        LOG.debug("changeWeb webSn: {}, url: {}, resetMode", webSn, url, 0);
        boolean changed;
        try {
            LOG.info("ChangeWeb, has listener: {}", changeWebListener != null);
            if (changeWebListener == null) {
                return false;
            }
            JobResult result = twidCrypto.worker.runAndWait(null, new ChangeWebJob(this, webSn, url), 0);
            if (result.error != null) {
                return false;
            }
            changed = (Boolean) result.value;
        } catch (Exception e) {
            LOG.error("changeWeb error.", e);
            return false;
        }
        return changed;
    }

    /**
     * The contains check keeps " TWID/<version>" from being appended again when the same WebView
     * is attached twice. Registering on the event bus lets onEventMainThread receive certificate
     * deletions.
     */
    public void attach(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        webView.addJavascriptInterface(this, MOBILE_INTERFACE_NAME);
        this.webView.addJavascriptInterface(this, TWID_MOBILE_INTERFACE_NAME);
        String userAgent = this.webView.getSettings().getUserAgentString();
        if (!userAgent.contains("TWID/")) {
            this.webView.getSettings().setUserAgentString(
                    userAgent + " TWID/" + clientStore.getWebViewVersion());
        }
        EventBusUtil.register(this);
    }

    /**
     * Returns OK when READ_PHONE_STATE is already granted. With no permission listener, it returns
     * PHONE_PERMISSION_NOT_GRANTED at once. Otherwise it must run on the worker thread and asks
     * the host through PhonePermissionRequest. Only an error-free job result of true counts as
     * granted.
     */
    final ErrorCode2 checkPhonePermission() throws InterruptedException {
        Context context = this.context;
        if (context != null && AndroidUtil.checkSelfPermission(context,
                "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            return ErrorCode2.OK;
        }
        if (requestPermissionListener == null) {
            return ErrorCode2.PHONE_PERMISSION_NOT_GRANTED;
        }
        // The check comes after the cheap early returns, so a granted permission or a missing
        // listener never throws, whichever thread calls.
        if (!twidCrypto.worker.isCurrentThread()) {
            throw new IllegalThreadStateException("Method must be called on TwidCryptoThread");
        }
        JobResult result = twidCrypto.worker.runAndWait(null, new PhonePermissionRequest(this), 60);
        if (result.error == null && (Boolean) result.value) {
            return ErrorCode2.OK;
        }
        return ErrorCode2.PHONE_PERMISSION_NOT_GRANTED;
    }

    /**
     * detach runs first, so the bridge interfaces and dialogs are gone before twidCrypto is torn
     * down.
     */
    public void destroy() {
        detach();
        twidCrypto.destroy();
        signerDomain = null;
    }

    /**
     * Dismisses every tracked dialog and then empties the set. The bridge names are removed only
     * on API 11 and above. After this, callJs and exitWebview do nothing until attach runs again.
     */
    public void detach() {
        EventBusUtil.unregister(this);
        for (DialogInterface dialog : dialogs) {
            dialog.dismiss();
        }
        dialogs.clear();
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface(MOBILE_INTERFACE_NAME);
            webView.removeJavascriptInterface(TWID_MOBILE_INTERFACE_NAME);
        }
        webView = null;
        context = null;
    }

    /**
     * Reflects twidCrypto's state, so it becomes true after destroy.
     */
    public boolean isDestroyed() {
        return twidCrypto.isDestroyed();
    }

    /**
     * True from the start of most bridge requests until callJs runs for their result.
     */
    public boolean isProcessing() {
        return processing;
    }

    /**
     * Clears twidCrypto.selectedCert when the deleted certificate is the selected one. A TWID cert
     * matches on an equal serial number. An OTHER cert is looked up in certRepository and matches
     * when the app id is equal and the subject starts with the event's prefix. For example,
     * subject "CN=User1,O=X" with prefix "CN=User1" matches.
     */
    public void onEventMainThread(CertEvent event) {
        if (twidCrypto.selectedCert != null) {
            if (CertType.fromValue(twidCrypto.selectedCert.certType) == CertType.TWID
                    && event instanceof TwidCertDeletedEvent) {
                if (twidCrypto.selectedCert.serialNumber != null
                        && twidCrypto.selectedCert.serialNumber.equals(((TwidCertDeletedEvent) event).serial)) {
                    LOG.debug("reset deleted cert of type TWID, cert: {}", twidCrypto.selectedCert);
                    twidCrypto.selectedCert = null;
                    return;
                }
            } else if (CertType.fromValue(twidCrypto.selectedCert.certType) == CertType.OTHER
                    && event instanceof OtherCertDeletedEvent) {
                CertDetail certDetail = certRepository.getCertById(twidCrypto.selectedCert.id);
                if (certDetail != null && certDetail instanceof CertBase) {
                    String appId = ((CertBase) certDetail).appComNo;
                    OtherCertDeletedEvent deletedEvent = (OtherCertDeletedEvent) event;
                    if (appId.equals(deletedEvent.appId)
                            && certDetail.getSubject().startsWith(deletedEvent.subjectPrefix)) {
                        LOG.debug("reset deleted cert of type Other, certInfo: {}", certDetail);
                        twidCrypto.selectedCert = null;
                    }
                }
            }
        }
    }

    /**
     * The listener is read by CertProcessDone and notifyCertProcessDone; null turns the cert-done
     * path off.
     */
    public void setCertProcessListener(CertProcessListener certProcessListener) {
        this.certProcessListener = certProcessListener;
    }

    /**
     * changeWeb returns false at once while this is null.
     */
    public void setChangeWebListener(OnChangeWebListener changeWebListener) {
        this.changeWebListener = changeWebListener;
    }

    /**
     * A listener that also implements OnExitWebviewListener2 receives ExitWebview2's callback
     * data.
     */
    public void setExitWebviewListener(OnExitWebviewListener exitWebviewListener) {
        this.exitWebviewListener = exitWebviewListener;
    }

    /**
     * A checker is installed in twidCrypto only for a non-null listener, and passing null does not
     * remove an earlier one. With no listener, checkPhonePermission answers not granted. The
     * checker handles only READ_PHONE_STATE and returns ERROR for any other permission.
     */
    public void setRequestPermissionListener(OnRequestPermissionListener listener) {
        requestPermissionListener = listener;
        if (listener != null) {
            twidCrypto.permissionChecker = new TwidCrypto.PermissionChecker() {
                @Override
                public ErrorCode2 check(String permission) throws InterruptedException {
                    if ("android.permission.READ_PHONE_STATE".equals(permission)) {
                        return checkPhonePermission();
                    }
                    return ErrorCode2.ERROR;
                }
            };
        }
    }

    /**
     * Sets both this field and twidCrypto.webInfo, so they always change together here.
     */
    public void setWebInfo(AppInfo webInfo) {
        LOG.debug("set webinfo: {}", webInfo);
        this.webInfo = webInfo;
        twidCrypto.webInfo = webInfo;
    }

    /**
     * Implemented by the host to perform the page switch; ChangeWebJob waits for its Boolean
     * answer.
     */
    public interface OnChangeWebListener {

        boolean onChangeWeb(TwidBrowserClient client, AppInfo webInfo, long webSn, String url,
                int resetMode);
    }

    /**
     * Has no methods. Only its presence matters: a non-null delegate routes password and
     * device-lock prompts away from this class.
     */
    interface LocalAuthDelegate {
    }

    /**
     * Button handler for a password dialog. On confirm it validates the input, then either shows a
     * warning or stores password and calls onConfirm. Warnings use this object as their dismiss
     * listener, so closing a warning also calls onConfirm, possibly with password still null.
     */
    protected abstract class PasswordDialog extends DialogHelper.ClickCallback implements
            DialogInterface.OnDismissListener {

        String password;

        /**
         * In set mode, the minimum length and the confirmation field are checked; in verify mode,
         * any non-empty value is accepted.
         */
        private boolean setMode = false;

        /**
         * Construct a password dialog.
         * 
         * @param isSet true if the new password must be checked for length and confirmation
         */
        PasswordDialog(boolean isSet) {
            this.setMode = isSet;
        }

        /**
         * Callback on confirm button clicked.
         */
        abstract void onConfirm();

        /**
         * Callback on cancel button clicked.
         */
        abstract void onCancel();

        @Override
        public final void onButtonClick(int which, View dialogView) {
            // The keyboard is hidden before any warning dialog opens, whichever button was
            // pressed.
            KeyboardUtil.hideKeyboard(context, dialogView);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Confirm
                if (!validate(dialogView)) {
                    return;
                }

                // Input is trimmed, so a value of only spaces counts as empty.
                String pw = ((EditText) dialogView.findViewById(R.id.dialog_edit_pw)).getText()
                        .toString().trim();
                String confirmPw = "";
                if ("".equals(pw)) {
                    String message = setMode
                            ? context.getString(R.string.twid_invalid_pwd_set_key_pwd_empty)
                            : context.getString(R.string.twid_invalid_pwd_verify_key_pwd_empty);
                    dialogs.add(DialogHelper.showWarningWithDismiss(context, message, this));
                } else {
                    if (setMode) {
                        // For example, with a minimum of 6, "abc" shows the length warning with 6
                        // in its text and returns without storing anything.
                        int minLength = clientStore.getCertPasswordMinLength();
                        if (pw.length() < minLength) {
                            dialogs.add(DialogHelper.showWarningWithDismiss(
                                    context,
                                    context.getString(R.string.twid_invalid_pwd_set_key_pwd_length,
                                            minLength),
                                    this));
                            return;
                        }

                        confirmPw = ((EditText) dialogView
                                .findViewById(R.id.dialog_edit_confirmpw)).getText().toString()
                                .trim();
                        if ("".equals(confirmPw)) {
                            dialogs.add(DialogHelper.showWarningWithDismiss(
                                    context,
                                    context.getString(R.string.twid_invalid_pwd_set_confirmpw_empty),
                                    this));
                        } else if (!confirmPw.equals(pw)) {
                            dialogs.add(DialogHelper.showWarningWithDismiss(context, context
                                    .getString(R.string.twid_invalid_pwd_set_confirmpw_notmatch),
                                    this));
                        } else {
                            password = pw;
                            onConfirm();
                        }
                    } else {
                        password = pw;
                        onConfirm();
                    }
                }
            } else {
                // Cancel
                onCancel();
            }
        }

        /**
         * Additional data validation.
         * 
         * @param dialogView View of the confirm dialog
         * @return true if validation passed
         */
        public boolean validate(View dialogView) {
            // The base version accepts every input; ChangePasswordDialog overrides it to require
            // the old password.
            return true;
        }

        /**
         * Default password dialog dismiss listener.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs when a warning raised by onButtonClick is closed. It removes that warning from
            // tracking and calls onConfirm, so implementations must handle a null password or old
            // password here.
            dialogs.remove(dialog);
            onConfirm();
        }
    }

    /**
     * Password change dialog implementation.
     * 
     */
    protected abstract class ChangePasswordDialog extends PasswordDialog {

        /**
         * Filled by validate before onButtonClick reads the new password, and stays null while the
         * old-password field is empty.
         */
        String oldPassword;

        public ChangePasswordDialog() {
            super(true);
        }

        /**
         * An empty old password shows a warning and stops the confirm flow before the new password
         * is checked.
         */
        @Override
        public final boolean validate(View dialogView) {
            String old = ((EditText) dialogView.findViewById(R.id.dialog_edit_oldpw)).getText()
                    .toString().trim();
            if ("".equals(old)) {
                String message = context
                        .getString(R.string.twid_invalid_pwd_verify_key_pwd_empty);
                dialogs.add(DialogHelper.showWarningWithDismiss(context, message, this));
                return false;
            } else {
                oldPassword = old;
            }
            return true;
        }
    }

    /**
     * Records the task's result code and data in fields instead of calling JS. It also supplies
     * the signer confirmation, password prompt, device-lock checks and certificate choice that
     * signing needs.
     */
    public final class AuthResultHandler implements ResultHandler, SignerCallback, CertChooser {

        ErrorCode2 authResult;

        Map<String, String> authData;

        @Override
        public void onResult(String resultCode, String message, Map<String, String> data) {
            // ErrorCode2.fromCode maps the string code to the enum.
            this.authResult = ErrorCode2.fromCode(resultCode);
            this.authData = data;
        }

        @Override
        public void confirmSigner(final CertDetail certDetail, final Callback<Boolean> callback) {
            showDetailDialog(context, context.getString(R.string.twid_title_dialog_cert_chooser),
                    R.layout.twid_dialog_custom_confirm_cert_info, certDetail,
                    new DialogHelper.ClickCallback() {
                        @Override
                        public void onButtonClick(int which, View dialogView) {
                            // Only the positive button confirms; cancel and any other button
                            // complete callback with false.
                            callback.complete(which == DialogInterface.BUTTON_POSITIVE);
                        }
                    });
        }

        @Override
        public void requestPassword(CertDetail certDetail, Callback<String> callback) {
            // Passwords are prompted here unless a local-auth delegate exists and the certificate
            // needs local authentication.
            if (localAuthDelegate != null && certDetail.requiresLocalAuth()) {
                // left to the local auth delegate; the callback is not completed here
            } else {
                promptPwdVerify(context, certDetail, callback);
            }
        }

        @Override
        public void verifyDeviceLock(Callback<Boolean> callback) {
            // Without a delegate, the device lock is reported as not verified.
            if (localAuthDelegate != null) {
                // left to the local auth delegate; the callback is not completed here
            } else {
                LOG.debug("localAuthDelegate is null, callback with default false");
                callback.complete(false);
            }
        }

        @Override
        public void setDeviceLock(Callback<Boolean> callback) {
            // Without a delegate, setting a device lock is reported as not done.
            if (localAuthDelegate != null) {
                // left to the local auth delegate; the callback is not completed here
            } else {
                LOG.debug("localAuthDelegate is null, callback with default false");
                callback.complete(false);
            }
        }

        @Override
        public void chooseCert(List<CertDetail> candidates, Callback<Integer> callback) {
            promptCertSelection(context, candidates, callback);
        }
    }

    /**
     * Adds the certificate chooser dialog to a handler whose results are passed to delegateHandler
     * by ResultHandlerAdapter.
     */
    public final class CertChooserHandler extends ResultHandlerAdapter implements CertChooser {

        public CertChooserHandler(ResultHandler delegateHandler) {
            super(delegateHandler);
        }

        @Override
        public void chooseCert(List<CertDetail> candidates, Callback<Integer> callback) {
            promptCertSelection(context, candidates, callback);
        }
    }

    /**
     * notifyCertProcessDone always passes stayOnThisPage as false and destroys this client when
     * onDone returns true.
     */
    public interface CertProcessListener {

        /**
         * Handles the last step of setting certificate(s).
         * 
         * @param client {@link TwidBrowserClient}
         * @param webView {@link WebView} instance
         * @param stayOnThisPage whether to stay on the current page
         * @return true if this client instance should be terminated.
         */
        boolean onDone(TwidBrowserClient client, WebView webView, boolean stayOnThisPage);
    }

    public interface OnExitWebviewListener {

        /**
         * Handles the quit of webview.
         * 
         * @param client {@link TwidBrowserClient}
         * @param webView {@link WebView} instance
         */
        void onExitWebview(TwidBrowserClient client, WebView webView);
    }

    /**
     * OnExitWebviewListener Version 2
     *
     */
    public interface OnExitWebviewListener2 extends OnExitWebviewListener {
        /**
         * Handles the quit of webview.
         * 
         * @param client {@link TwidBrowserClient}
         * @param webView {@link WebView} instance
         * @param callbackData JS callback data
         */
        void onExitWebview(TwidBrowserClient client, WebView webView, String callbackData);
    }

    /**
     * Sends a result to the page's named callback: non-null data is serialized with
     * JsonRequestBuilder, and null data becomes the '' argument.
     */
    protected final class JsCallbackHandler implements ResultHandler {

        String callbackName;

        JsCallbackHandler(String callback) {
            this.callbackName = callback;
        }

        @Override
        public void onResult(String resultCode, String message, Map<String, String> data) {
            if (data != null) {
                callJs(callbackName, resultCode, message, "",
                        JsonRequestBuilder.of(data).toString());
            } else {
                callJs(callbackName, resultCode, message, "", "");
            }
        }
    }

    /**
     * checkPhonePermission relies on it and returns not granted when it is unset; the host answers
     * the request through the ValueCallback.
     */
    public interface OnRequestPermissionListener {

        void onRequestPermission(String permission, ValueCallback<Boolean> callback);
    }

    /**
     * Collects the old and new password through the change-password layout. Cancel completes with
     * null. If either value is missing after the dialog, for example after a warning is closed,
     * the dialog is shown again.
     */
    class ResultCallback extends ResultHandlerAdapter implements PinProvider {

        public ResultCallback(ResultHandler delegate) {
            super(delegate);
        }

        @Override
        public void provideCredentials(final Callback<Pair<String, String>> callback) {
            dialogs.add(DialogHelper.showLayoutDialog(context,
                    context.getString(R.string.twid_title_dialog_pwd_change_cert),
                    R.layout.twid_dialog_custom_pwd_change, new ChangePasswordDialog() {
                        @Override
                        void onConfirm() {
                            if (oldPassword != null && password != null) {
                                // The pair holds the old password first and the new password
                                // second.
                                callback.complete(new Pair<>(oldPassword, password));
                            } else {
                                // Reached through PasswordDialog.onDismiss when a warning is
                                // closed before valid input was stored, so the user is asked
                                // again.
                                provideCredentials(callback);
                            }
                        }

                        @Override
                        void onCancel() {
                            callback.complete(null);
                        }
                    }));
        }
    }
}
