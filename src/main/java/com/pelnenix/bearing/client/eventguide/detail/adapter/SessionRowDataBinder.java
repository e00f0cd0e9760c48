/*
 * Binds one row per SessionRow in the supplied list. Each row shows the session name, an optional
 * presenter list, a start-to-end time in the selected event's time zone, and a divider between
 * rows. Tapping a row opens that session's detail page: bindViewHolder stores the row's oid as the
 * view tag, and one click listener shared by all rows reads it back.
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
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

public class SessionRowDataBinder extends RecyclerViewDataBinder<SessionRowDataBinder.ViewHolder> {

    /**
     * Used for both the item count and binding, so position indexes straight into it.
     */
    private List<SessionRow> list;
    private View.OnClickListener clickListener;

    public SessionRowDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<SessionRow> list){
        super(dataBindAdapter);
        this.list = list;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_sessions, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {

        SessionRow session = list.get(position);
        holder.itemView.setTag(session.getOid());
        // Only the last row hides its divider: with 3 sessions, position 2 gets GONE and positions
        // 0 and 1 get VISIBLE.
        holder.divider.setVisibility((list.size() - 1 == position) ? View.GONE : View.VISIBLE);

        holder.title.setText(session.getName());

        // Visibility is set in both branches, so a recycled holder that showed presenters for an
        // earlier session hides them when the new session has none.
        if (!TextUtils.isEmpty(session.getPresenterList())) {
            holder.name.setText(session.getPresenterList());
            holder.name.setVisibility(View.VISIBLE);
        } else {
            holder.name.setVisibility(View.GONE);
        }

        holder.time.setText(DateUtility.formatDisplayableStartAndEndDate(session.getStartDatetime(), session.getEndDatetime(), Event.getSelectedEventTimeZone(), true));

        holder.itemView.setOnClickListener(getOnClickListener());

    }

    /**
     * Created once and reused for every row. It holds no row data and reads the oid from the
     * clicked view's tag, which bindViewHolder sets.
     */
    private View.OnClickListener getOnClickListener() {

        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is cast to String, so this depends on bindViewHolder having stored
                    // the oid there. The table name is fixed to activities for every row.
                    String url = NavigatorUrl.detailUrlWithTableNameAndOid("activities", (String) v.getTag());
                    IntentBuilder intentBuilder = new IntentBuilder();
                    v.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), url));
                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView title, name, time;
        View divider;

        public ViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.view_session_detail_subsession_row_title);
            name = (TextView) view.findViewById(R.id.view_session_detail_subsession_row_name);
            time = (TextView) view.findViewById(R.id.view_session_detail_subsession_row_time);
            divider = view.findViewById(R.id.view_session_detail_subsessions_divider);
        }
    }

}
