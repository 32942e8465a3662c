/*
 * Contract for building certificate detail entries from a list of certificates and for looking one
 * up again later by its numeric id.
 */
package com.welnotix.twid.client;

import java.util.List;

import com.welnotix.twid.model.CertDetail;
import com.welnotix.twid.model.CertificateBase;

public interface CertRepository {

    CertDetail getCertById(long certId);

    List<CertDetail> attachDetails(List<CertificateBase> certList);
}
