/*
 * Lists the objects the rest of the library obtains from the core graph: the store, database and
 * crypto services, plus the browser client and crypto entry points.
 */
package com.welnotix.twid.component;

import com.welnotix.twid.client.TwidBrowserClient;
import com.welnotix.twid.client.TwidCrypto;
import com.welnotix.twid.db.CertDatabase;
import com.welnotix.twid.keystore.AttrCipher;
import com.welnotix.twid.keystore.CryptoService;

public interface TwidComponent {

    ClientStore getClientStore();

    CertDatabase getCertDatabase();

    CryptoService getCryptoService();

    AttrCipher getAttrCipher();

    TwidBrowserClient getBrowserClient();

    TwidCrypto getCrypto();
}
