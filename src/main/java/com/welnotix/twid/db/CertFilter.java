/*
 * Parses a comma-separated certificate filter such as "S_CN=Alice, I_O=Acme" into subject and
 * issuer name parts, a serial number and a common label. It sets valid to false when the filter
 * names nothing usable or repeats a single-valued key.
 */
package com.welnotix.twid.db;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class CertFilter {

    /**
     * Splits on commas not preceded by a backslash and drops the spaces around them. The backslash
     * is not removed from the value.
     */
    private static final Pattern FILTER_SPLIT_PATTERN = Pattern.compile("\\s*(?<!\\\\),\\s*");

    /**
     * Each entry is split only at its first unescaped '=', so any later '=' signs stay in the
     * value.
     */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("\\s*(?<!\\\\)=\\s*");

    public String filter;

    public boolean valid;

    public Set<String> subjectFilters, issuerFilters;

    public String serialNumber;

    public String commonLabel;

    /**
     * Each length is the total of the parts joined with one-character separators. An empty set
     * leaves -1.
     */
    public int subjectLength, issuerLength;

    /**
     * @param filter filter string
     * @throws ParseException failed to parse filter.
     */
    public CertFilter(String filter) throws ParseException {
        this.filter = filter;
        this.subjectFilters = new HashSet<>();
        this.issuerFilters = new HashSet<>();
        this.subjectLength = 0;
        this.issuerLength = 0;
        this.valid = true;
        // The untrimmed string stays in filter and only this trimmed copy is parsed. A null filter
        // throws NullPointerException here.
        filter = filter.trim();

        if (!filter.startsWith("S_") && !filter.startsWith("I_")) {
            throw new ParseException("invalid filter", 0);
        }
        // Entries without '=' and entries with unknown keys are skipped by the switch.
        for (String entry : FILTER_SPLIT_PATTERN.split(filter)) {
            String[] kv = KEY_VALUE_PATTERN.split(entry, 2);
            if (kv.length >= 2) {
                String newEntry;
                switch (kv[0]) {
                    case "S_CL":
                        // A second S_CL or S_SN marks the filter invalid and stops parsing at
                        // once, before the length adjustment below.
                        if (this.commonLabel != null) {
                            this.valid = false;
                            return;
                        }
                        this.commonLabel = kv[1];
                        break;
                    case "S_SN":
                        if (this.serialNumber != null) {
                            this.valid = false;
                            return;
                        }
                        this.serialNumber = kv[1];
                        break;
                    case "S_CN":
                    case "S_O":
                    case "S_OU":
                    case "S_C":
                        // substring(2) drops the S_ or I_ prefix, so S_CN=Alice is stored as
                        // CN=Alice. A repeated part is counted only once.
                        newEntry = kv[0].substring(2) + "=" + kv[1];
                        if (this.subjectFilters.add(newEntry)) {
                            this.subjectLength += newEntry.length();
                        }
                        break;
                    case "I_CN":
                    case "I_O":
                    case "I_OU":
                    case "I_C":
                        newEntry = kv[0].substring(2) + "=" + kv[1];
                        if (this.issuerFilters.add(newEntry)) {
                            this.issuerLength += newEntry.length();
                        }
                        break;
                }
            }
        }
        if (this.subjectFilters.size() == 0 && this.issuerFilters.size() == 0 && this.serialNumber == null && this.commonLabel == null) {
            this.valid = false;
        } else {
            // Adds one separator for each gap between parts. For example, subject parts CN=Alice
            // (8) and O=Acme (6) give 14 + 1 = 15.
            this.subjectLength += this.subjectFilters.size() - 1;
            this.issuerLength += this.issuerFilters.size() - 1;
        }
    }

}
