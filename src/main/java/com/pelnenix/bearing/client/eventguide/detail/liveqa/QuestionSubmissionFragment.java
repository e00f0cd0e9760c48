/*
 * Sends a typed live Q&A question as a small JSON body and reports the outcome to the host
 * activity. The send button's listener trims the field and either marks it with an inline error or
 * hands the text to post. post adds the session oid from the arguments and posts the body to the
 * URL that is also taken from the arguments. A finished request ends the activity with RESULT_OK,
 * while an error leaves the form and its text in place and shows a short toast.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live Q&A question form (nx://questionSubmission, arguments "session_oid" and
 * "post_question_url"): the typed question is posted for the session, and once the host has it
 * the screen closes with RESULT_OK. An empty question is refused.
 */
public class QuestionSubmissionFragment extends Fragment
{
    private static final String TAG = QuestionSubmissionFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.view_live_qa_question_submission, container, false);
        // Final so the click listener below can read the field each time send is tapped.
        final EditText question = (EditText) view.findViewById(R.id.live_qa_question_text);
        view.findViewById(R.id.live_qa_question_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimming turns a question of only spaces, say "   ", into "", which is refused
                // here without any request.
                String text = question.getText().toString().trim();
                if (text.isEmpty())
                {
                    question.setError(getString(com.pelnenix.bearing.R.string.live_qa_question_empty));
                }
                else
                {
                    post(text);
                }
            }
        });
        return view;
    }

    private void post(String text)
    {
        JSONObject body = new JSONObject();
        try
        {
            body.put("session_oid", getArguments().getString("session_oid"));
            body.put("text", text);
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "post", "could not build the question", e);
            // If the body cannot be built, the failure is only logged: no request goes out and the
            // form stays open.
            return;
        }
        CompassHttpClient.getInstance().post(getArguments().getString("post_question_url"), body, new HttpClientResultCallback()
        {
            @Override
            public void didStartRequest() { }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
            {
                // Any response that reaches didFinishRequest counts as posted; the status code is
                // only logged.
                if (DEBUG) CCLogger.log(TAG, "post", "question posted: " + statusCode);
                // The fragment may be detached by the time the answer arrives; getActivity() is
                // then null and no result is set.
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }

            @Override
            public void didFinishWithError(HubError hubError)
            {
                CCLogger.warn(TAG, "post", "question not posted: " + hubError);
                if (getActivity() != null)
                {
                    // The question stays in the field, so another tap on send posts it again.
                    Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.failed_send, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
