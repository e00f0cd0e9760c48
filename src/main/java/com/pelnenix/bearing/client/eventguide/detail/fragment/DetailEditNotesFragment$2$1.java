package com.pelnenix.bearing.client.eventguide.detail.fragment;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

class DetailEditNotesFragment$2$1 implements HttpClientResultCallback
{

    final DetailEditNotesFragment$2 outer;

    public void didStartRequest()
    {
    }

    public void didFinishRequest(int i, HttpHeaders httpheaders, Object obj)
    {
    }

    /**
     * Only errors reach the enclosing fragment's handler; start and finish callbacks do nothing,
     * so a successful request changes nothing here.
     */
    public void didFinishWithError(HubError huberror)
    {
        outer.this$0.handleHubError(huberror);
    }

    DetailEditNotesFragment$2$1(DetailEditNotesFragment$2 _pcls2)
    {
        outer = _pcls2;
    }
}
