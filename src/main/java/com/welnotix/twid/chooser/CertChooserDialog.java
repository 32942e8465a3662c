/*
 * Shows a dialog that lists certificate details and reports the chosen position, or a
 * cancellation, to a listener. The constructor builds everything: a Confirm button whose click is
 * rerouted after show so the dialog stays open when nothing is selected, a Cancel button, a
 * dismiss listener, and a list whose taps select and confirm at once. One button handler serves
 * both buttons and item taps and checks the adapter's selected position. A dismissed flag keeps
 * the listener from being told twice about one close.
 */
package com.welnotix.twid.chooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.welnotix.twid.core.R;
import com.welnotix.twid.model.CertDetail;
import com.welnotix.twid.ui.DialogHelper;

import java.util.List;

public final class CertChooserDialog extends android.app.AlertDialog {

	private final static class CertListAdapter extends BaseAdapter {

		/**
		 * Index of the chosen certificate; it is negative until a row is chosen, except that a
		 * one-item list starts at 0.
		 */
		int selectedPosition = ListView.INVALID_POSITION;

		private int layoutRes;
		private Context context;
		private final List<? extends CertDetail> certificates;

		public CertListAdapter(Context context, List<? extends CertDetail> certificates) {

			layoutRes = R.layout.twid_list_item_twid_detail_selectable;

			this.context = context;
			this.certificates = certificates;
			// default select the first item if there is only one
			if (certificates.size() == 1) {
				selectedPosition = 0;
			}
		}

		@Override
		public int getCount() {
			return certificates.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= certificates.size()) {
				return null;
			}
			return certificates.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id comes from the certificate's getId rather than from the position.
			return ((CertDetail) getItem(position)).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CertViewHolder holder;

			// A recycled row reuses the holder kept in its tag instead of building a new one.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
				holder = new CertViewHolder(convertView);
			} else {
				holder = (CertViewHolder) convertView.getTag();
			}

			holder.bind(certificates.get(position));

			return convertView;
		}

	}

	public interface CertChooserListener {
		/**
		 * The position indexes the list passed to the constructor.
		 */
		void onCertSelected(int position);

		void onCancel();
	}

	public CertChooserListener listener;

	private ListView listView;
	private CertListAdapter adapter;

	private boolean dismissed;

	private int titleRes = R.string.twid_title_dialog_cert_chooser;

	public CertChooserDialog(Context context, List<? extends CertDetail> certificates) {
		super(context);

		setCanceledOnTouchOutside(false);

		setTitle(titleRes);

		// two button
		final OnClickListener buttonListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dismissed) {
					// already dismissed. nothing to do
					return;
				}

				// Example: with one certificate the adapter starts at 0, so Confirm succeeds
				// without a tap; with two or more and no tap the value is -1, and Confirm shows
				// the not-selected alert while the dialog stays open.
				int position = adapter.selectedPosition;

				if (position < 0) {
					// user pressed confirm without choosing a cert
					// show error in alert dialog
					if (which == DialogInterface.BUTTON_POSITIVE) {
						DialogHelper.showAlert(getContext(), R.string.twid_alert_title_info,
								R.string.twid_msg_signer_not_selected);
					}
					// With no selection, Cancel also returns here; the framework then dismisses
					// after the button click, and the dismiss listener reports onCancel.
					return;
				}

				// Setting the flag before dismiss() stops the dismiss listener from adding a
				// second, cancel callback.
				dismissed = true;
				dismiss();

				if (listener != null) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							if (adapter != null) {
								listener.onCertSelected(position);
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							listener.onCancel();
							break;
						default:
							break;
					}
				}
			}
		};

		// the positive button's click is hooked in onShow so it does not dismiss the dialog on its own
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.twid_btn_confirm),
				(OnClickListener) null);
		setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// getButton only yields the button once the dialog is shown, which is why this
				// wiring waits for onShow; replacing the view's click listener bypasses the
				// framework's dismiss after a click.
				Button b = getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						buttonListener.onClick(CertChooserDialog.this, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.twid_btn_cancel), buttonListener);

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!dismissed) {
					dismissed = true;
					if (listener != null) {
						listener.onCancel();
					}
				}
			}
		});

		// cert list view
		listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.twid_dialog_custom_cert_chooser, null);
		setView(listView);

		// adapter
		if (adapter == null) {
			adapter = new CertListAdapter(getContext(), certificates);
		}

		// put adapter to list view
		listView.setAdapter(adapter);

		// set selection
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// A tap records the row and then runs the same path as Confirm, so it closes the
			// dialog and reports that position at once.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// save selected
				adapter.selectedPosition = position;

				buttonListener.onClick(CertChooserDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
}
