/*
 * Shows a single header row with the given text, or no row at all when the text is empty.
 * Replacing the text through setHeaderText refreshes the adapter.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * Data binder which manages a section header in the Detail page
 */
public class SectionHeaderDataBinder extends RecyclerViewDataBinder<SectionHeaderDataBinder.ViewHolder> {

    private String text;

    public SectionHeaderDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, String text) {
        super(dataBindAdapter);
        this.text = text;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_header_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        holder.headerText.setText(text);
    }

    /**
     * The notify is needed because the new text can switch the row count between 0 and 1.
     */
    public void setHeaderText(String text) {
        this.text = text;
        notifyBinderDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null or empty text gives zero rows, which hides the header while the binder stays in
        // place.
        return TextUtils.isEmpty(text) ? 0 : 1;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        public ViewHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.view_session_detail_section_header_text);
        }
    }
}
