/*
 * Enumerates client result codes, each carrying a fixed integer, and keeps a static map from each
 * constant to a localized message read from Android string resources. The map stays empty until
 * loadMessages is called with a Context.
 */
package com.welnotix.twid.client;

import android.content.Context;

import com.welnotix.twid.core.R;

import java.util.EnumMap;

public enum ErrorCode {

    OK(0),
    TWID_NOT_INSTALLED(100),
    PARAM_INVALID(110),
    PLAINTEXT_ABSENT(210),
    APPNAME_UNAVAILABLE(220),
    TOKEN_UNAVAILABLE(230),
    APPNAME_INVALID(240),
    TOKEN_INVALID(310),
    TOKEN_EXPIRED(320),
    TOKEN_UNKNOWN_ERROR(390),
    CERT_NOT_APPLIED(410),
    CERT_UNAVAILABLE(420),
    SIGNING_TIME_UNAVAILABLE(430),
    GENERAL_ERROR(500),
    APP_OUT_OF_DATE(600)
    ;


    /**
     * Set once from the constant's declaration and never changed; no two constants share a value.
     */
    private final int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Shared by all callers; EnumMap keeps its keys in declaration order and holds one message per
     * constant once loaded.
     */
    private static final EnumMap<ErrorCode, String> messages = new EnumMap<>(ErrorCode.class);

    /**
     * Fills all fifteen constants from the given Context's resources. Calling it again replaces
     * each entry with the string the new Context resolves.
     */
    public static void loadMessages(Context context) {
        messages.put(OK, context.getString(R.string.twid_client_error_ok));
        messages.put(TWID_NOT_INSTALLED, context.getString(R.string.twid_client_error_twid_not_installed));
        messages.put(PARAM_INVALID, context.getString(R.string.twid_client_error_param_invalid));
        messages.put(PLAINTEXT_ABSENT, context.getString(R.string.twid_client_error_plaintext_absent));
        messages.put(APPNAME_UNAVAILABLE, context.getString(R.string.twid_client_error_appname_unavailable));
        messages.put(TOKEN_UNAVAILABLE, context.getString(R.string.twid_client_error_token_unavailable));
        messages.put(APPNAME_INVALID, context.getString(R.string.twid_client_error_appname_invalid));
        messages.put(TOKEN_INVALID, context.getString(R.string.twid_client_error_token_invalid));
        messages.put(TOKEN_EXPIRED, context.getString(R.string.twid_client_error_token_expired));
        // This constant reads the resource named for a generic unknown error, not one with a token
        // prefix.
        messages.put(TOKEN_UNKNOWN_ERROR, context.getString(R.string.twid_client_error_unknown_error));
        messages.put(CERT_NOT_APPLIED, context.getString(R.string.twid_client_error_cert_not_applied));
        messages.put(CERT_UNAVAILABLE, context.getString(R.string.twid_client_error_cert_unavailable));
        messages.put(SIGNING_TIME_UNAVAILABLE, context.getString(R.string.twid_client_error_signing_time_unavailable));
        messages.put(GENERAL_ERROR, context.getString(R.string.twid_client_error_general));
        messages.put(APP_OUT_OF_DATE, context.getString(R.string.twid_client_error_app_out_of_date));
    }
}
