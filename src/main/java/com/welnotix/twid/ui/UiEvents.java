package com.welnotix.twid.ui;

import com.welnotix.twid.ui.event.AppClosedEvent;

public final class UiEvents {
    private UiEvents() {
    }

    /**
     * Asks for the cached PINs to be dropped, as when the app closes.
     */
    public static class ClearPwdCache extends AppClosedEvent {
    }
}
