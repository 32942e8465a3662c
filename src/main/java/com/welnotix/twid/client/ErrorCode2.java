/*
 * Result codes for the web client, each carrying a fixed number and a message read from Android
 * string resources. getCode turns the number into a decimal string, fromCode maps such a string
 * back to its constant, and getMessage reads from one static map shared by all constants. That map
 * is empty until loadMessages is called with a Context, so the order of calls matters: messages
 * looked up before loading come back as empty strings.
 */
package com.welnotix.twid.client;

import android.content.Context;

import com.welnotix.common.result.ResultCode;
import com.welnotix.twid.core.R;

import java.util.EnumMap;

public enum ErrorCode2 implements ResultCode {
    /**
     * Each number appears on only one constant, so the first-match search in fromCode never has to
     * choose between two; a new constant needs a number not yet used.
     */
    OK(0),
    ERROR(5001),
    INVALID_PARAM(5005),
    OPERATION_CANCELED(5070),
    UNAUTHORIZED_WEBCOM(2001),
    INVALID_TRUST_TOKEN(2002),
    SERVER_TIME_UNAVAILABLE(2003),
    UNAUTHORIZED_DOMAIN(2004),
    TEMPLATE_UNAVAILABLE(2005),
    PHONE_PERMISSION_NOT_GRANTED(2006),
    CERT_NOT_FOUND(5010),
    CERT_ID_NOT_MATCH(5011),
    INVALID_CERT(5040),
    STORE_CERT_ERROR(5110),
    IMPORT_CERT_ERROR(5111),
    LOAD_CERT_ERROR(5112),
    DELETE_CERT_ERROR(5113),
    PASSWORD_INVALID(5071),
    KEY_LOCKED(5073),
    KEY_ERASED(5074),
    CERT_NO_PASSWORD(5120),
    CHANGE_PASSWORD_ERROR(5121),
    INVALID_KEY_BITS(5301),
    UNMATCHED_KEY(5060),
    GEN_KEY_ERROR(5065),
    EXISTENT_KEY(5101),
    STORE_KEY_ERROR(5102),
    LOAD_KEY_ERROR(5103),
    SIGN_ERROR(5061),
    SIGNER_NOT_SELECTED(5067),
    NOT_BOUND_KEY_IRREVERSIBLE_ERROR(5075),
    BOUND_KEY_IRREVERSIBLE_ERROR(5076),
    P7_VERIFY_ERROR(6601),
    P7_VERIFY_CERT_VERIFY_ERROR(6602),
    P7_VERIFY_NO_SIGNER_CERT(6603),
    P7_VERIFY_NO_DATA(6604),
    P7_VERIFY_NO_ROOT_CERT(6605),
    P7_VERIFY_CERT_CHAIN_INVALID(6606),
    P7_VERIFY_SIGNER_NOT_SELECTED(6607);

    /**
     * Static and shared by every constant; filled only by loadMessages.
     */
    private static final EnumMap<ErrorCode2, String> messages = new EnumMap<ErrorCode2, String>(ErrorCode2.class);
    /**
     * Public and final, so callers can compare the raw int directly; getCode and fromCode both go
     * through it.
     */
    public final int code;

    private ErrorCode2(int value) {
        this.code = value;
    }

    @Override // com.welnotix.common.result.ResultCode
    public String getCode() {
        return String.valueOf(this.code);
    }

    @Override // com.welnotix.common.result.ResultCode
    public String getMessage() {
        // A constant with no loaded message, or any lookup before loadMessages, yields an empty
        // string, so callers never see null here.
        String msg = messages.get(this);
        return msg != null ? msg : "";
    }

    /**
     * Returns null rather than throwing, both for text that is not an integer and for a number no
     * constant uses.
     */
    public static ErrorCode2 fromCode(String codeString) {
        try {
            // Integer.valueOf accepts a sign and leading zeros, so "05010" and "+5010" both match
            // CERT_NOT_FOUND, while " 5010" with a space, an empty string, or null throws
            // NumberFormatException and ends in null.
            int val = Integer.valueOf(codeString).intValue();
            // Linear scan over all constants, e.g. "6603" stops at P7_VERIFY_NO_SIGNER_CERT;
            // values() builds a fresh array on each call.
            for (ErrorCode2 c : values()) {
                if (c.code == val) {
                    return c;
                }
            }
            // A well-formed number that no constant uses, such as "9999", lands here.
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Resolves each message through the given Context's resources and writes one entry per
     * constant, in declaration order; calling it again overwrites every entry, so the texts follow
     * whichever Context was passed last, for example one with a different locale.
     */
    public static void loadMessages(Context context) {
        messages.put(OK, context.getString(R.string.twid_web_client_error_ok));
        messages.put(ERROR, context.getString(R.string.twid_web_client_error_general));
        messages.put(INVALID_PARAM, context.getString(R.string.twid_web_client_error_invalid_param));
        messages.put(OPERATION_CANCELED, context.getString(R.string.twid_web_client_error_operation_canceled));
        messages.put(UNAUTHORIZED_WEBCOM, context.getString(R.string.twid_web_client_error_unauthorized_webcom));
        messages.put(INVALID_TRUST_TOKEN, context.getString(R.string.twid_web_client_error_invalid_trust_token));
        messages.put(SERVER_TIME_UNAVAILABLE, context.getString(R.string.twid_web_client_error_server_time_unavailable));
        messages.put(UNAUTHORIZED_DOMAIN, context.getString(R.string.twid_web_client_error_unauthorized_domain));
        messages.put(TEMPLATE_UNAVAILABLE, context.getString(R.string.twid_web_client_error_template_unavailable));
        messages.put(PHONE_PERMISSION_NOT_GRANTED, context.getString(R.string.twid_web_client_error_phone_permission_not_granted));
        messages.put(CERT_NOT_FOUND, context.getString(R.string.twid_web_client_error_cert_not_found));
        messages.put(CERT_ID_NOT_MATCH, context.getString(R.string.twid_web_client_error_cert_id_not_match));
        messages.put(INVALID_CERT, context.getString(R.string.twid_web_client_error_invalid_cert));
        messages.put(STORE_CERT_ERROR, context.getString(R.string.twid_web_client_error_store_cert));
        messages.put(IMPORT_CERT_ERROR, context.getString(R.string.twid_web_client_error_import_cert));
        messages.put(LOAD_CERT_ERROR, context.getString(R.string.twid_web_client_error_load_cert));
        messages.put(DELETE_CERT_ERROR, context.getString(R.string.twid_web_client_error_delete_cert));
        messages.put(PASSWORD_INVALID, context.getString(R.string.twid_web_client_error_password_invalid));
        messages.put(KEY_LOCKED, context.getString(R.string.twid_web_client_error_key_locked));
        messages.put(KEY_ERASED, context.getString(R.string.twid_web_client_error_key_erased));
        messages.put(CERT_NO_PASSWORD, context.getString(R.string.twid_web_client_error_cert_no_password));
        messages.put(CHANGE_PASSWORD_ERROR, context.getString(R.string.twid_web_client_error_change_password));
        messages.put(INVALID_KEY_BITS, context.getString(R.string.twid_web_client_error_invalid_key_bits));
        messages.put(UNMATCHED_KEY, context.getString(R.string.twid_web_client_error_unmatched_key));
        messages.put(GEN_KEY_ERROR, context.getString(R.string.twid_web_client_error_gen_key));
        messages.put(EXISTENT_KEY, context.getString(R.string.twid_web_client_error_existent_key));
        messages.put(STORE_KEY_ERROR, context.getString(R.string.twid_web_client_error_store_key));
        messages.put(LOAD_KEY_ERROR, context.getString(R.string.twid_web_client_error_load_key));
        messages.put(SIGN_ERROR, context.getString(R.string.twid_web_client_error_sign));
        messages.put(SIGNER_NOT_SELECTED, context.getString(R.string.twid_web_client_error_signer_not_selected));
        messages.put(NOT_BOUND_KEY_IRREVERSIBLE_ERROR, context.getString(R.string.twid_web_client_error_not_bounded_cert_irreversible));
        messages.put(BOUND_KEY_IRREVERSIBLE_ERROR, context.getString(R.string.twid_web_client_error_bounded_cert_irreversible));
        messages.put(P7_VERIFY_ERROR, context.getString(R.string.twid_web_client_error_p7verify));
        messages.put(P7_VERIFY_CERT_VERIFY_ERROR, context.getString(R.string.twid_web_client_error_p7verify_cert_verify_error));
        messages.put(P7_VERIFY_NO_SIGNER_CERT, context.getString(R.string.twid_web_client_error_p7verify_no_signer_cert));
        messages.put(P7_VERIFY_NO_DATA, context.getString(R.string.twid_web_client_error_p7verify_no_data));
        messages.put(P7_VERIFY_NO_ROOT_CERT, context.getString(R.string.twid_web_client_error_p7verify_no_root_cert));
        messages.put(P7_VERIFY_CERT_CHAIN_INVALID, context.getString(R.string.twid_web_client_error_p7verify_cert_chain_invalid));
        messages.put(P7_VERIFY_SIGNER_NOT_SELECTED, context.getString(R.string.twid_web_client_error_p7verify_signer_not_selected));
    }
}
