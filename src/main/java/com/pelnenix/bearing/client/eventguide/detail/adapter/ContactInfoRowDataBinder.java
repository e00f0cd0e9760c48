/*
 * Binds a list of ContactInfoRow items into rows. Each row's layout holds three sections: regular,
 * subheader and subitem. bindViewHolder picks the section from the row type and stores the row as
 * the view's tag. A single click listener, created lazily and attached to every row view at
 * creation, reads that tag. It starts a map search for type 1, an email draft for type 2 and the
 * phone dialer for type 3, each only when some installed activity can handle the intent.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.TextViewUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

public class ContactInfoRowDataBinder extends RecyclerViewDataBinder<ContactInfoRowDataBinder.ViewHolder> {
    /**
     * Created once by getOnCLickListener and shared by all row views.
     */
    private View.OnClickListener clickListener;
    /**
     * Backs both the item count and the position lookups; its order is the display order.
     */
    private List<ContactInfoRow> contactInfoList;

    public ContactInfoRowDataBinder(RecyclerViewDataBindAdapter bindAdapter, List<ContactInfoRow> contactItems) {
        super(bindAdapter);
        this.contactInfoList = contactItems;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_contact_info_row_main, parent, false);
        // The listener is attached at creation rather than at bind because it reads the row from
        // the tag at click time, so recycled views act on their current data.
        view.setOnClickListener(getOnCLickListener());
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        ContactInfoRow data = this.contactInfoList.get(position);
        // Type 0 is a header, types 1 and 3 are regular rows, and types 2 and 4 are subitems. Any
        // other type changes no visibility, so a recycled view keeps the sections its previous row
        // showed.
        switch (data.getType()) {
            case 0:
                setupHeaderOnlyView(data, holder, position);
                break;
            case 1:
            case 3:
                setupRegularItemView(data, holder, position);
                break;
            case 2:
            case 4:
                setupSubitemView(data, holder);
                break;
        }
        // Set for every type, because the shared click listener finds the row only through this
        // tag.
        holder.itemView.setTag(data);
    }

    /**
     * Type 2 rows show the icon and are tappable as a whole. Type 4 rows are not clickable;
     * instead, links are added to their text.
     */
    private void setupSubitemView(ContactInfoRow data, ViewHolder holder) {
        boolean isEmail = data.getType() == 2;
        holder.regularLayout.setVisibility(View.GONE);
        holder.subitemLayout.setVisibility(View.VISIBLE);
        holder.subheaderLayout.setVisibility(View.GONE);
        holder.subitemIcon.setVisibility(isEmail ? View.VISIBLE : View.GONE);
        holder.subitemText.setText(data.getDetail());
        // The early return skips linkifying, so type 2 text carries no link spans and the row tap
        // handles it.
        if (isEmail) {
            holder.itemView.setClickable(true);
            return;
        }
        holder.itemView.setClickable(false);
        // A movement method is needed for link spans to receive taps. Linkify then adds the spans,
        // and TextViewUtility.setNavigatorForLinks is applied with the detail tracking context.
        holder.subitemText.setMovementMethod(new SafeLinkMovementMethod());
        Linkify.addLinks(holder.subitemText, 1);
        TextViewUtility.setNavigatorForLinks(holder.subitemText, holder.subitemText.getContext(), TrackedParameterContext.ACTION_CONTEXT_DETAIL);
    }

    private void setupRegularItemView(ContactInfoRow data, ViewHolder holder, int position) {
        holder.regularLayout.setVisibility(View.VISIBLE);
        holder.subitemLayout.setVisibility(View.GONE);
        holder.subheaderLayout.setVisibility(View.GONE);
        // The first row has no divider: it is GONE at position 0 and VISIBLE at position 3.
        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.itemView.setClickable(true);
        holder.name.setText(data.getTitle());
        // Type 1 rows show no icon; type 3 rows show the phone drawable from
        // com.pelnenix.bearing.R.
        if (data.getType() == 1) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(com.pelnenix.bearing.R.drawable.phone);
        }
        holder.detail.setText(data.getDetail());
    }

    private void setupHeaderOnlyView(ContactInfoRow data, ViewHolder holder, int position) {
        holder.regularLayout.setVisibility(View.GONE);
        holder.subitemLayout.setVisibility(View.GONE);
        holder.subheaderLayout.setVisibility(View.VISIBLE);
        holder.itemView.setClickable(false);
        String headerTitle = data.getTitle();
        holder.subheader.setText(headerTitle);
        // An empty or null title hides the subheader text entirely.
        if (TextUtils.isEmpty(headerTitle)) {
            holder.subheader.setVisibility(View.GONE);
        } else {
            holder.subheader.setVisibility(View.VISIBLE);
            holder.subheader.setText(headerTitle);
        }
        // The divider shows only for a titled header that is not first: position 0 with "Hours"
        // hides it, position 4 with "Hours" shows it, and position 4 with "" hides it.
        holder.subheaderDivider.setVisibility((position == 0 || TextUtils.isEmpty(headerTitle)) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return this.contactInfoList.size();
    }

    private View.OnClickListener getOnCLickListener() {
        if (this.clickListener == null) {
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tags that are not a ContactInfoRow, including null, are ignored.
                    if (view.getTag() instanceof ContactInfoRow) {
                        ContactInfoRow data = (ContactInfoRow) view.getTag();
                        switch (data.getType()) {
                            case 1:
                                ContactInfoRowDataBinder.this.openMap(view.getContext(), data.getDetail());
                                return;
                            case 2:
                                ContactInfoRowDataBinder.this.openEmail(view.getContext(), data.getDetail());
                                return;
                            case 3:
                                ContactInfoRowDataBinder.this.openDialer(view.getContext(), data.getDetail());
                                return;
                            // Types 0 and 4, and any unknown type, do nothing on tap.
                            default:
                                return;
                        }
                    }
                }
            };
        }
        return this.clickListener;
    }

    private void openMap(Context context, String address) {
        // Builds geo:0,0?q=<address>. appendQueryParameter encodes the address, so spaces or
        // ampersands in it cannot break the query.
        Uri uri = Uri.parse("geo:0,0?").buildUpon().appendQueryParameter("q", address).build();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        // resolveActivity returns null when no installed app accepts the intent; skipping
        // startActivity in that case avoids ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    private void openDialer(Context context, String phoneNumber) {
        Intent intent = new Intent("android.intent.action.DIAL");
        // The number is concatenated without encoding, so it goes into the tel: URI exactly as
        // stored.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    private void openEmail(Context context, String email) {
        // SENDTO with a bare mailto: URI leaves the address out of the URI; the recipient is
        // passed instead in EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.EMAIL", new String[]{email});
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Caches every subview of all three sections, so binding only toggles visibility and sets
     * content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View divider;
        ImageView icon;
        TextView name;
        TextView detail;
        View regularLayout;
        View subheaderDivider;
        View subheaderLayout;
        TextView subheader;
        View subitemLayout;
        ImageView subitemIcon;
        TextView subitemText;

        public ViewHolder(View itemView) {
            super(itemView);
            this.regularLayout = itemView.findViewById(R.id.view_detail_contact_info_row_regular_layout);
            this.icon = (ImageView) itemView.findViewById(R.id.view_detail_contact_info_icon);
            this.name = (TextView) itemView.findViewById(R.id.view_detail_contact_info_name);
            this.detail = (TextView) itemView.findViewById(R.id.view_detail_contact_info_detail);
            this.divider = itemView.findViewById(R.id.view_detail_contact_info_divider);
            this.subheaderLayout = itemView.findViewById(R.id.view_detail_contact_info_row_subheader_layout);
            this.subheader = (TextView) itemView.findViewById(R.id.view_detail_contact_info_subheader);
            this.subheaderDivider = itemView.findViewById(R.id.view_detail_contact_info_subheader_divider);
            this.subitemLayout = itemView.findViewById(R.id.view_detail_contact_info_row_subitem_layout);
            this.subitemIcon = (ImageView) itemView.findViewById(R.id.view_detail_contact_info_subitem_icon);
            this.subitemText = (TextView) itemView.findViewById(R.id.view_detail_contact_info_subitem_detail);
        }
    }
}
