/*
 * Holds the single process-wide TwidComponent. init builds it once from a Context, then passes its
 * CryptoService and AttrCipher to static holders and loads error messages. Every method is
 * synchronized on the TwidCore class, so concurrent init calls build only one component, and
 * getComponent returns null until init has run. The static initializer runs CoreInitializer.init
 * when the class is first loaded, before any of these methods.
 */
package com.welnotix.twid.component;

import android.content.Context;

import com.welnotix.common.init.CoreInitializer;
import com.welnotix.twid.cert.CertTaskModule;
import com.welnotix.twid.client.ErrorCode;
import com.welnotix.twid.client.ErrorCode2;
import com.welnotix.twid.client.TwidClientModule;
import com.welnotix.twid.db.StorageModule;
import com.welnotix.twid.keystore.CertParser;
import com.welnotix.twid.keystore.CipherHolder;
import com.welnotix.twid.keystore.KeystoreModule;

import dagger.internal.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwidCore {

    private static final Logger log = LoggerFactory.getLogger(TwidCore.class);
    private static TwidComponent component;

    static {
        CoreInitializer.init();
    }

    protected TwidCore() {
    }

    public static synchronized TwidComponent getComponent() {
        return component;
    }

    /**
     * Only the TwidModule comes from the caller, and a null one makes checkNotNull throw a
     * NullPointerException. The other four modules are still null on a fresh Builder, so each gets
     * a default instance.
     */
    private static synchronized TwidComponent buildComponent(TwidModule module) {
        log.info("initiate twid core component");
        DaggerTwidComponent.Builder builder = DaggerTwidComponent.builder();
        builder.twidModule = Preconditions.checkNotNull(module);
        if (builder.twidModule == null) {
            throw new IllegalStateException(TwidModule.class.getCanonicalName() + " must be set");
        } else {
            if (builder.keystoreModule == null) {
                builder.keystoreModule = new KeystoreModule();
            }
            if (builder.storageModule == null) {
                builder.storageModule = new StorageModule();
            }
            if (builder.clientModule == null) {
                builder.clientModule = new TwidClientModule();
            }
            if (builder.taskModule == null) {
                builder.taskModule = new CertTaskModule();
            }
            return new DaggerTwidComponent(builder, (byte) 0);
        }
    }

    public static synchronized void init(Context context) {
        initComponent(context);
    }

    private static synchronized void initComponent(Context context) {
        // A second init keeps the first component and ignores the new context, so the error
        // messages stay as loaded from the first context.
        if (component != null) {
            log.warn("already initialized");
        } else {
            component = buildComponent(new TwidModule(context));
            // CertParser and CipherHolder receive this component's shared CryptoService and
            // AttrCipher.
            CertParser.setKeyManager(component.getCryptoService());
            CipherHolder.cipher = component.getAttrCipher();
            log.info("setup static component with current locale");
            ErrorCode.loadMessages(context);
            ErrorCode2.loadMessages(context);
        }
    }
}
