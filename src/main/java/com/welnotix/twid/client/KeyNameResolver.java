/*
 * Contract that maps a unique id and a signer id to a key name string.
 */
package com.welnotix.twid.client;

public interface KeyNameResolver {
    String resolveKey(String uniqueId, String signerId);
}
