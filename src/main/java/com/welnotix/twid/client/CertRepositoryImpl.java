/*
 * Fills display labels into certificate objects and keeps each one in an id-keyed map so it can be
 * fetched again later. The constructor reads four strings from the Context's resources once.
 * attachDetails writes those strings into each certificate, stores it under its id and returns the
 * same objects in input order. getCertById only finds certificates that an earlier attachDetails
 * call stored.
 */
package com.welnotix.twid.client;

import android.content.Context;

import com.welnotix.twid.core.R;
import com.welnotix.twid.model.CertDetail;
import com.welnotix.twid.model.CertBase;
import com.welnotix.twid.model.CertEntryWithIssuer;
import com.welnotix.twid.model.CertificateBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class CertRepositoryImpl implements CertRepository {
    private final String issuerLabel;
    private final String myWebCertTitle;
    /**
     * Kept across calls and never cleared here, so each later list adds to it and a repeated id
     * replaces the earlier entry.
     */
    private Map<Long, CertificateBase> certMap = new HashMap<>();
    private final String raLabel;
    private final String twidCertTitle;

    @Inject
    public CertRepositoryImpl(Context context) {
        this.twidCertTitle = context.getString(R.string.twid_text_twid_detail_title_twidcert);
        this.issuerLabel = context.getString(R.string.twid_text_twid_detail_issuer_twidcert);
        this.raLabel = context.getString(R.string.twid_text_twid_detail_ra_twidcert);
        this.myWebCertTitle = context.getString(R.string.twid_text_twid_detail_title_mywebcert);
    }

    @Override // com.welnotix.twid.client.CertRepository
    public CertDetail getCertById(long certId) {
        // Returns null for any id that no earlier attachDetails call has stored.
        return this.certMap.get(Long.valueOf(certId));
    }

    @Override // com.welnotix.twid.client.CertRepository
    public List<CertDetail> attachDetails(List<CertificateBase> certList) {
        List<CertDetail> certDetailList = new ArrayList<>();
        for (CertificateBase cert : certList) {
            // Tested before CertBase, so an object matching both types gets the TWID title plus
            // the issuer and RA labels; an object of any other type keeps its details unchanged
            // but is still stored and returned.
            if (cert instanceof CertEntryWithIssuer) {
                cert.details = this.twidCertTitle;
                CertEntryWithIssuer certEntry = (CertEntryWithIssuer) cert;
                certEntry.certIssuer = this.issuerLabel;
                certEntry.certRa = this.raLabel;
            } else if (cert instanceof CertBase) {
                cert.details = this.myWebCertTitle;
            }
            this.certMap.put(Long.valueOf(cert.id), cert);
            certDetailList.add(cert);
        }
        return certDetailList;
    }
}
