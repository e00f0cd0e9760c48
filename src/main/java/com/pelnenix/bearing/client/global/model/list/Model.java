/*
 * Keeps a list model's load state and relays load events to its registered delegates. A subclass
 * calls didStartLoad, then one of didFinishLoad, didFailLoadWithError or didCancelLoad, and calls
 * didChange when its data changes. Each call sets the state at once on the calling thread, while
 * the matching delegate callback runs on the main thread, posted there when the call came from
 * elsewhere. Only the loaded flag survives parcelling.
 */
package com.pelnenix.bearing.client.global.model.list;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base list model. Keeps the load state and tells its delegates about loads on the main thread.
 * Subclasses supply the data and the load; they report progress through didStartLoad,
 * didFinishLoad, didFailLoadWithError, didCancelLoad and didChange, from any thread.
 */
public abstract class Model<T> implements IModel, Parcelable
{
    public enum ModelState
    {
        none, loading, loaded
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write, so a delegate may add or remove delegates inside a callback without breaking
     * the loop in notifyDelegates, and another thread may register while a notice is being
     * delivered.
     */
    private final List<IModelDelegate> delegates = new CopyOnWriteArrayList<IModelDelegate>();
    private volatile ModelState state = ModelState.none;

    public abstract T getData();

    @Override
    public abstract int getCount();

    @Override
    public abstract Object getItem(int position);

    @Override
    public abstract void loadWithMore(boolean more);

    public ModelState getState()
    {
        return state;
    }

    protected void setState(ModelState state)
    {
        this.state = state;
    }

    @Override
    public boolean isLoaded()
    {
        return state == ModelState.loaded;
    }

    @Override
    public boolean isLoading()
    {
        return state == ModelState.loading;
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }

    @Override
    public boolean hasMore()
    {
        return false;
    }

    @Override
    public void cancel()
    {
        // This base version only resets the state to none and notifies; it does not stop any work
        // a subclass started. Nothing is sent when no load is in progress.
        if (isLoading())
            didCancelLoad();
    }

    @Override
    public void addDelegate(IModelDelegate delegate)
    {
        // Nulls and duplicates are ignored, so a delegate registered twice is still told once per
        // event.
        if (delegate != null && !delegates.contains(delegate))
            delegates.add(delegate);
    }

    @Override
    public void removeDelegate(IModelDelegate delegate)
    {
        delegates.remove(delegate);
    }

    public void didStartLoad()
    {
        state = ModelState.loading;
        notifyDelegates(Notice.START, null);
    }

    public void didFinishLoad()
    {
        state = ModelState.loaded;
        notifyDelegates(Notice.FINISH, null);
    }

    public void didFailLoadWithError(String error)
    {
        state = ModelState.none;
        notifyDelegates(Notice.FAIL, error);
    }

    public void didCancelLoad()
    {
        state = ModelState.none;
        notifyDelegates(Notice.CANCEL, null);
    }

    public void didChange()
    {
        notifyDelegates(Notice.CHANGE, null);
    }

    private enum Notice
    {
        START, FINISH, FAIL, CANCEL, CHANGE
    }

    private void notifyDelegates(final Notice event, final String error)
    {
        // Off the main thread the notice is re-posted to the main looper and this call returns at
        // once. Delegates then see the state as it is at delivery: after a worker calls
        // didStartLoad then didFinishLoad, getState already returns loaded during the START
        // callback.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            MAIN.post(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDelegates(event, error);
                }
            });
            return;
        }
        for (IModelDelegate delegate : delegates)
        {
            switch (event)
            {
                case START:
                    delegate.modelDidStartLoad(this);
                    break;
                case FINISH:
                    delegate.modelDidFinishLoad(this);
                    break;
                case FAIL:
                    delegate.modelDidFailLoadWithError(this, error);
                    break;
                case CANCEL:
                    delegate.modelDidCancelLoad(this);
                    break;
                default:
                    delegate.modelDidChange(this);
                    break;
            }
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only loaded is kept: a loading model is written as 0 and reads back as none, so a
        // restored model must load again.
        dest.writeInt(isLoaded() ? 1 : 0);
    }

    protected void readFromParcel(Parcel in)
    {
        state = in.readInt() == 1 ? ModelState.loaded : ModelState.none;
    }
}
