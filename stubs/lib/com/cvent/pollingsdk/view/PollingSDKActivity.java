package com.cvent.pollingsdk.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands in for the polling SDK's survey screen. There is no survey engine here, so it closes at
 * once with RESULT_CANCELED (PollingSDK never reports SUCCESS, so callers do not start it).
 */
public class PollingSDKActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
