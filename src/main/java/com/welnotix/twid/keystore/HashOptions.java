package com.welnotix.twid.keystore;

/**
 * Signing options: the library's hash type (0 SHA-1, 1 SHA-256) and, for PKCS#7, extra, which
 * leaves the content out of the signed data.
 */
public final class HashOptions {
    public int hashType;
    public boolean extra;

    static final String[] DIGESTS = {"SHA-1", "SHA-256"};

    public String digestName() {
        return DIGESTS[hashType];
    }

    public static final class Builder {
        public final HashOptions params = new HashOptions();

        public Builder useDefault() {
            params.hashType = 0;
            return this;
        }

        public Builder useAlternate() {
            params.hashType = 1;
            return this;
        }

        public Builder enableExtra() {
            params.extra = true;
            return this;
        }
    }
}
