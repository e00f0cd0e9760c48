package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A local object that can be sent up to the hub: getSyncable gives the JSON body to send (null when
 * there is nothing to send) and onSyncSuccess receives the hub's answer.
 */
public interface IUpSyncable
{
    JSONObject getSyncable();

    void onSyncSuccess(Object body);
}
