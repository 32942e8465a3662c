/*
 * Wraps one process-wide EventBus set up to stay quiet: events with no subscriber are neither
 * logged nor reposted as NoSubscriberEvent, and subscriber exceptions are not rethrown to the
 * poster.
 */
package com.welnotix.twid.ui;

import de.greenrobot.event.EventBus;

public final class EventBusUtil {
    private static final EventBus BUS = EventBus.builder()
            .logNoSubscriberMessages(false).sendNoSubscriberEvent(false).throwSubscriberException(false).build();

    public static void register(Object subscriber) {
        // Checking first makes repeated register calls harmless, since EventBus rejects a
        // subscriber that is already registered.
        if (!BUS.isRegistered(subscriber)) {
            BUS.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        BUS.unregister(subscriber);
    }

    public static void post(Object ev) {
        BUS.post(ev);
    }
}
