/*
 * Binds one row per survey or poll in the supplied list, with its name, an icon chosen by survey
 * type, an optional caption and a divider between rows. The Survey object itself is stored as the
 * row's tag. One shared click listener combines that tag with the dataModel given at construction
 * into a SurveyHelper, which launches the survey.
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
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.pollingsdk.client.SurveyHelper;

import java.util.List;

public class SurveyPollDataBinder extends RecyclerViewDataBinder<SurveyPollDataBinder.ViewHolder> {

    /**
     * Passed unchanged to every SurveyHelper created on click.
     */
    private SyncObject dataModel;
    private List<Survey> surveyList;
    private View.OnClickListener clickListener;

    public SurveyPollDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Survey> surveyList, SyncObject dataModel){
        super(dataBindAdapter);
        this.dataModel = dataModel;
        this.surveyList = surveyList;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_surveypoll, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {

        Survey survey = surveyList.get(position);
        holder.itemView.setTag(survey);
        // The divider is hidden only on the last row: with 2 surveys, position 1 hides it and
        // position 0 shows it.
        holder.divider.setVisibility((surveyList.size() - 1 == position) ? View.GONE : View.VISIBLE);
        holder.text.setText(survey.getName());

        // Only a type string equal to the POLLING constant's toString gets the polls icon. Any
        // other type falls through to the surveys icon.
        if (survey.getSurveyType().equals(Survey.SurveyType.POLLING.toString())) {
            holder.icon.setImageResource(com.pelnenix.bearing.R.drawable.icon_polls);
        }else {
            holder.icon.setImageResource(com.pelnenix.bearing.R.drawable.icon_surveys);
        }

        // Both branches set visibility, so a recycled holder never shows a caption from an earlier
        // survey.
        if (TextUtils.isEmpty(survey.getSurveyCaption())) {
            holder.caption.setVisibility(View.GONE);
        } else {
            holder.caption.setText(survey.getSurveyCaption());
            holder.caption.setVisibility(View.VISIBLE);
        }

        // Set up onClick Listener
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    /**
     * Created on first bind and reused. It carries no row state, because each click reads the
     * survey from the tapped row's tag.
     */
    private View.OnClickListener getOnClickListener() {

        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast relies on bindViewHolder having stored a Survey as the tag.
                    Survey survey = (Survey) v.getTag();
                    SurveyHelper surveyHelper = new SurveyHelper(survey, dataModel, v.getContext());
                    surveyHelper.launchSurvey();
                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        return surveyList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView text, caption;
        ImageView icon;
        View divider;

        public ViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.view_session_detail_survey_name);
            caption = (TextView) view.findViewById(R.id.view_session_detail_survey_caption);
            icon = (ImageView) view.findViewById(R.id.survey_icon);
            divider = view.findViewById(R.id.view_session_detail_surveypoll_divider);

        }
    }
}
