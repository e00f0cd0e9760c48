package com.pelnenix.bearing.client.navigation.access;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * What happens once an access step the user agreed to (e.g. joining the attendee list) has ended.
 */
public interface FinishAction
{
    void finishedWithSuccess();

    void finishedWithFailure(HubError error);
}
