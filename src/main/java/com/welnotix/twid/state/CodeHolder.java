package com.welnotix.twid.state;

/**
 * A constant stored by its numeric code.
 */
public interface CodeHolder {
    int getCode();
}
