/*
 * Gives records an identity based only on the numeric id: equals, hashCode and compareTo all look
 * at id alone, so sorting orders records by ascending id. Renewal window, validity, policy and
 * usage are held as already-parsed values.
 */
package com.welnotix.twid.model;

import com.welnotix.twid.state.CertKind;
import com.welnotix.twid.state.IntRange;
import com.welnotix.twid.state.Policy;

public abstract class RecordBase implements Comparable {
    public long id;
    public String name;
    public String address;
    public String email;
    public String phone;
    public String description;
    public String contact;

    public IntRange renewalWindow;
    public IntRange validity;

    public Policy policy;
    public CertKind usage;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordBase that = (RecordBase) o;

        //noinspection SimplifiableIfStatement
        if (id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int compareTo(Object another) {
        RecordBase o = (RecordBase) another;
        // Compares instead of subtracting, so distant ids such as Long.MIN_VALUE and 1 cannot
        // overflow into the wrong sign; a non-RecordBase argument throws ClassCastException.
        return id < o.id ? -1 : (id == o.id ? 0 : 1);
    }
}
