/*
 * Hides the soft keyboard for whichever view inside the given root currently holds focus, logging
 * the root and the focused view at trace level.
 */
package com.welnotix.twid.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyboardUtil {
    private static final Logger LOG = LoggerFactory.getLogger(KeyboardUtil.class);

    public static void hideKeyboard(Context context, View root) {
        LOG.trace("clearSoftInput, root view: {}", root);
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // findFocus searches the root and its descendants; with no focused view there is no window
        // token to pass, so nothing is hidden.
        View v = root.findFocus();

        LOG.trace("clearSoftInput, current focus: {}", v);

        // Guards against a null service as well; flag 0 hides the keyboard even if it was shown
        // explicitly.
        if (inputManager != null && v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
