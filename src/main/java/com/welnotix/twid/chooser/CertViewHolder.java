/*
 * Looks up the three detail text views once and stores itself as the view's tag, so the same
 * holder can be fetched and rebound later. bind writes a CertDetail's details text, common name
 * and DateFormatter-formatted expiry into those views.
 */
package com.welnotix.twid.chooser;

import android.view.View;
import android.widget.TextView;

import com.welnotix.twid.core.R;
import com.welnotix.twid.model.CertDetail;
import com.welnotix.twid.ui.DateFormatter;

/**
 * Shows a certificate's title, common name and expiry in a detail view; kept as the view's tag.
 */
public final class CertViewHolder {
    private final TextView titleView;
    private final TextView cnView;
    private final TextView notAfterView;

    public CertViewHolder(View view) {
        titleView = (TextView) view.findViewById(R.id.twid_text_detail_title);
        cnView = (TextView) view.findViewById(R.id.twid_text_detail_cn);
        notAfterView = (TextView) view.findViewById(R.id.twid_text_detail_nta);
        view.setTag(this);
    }

    public void bind(CertDetail cert) {
        titleView.setText(cert.getDetails());
        cnView.setText(cert.getCommonName());
        notAfterView.setText(DateFormatter.format(cert.getNotAfter()));
    }
}
