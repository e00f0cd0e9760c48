/*
 * Keeps the list and its empty view in step. Adapter changes heard by the observer, and each
 * setter, end in updateEmptyView, which recomputes visibility from the loading flag and the item
 * count. The observer is moved to each new adapter, so only the current adapter drives visibility.
 * With no empty view set, the list stays visible.
 */
package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;

/**
 * A RecyclerView that shows its empty view instead of itself when its adapter has no rows and it
 * is not loading. The empty view's text depends on the mode (index into
 * R.array.empty_state_recycler_messages: 0 default, 1 filtered, 2 my schedule, 3 my schedule without
 * session scheduling).
 */
public class EmptyStateRecyclerView extends RecyclerView
{
    private View emptyView;
    private int emptyViewMode;
    private boolean loading;

    /**
     * Only count-changing callbacks are overridden; range changes and moves keep the item count,
     * so they need no update.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            updateEmptyView();
        }
    };

    public EmptyStateRecyclerView(Context context)
    {
        super(context);
    }

    public EmptyStateRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        Adapter old = getAdapter();
        if (old != null)
        {
            // Unregistered first; otherwise the old adapter's later changes would still toggle
            // this view's visibility.
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null)
        {
            adapter.registerAdapterDataObserver(observer);
        }
        // Recomputes right away, for a null adapter too, so visibility matches the new adapter
        // without waiting for a change.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView)
    {
        this.emptyView = emptyView;
        // Reapplies the current mode so the new empty view gets its message text.
        setEmptyViewMode(emptyViewMode);
    }

    public void setEmptyViewMode(int mode)
    {
        emptyViewMode = mode;
        if (emptyView instanceof TextView)
        {
            String[] messages = getResources().getStringArray(R.array.empty_state_recycler_messages);
            ((TextView) emptyView).setText(messages[mode < messages.length ? mode : 0]);
        }
        updateEmptyView();
    }

    public void setLoading(boolean loading)
    {
        this.loading = loading;
        updateEmptyView();
    }

    private void updateEmptyView()
    {
        // While loading, empty is false, so the list shows and the empty view hides even with no
        // rows.
        boolean empty = !loading && (getAdapter() == null || getAdapter().getItemCount() == 0);
        if (emptyView != null)
        {
            emptyView.setVisibility(empty ? VISIBLE : GONE);
        }
        // The list hides only when there is an empty view to show instead.
        setVisibility(empty && emptyView != null ? GONE : VISIBLE);
    }
}
