/*
 * Binds a single row that shows every tag of an entity as a button inside a FlowLayout. Each
 * button carries its Tag as the view tag. The shared tagClickListener formats the tag's oid into
 * tagBaseUrl, opens the resulting page and logs the tap together with entityTableName.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.FlowLayout;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.StyledMaterialButton;

import java.util.List;

public class TagDataBinder extends RecyclerViewDataBinder<TagDataBinder.ViewHolder>{

    private List<Tag> tagListData;
    /**
     * A format string with one slot for the tag oid: with "tags/%s" and oid "42", getTagUrl gives
     * "tags/42".
     */
    private String tagBaseUrl;
    private String entityTableName;

    public TagDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Tag> list, String baseUrl, String tableName){
        super(dataBindAdapter);
        this.tagListData = list;
        this.tagBaseUrl = baseUrl;
        this.entityTableName = tableName;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View mainLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_section_tags, parent, false);
        return new TagDataBinder.ViewHolder(mainLayout);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // All tags go into one row, so position is unused and the full list is passed each time.
        populateTags(holder, tagListData);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    private void populateTags(TagDataBinder.ViewHolder holder, List<Tag> tagList) {

        // An empty list returns before touching the layout, so no buttons are added.
        if (holder.itemView == null || tagList.size() <= 0) {
            return;
        }

        // Existing buttons are cleared first because a rebound holder still holds the buttons from
        // its last bind; without this, tags would be added twice.
        if (holder.flowLayout.getChildCount() > 0) {
            holder.flowLayout.removeAllViews();
        }

        for (Tag tag : tagList) {
            // Inflated with attachToRoot false, so the layout params come from the FlowLayout
            // while the explicit addView below does the attaching.
            StyledMaterialButton button = (StyledMaterialButton) LayoutInflater.from(holder.flowLayout.getContext()).inflate(R.layout.view_session_detail_item_tag, holder.flowLayout, false);
            button.setText(tag.getName());
            button.setOnClickListener(tagClickListener);
            button.setTag(tag);

            holder.flowLayout.addView(button);
        }
    }

    /**
     * A field initialised once per binder and shared by every tag button. It ignores views whose
     * tag is not a Tag.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Object tagObj = v.getTag();
            if (tagObj instanceof Tag) {
                Tag tag = (Tag) tagObj;
                String url = getTagUrl(tag);

                // An empty formatted URL starts nothing and skips the analytics call.
                if (!TextUtils.isEmpty(url)) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    v.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), url));

                    // track tag tapped
                    AnalyticsEngine.logEventTagTappedAction(TrackedParameterContext.ACTION_CONTEXT_DETAIL, tag.getName(), entityTableName, tag.getOid());
                }
            }
        }
    };

    private String getTagUrl(Tag t) {
        return String.format(tagBaseUrl, t.getOid());
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        FlowLayout flowLayout;
        public ViewHolder(View view) {
            super(view);
            flowLayout = (FlowLayout) view.findViewById(R.id.view_session_detail_flowlayout);
        }
    }


}
