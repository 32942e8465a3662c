/*
 * Rethrows any exception as unchecked: runtime exceptions pass through unchanged, while checked
 * ones are wrapped in TwidRuntimeException, so rethrowUnchecked never returns normally.
 */
package com.welnotix.twid.ui;

import com.welnotix.twid.TwidRuntimeException;

public final class ExceptionHelper {
    public static void rethrowUnchecked(Exception e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else {
            throw new TwidRuntimeException(e);
        }
    }
}
