package com.pelnenix.bearing.client.global.model.list;

/**
 * Told by an IModel when a load starts, ends, fails or is cancelled, and when its data changes.
 * Calls arrive on the main thread.
 */
public interface IModelDelegate
{
    IModel getModel();

    void modelDidStartLoad(IModel model);

    void modelDidFinishLoad(IModel model);

    void modelDidFailLoadWithError(IModel model, String error);

    void modelDidCancelLoad(IModel model);

    void modelDidChange(IModel model);
}
