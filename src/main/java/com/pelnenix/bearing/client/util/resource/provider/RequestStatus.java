package com.pelnenix.bearing.client.util.resource.provider;

/**
 * A download that did not finish; status says how ("fail").
 */
class RequestStatus
{
    LoadableRequest request;
    String status;
}
