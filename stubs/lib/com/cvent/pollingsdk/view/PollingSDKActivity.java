package com.cvent.pollingsdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cvent.pollingsdk.PollingSDK;

/**
 * Stands in for the polling SDK's survey screen: a plain screen naming the survey PollingSDK last
 * launched, and a Done button that closes it with RESULT_OK.
 */
public class PollingSDKActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText("Survey " + PollingSDK.getLaunchedSurveyId());
        screen.addView(name);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_OK);
                finish();
            }
        });
        screen.addView(done);
        setContentView(screen);
    }
}
