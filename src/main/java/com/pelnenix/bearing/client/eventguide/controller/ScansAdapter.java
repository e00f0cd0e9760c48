package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.model.Scan;

/**
 * The adapter that displays scans in their pending or uploaded state
 * into a list item.
 * 
 */
class ScansAdapter extends ArrayAdapter<Scan> {

	public ScansAdapter(final Context context) {
		// getView below inflates this same layout itself.
		super(context, R.layout.list_item_lead_scan);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Rows are recycled, so every branch below sets each view's visibility and content.
		// Otherwise a row would keep a previous scan's state.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_lead_scan, parent, false);
		}

		ImageView scanStatusImage = (ImageView) convertView.findViewById(R.id.list_item_lead_status_image);

		TextView rawScanText = (TextView) convertView.findViewById(R.id.raw_code);
		TextView scanStatusHelpText = (TextView) convertView.findViewById(R.id.scan_status_help_text);
		TextView leadFirstLastName = (TextView) convertView.findViewById(R.id.lead_first_last_name);
		TextView leadOrganizationName = (TextView) convertView.findViewById(R.id.lead_organization_name);

		final Scan scan = getItem(position);

		// If there's no first, last, and org name (i.e., the data isn't there yet because it's still pending), show the raw scanned code
		if (scan.getFirstName() == null && scan.getLastName() == null && scan.getOrganizationName() == null) {
			rawScanText.setText(scan.getRawCode());
			rawScanText.setVisibility(View.VISIBLE);
			leadFirstLastName.setVisibility(View.GONE);
			leadOrganizationName.setVisibility(View.GONE);
		}

		// If there is some data available, then go through each one.  If it's there, then show it.  If it's not, then don't.
		else {
			String firstAndLast = "";

			if (scan.getFirstName() != null) {
				firstAndLast = scan.getFirstName();
			}
			if (scan.getLastName() != null) {
				// The space is added only when both parts exist: "First" and "Last" give "First
				// Last", while only "Last" gives "Last".
				if (!firstAndLast.equals("")) {
					firstAndLast += " ";
				}
				firstAndLast += scan.getLastName();
			}

			// If the first and last name are present, then show them, otherwise don't show them.
			if (!firstAndLast.equals("")) {
				leadFirstLastName.setText(firstAndLast);
				leadFirstLastName.setVisibility(View.VISIBLE);
			}
			// Otherwise, hide them.
			else {
				leadFirstLastName.setVisibility(View.GONE);
			}

			// If the organization name is present, then show it, otherwise don't show it.
			if (scan.getOrganizationName() != null) {
				leadOrganizationName.setText(scan.getOrganizationName());
				leadOrganizationName.setVisibility(View.VISIBLE);
			} else {
				leadOrganizationName.setVisibility(View.GONE);
			}

			// Hide any raw code that would be shown.
			rawScanText.setVisibility(View.GONE);
		}

		// If the scan has been uploaded, then present the image that shows that it was successful.  Otherwise, show the image that says it's pending
		if (scan.isUploaded()) {
			scanStatusImage.setImageResource(com.pelnenix.bearing.R.drawable.lead_uploaded);
			scanStatusHelpText.setText(com.pelnenix.bearing.R.string.scan_uploaded_help_text);
		} else {
			scanStatusImage.setImageResource(com.pelnenix.bearing.R.drawable.lead_pending);
			scanStatusHelpText.setText(com.pelnenix.bearing.R.string.scan_upload_pending_help_text);
		}

		return convertView;
	}
}
