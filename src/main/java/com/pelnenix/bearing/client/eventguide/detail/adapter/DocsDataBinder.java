/*
 * Binds a list of Asset documents into rows, one per asset. A row gets its caption, its asset as
 * the tag and the shared click listener only when both the asset path and the oid are non-empty. A
 * tap reads the asset back from the tag, logs an attachment-viewed analytics event and then opens
 * the asset through NavigatorUrl.openPdfAsset.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.List;

public class DocsDataBinder extends RecyclerViewDataBinder<DocsDataBinder.ViewHolder> {
    /**
     * Created on first use and reused for every row.
     */
    private View.OnClickListener clickListener;
    private List<Asset> docsList;

    public DocsDataBinder(RecyclerViewDataBindAdapter bindAdapter, List<Asset> docsList) {
        super(bindAdapter);
        this.docsList = docsList;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_docs, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        Asset item = this.docsList.get(position);
        // The divider is hidden only on the last row: with 3 docs, positions 0 and 1 show it and
        // position 2 hides it.
        holder.divider.setVisibility(this.docsList.size() - 1 == position ? View.GONE : View.VISIBLE);
        // Rows lacking an asset path or oid have their title, tag and listener cleared by this bind.
        if (!TextUtils.isEmpty(item.getAssetPath()) && !TextUtils.isEmpty(item.getOid())) {
            holder.title.setText(item.getCaption());
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(getOnClickListener());
        } else {
            holder.title.setText(null);
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Lazily creates the single listener for all rows; it acts on whichever asset the tapped view
     * carries when the tap happens.
     */
    private View.OnClickListener getOnClickListener() {
        if (this.clickListener == null) {
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null tag makes the tap a no-op.
                    Asset selectedAsset = (Asset) view.getTag();
                    if (selectedAsset != null) {
                        // Analytics are logged before navigation, so the event is recorded even if
                        // opening the asset throws.
                        AnalyticsEngine.logDetailPageAttachmentViewedMetrics(selectedAsset.getEntityTableName(), selectedAsset.getOid(), selectedAsset);
                        NavigatorUrl navigatorUrl = new NavigatorUrl();
                        navigatorUrl.openPdfAsset(selectedAsset, view.getContext());
                    }
                }
            };
        }
        return this.clickListener;
    }

    @Override
    public int getItemCount() {
        return this.docsList.size();
    }

    /**
     * Caches title, icon and divider from the row inflated in newViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View divider;
        ImageView icon;
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.view_session_detail_docs_row_title);
            this.icon = (ImageView) itemView.findViewById(R.id.view_session_detail_docs_row_icon);
            this.divider = itemView.findViewById(R.id.view_session_detail_docs_divider);
        }
    }
}
