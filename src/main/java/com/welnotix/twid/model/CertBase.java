package com.welnotix.twid.model;

/**
 * A stored certificate of a web, with the web's company from the joined view.
 */
public class CertBase extends CertificateBase {
    public String appCom;
    public String appComNo;

    @Override
    public final String getSubject() {
        return subject;
    }

    /**
     * isDeleted carries the view's app_pattern_enabled column.
     */
    @Override
    public final boolean requiresLocalAuth() {
        return isDeleted();
    }
}
