/*
 * Binds a single row of social network buttons for a person, with one button each for LinkedIn,
 * Facebook and Twitter. A button shows only when the person has a non-empty URL for it, and that
 * URL is stored as the button's tag. One shared click listener reads the tag and opens an intent
 * built from the URL when one can be built. It then logs the visit as an external web page view.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class SocialNetworkDataBinder extends RecyclerViewDataBinder<SocialNetworkDataBinder.ViewHolder> {

    Person person;
    /**
     * Built lazily by getOnClickListener and then shared by all three buttons.
     */
    private View.OnClickListener clickListener;

    public SocialNetworkDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, Person person){
        super(dataBindAdapter);
        this.person = person;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.person_detail_socialnetwork_buttons, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {

        // LinkedIn
        if(TextUtils.isEmpty(person.getLinkedinUrl())){
            holder.linkedInButton.setVisibility(View.GONE);
        } else {
            holder.linkedInButton.setVisibility(View.VISIBLE);
            holder.linkedInButton.setTag(person.getLinkedinUrl());
            holder.linkedInButton.setOnClickListener(getOnClickListener());
        }

        // facebook
        if(TextUtils.isEmpty(person.getFacebookUrl())){
            holder.facebookButton.setVisibility(View.GONE);
        } else {
            holder.facebookButton.setVisibility(View.VISIBLE);
            holder.facebookButton.setTag(person.getFacebookUrl());
            holder.facebookButton.setOnClickListener(getOnClickListener());
        }

        // twitter
        if(TextUtils.isEmpty(person.getTwitterUrl())){
            holder.twitterButton.setVisibility(View.GONE);
        } else {
            holder.twitterButton.setVisibility(View.VISIBLE);
            holder.twitterButton.setTag(person.getTwitterUrl());
            holder.twitterButton.setOnClickListener(getOnClickListener());
        }

    }

    @Override
    public int getItemCount() {
        // The buttons form one row, so position is not used.
        return 1;
    }

    private View.OnClickListener getOnClickListener() {

        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Views without a String tag are ignored, so the listener does nothing for a
                    // view that was never given a URL.
                    if (v.getTag() instanceof String) {
                        String url = (String) v.getTag();
                        IntentBuilder intentBuilder = new IntentBuilder();
                        Intent intent = intentBuilder.buildIntentFromUrl(v.getContext(), url);

                        // If no intent can be built, the click starts nothing, but the analytics
                        // call below still runs with the URL.
                        if (intent != null) {
                            v.getContext().startActivity(intent);
                        }

                        //Analytics Tracking
                        AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, url);

                    }
                }
            };
        }
        return clickListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        View linkedInButton, facebookButton, twitterButton;

        public ViewHolder(View view) {
            super(view);
            linkedInButton = view.findViewById(R.id.detail_linkedin_button);
            facebookButton = view.findViewById(R.id.detail_facebook_button);
            twitterButton = view.findViewById(R.id.detail_twitter_button);
        }
    }

}
