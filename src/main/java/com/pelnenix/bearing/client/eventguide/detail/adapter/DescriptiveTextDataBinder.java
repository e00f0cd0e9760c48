/*
 * Supplies a single row that shows one ExpandableText in an ExpandableTextView. The same data
 * object is bound every time, so rebinding a recycled row restores the same content.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.view.ExpandableTextView;

public class DescriptiveTextDataBinder extends RecyclerViewDataBinder<DescriptiveTextDataBinder.ViewHolder> {
    /**
     * Shared by every bind; the binder never replaces it after construction.
     */
    private ExpandableText descriptionData;

    public DescriptiveTextDataBinder(RecyclerViewDataBindAdapter bindAdapter, ExpandableText descriptionData) {
        super(bindAdapter);
        this.descriptionData = descriptionData;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_detail_description_expandable, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        holder.text.setExpandableData(this.descriptionData);
    }

    @Override
    public int getItemCount() {
        // The count does not depend on descriptionData; there is always exactly one row.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ExpandableTextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            this.text = (ExpandableTextView) itemView.findViewById(R.id.session_detail_description_expandable);
            // Set once per holder, so links in the inner text view respond to taps through
            // SafeLinkMovementMethod across every rebind.
            this.text.getTextView().setMovementMethod(new SafeLinkMovementMethod());
        }
    }
}
