package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingController;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Click handler for a detail page's send-message button.
 */
class DetailFragment$16 implements View.OnClickListener {
    final DetailFragment fragment;

    DetailFragment$16(DetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View button) {
        // When actionRedirected returns true, the click goes no further.
        if (!this.fragment.actionRedirected(SyncableAction.SEND_MESSAGE, button)) {
            if (NavigationAccessController.isUserOnAttendeeList()) {
                AsyncTask<Void, Void, MessagingChannel> showMessagesTask = new AsyncTask<Void, Void, MessagingChannel>() {
                    @Override
                    public MessagingChannel doInBackground(Void... params) {
                        // Looks up the channel off the main thread. A null result opens no
                        // messaging screen.
                        MessagingChannel messageFromSelectedObject = MessagingChannel.getMessageFromSelectedObject(fragment.getSelectedObject());
                        return messageFromSelectedObject;
                    }

                    @Override
                    public void onPostExecute(MessagingChannel messageObject) {
                        if (messageObject != null) {
                            MessagingController.getInstance().showMultiMessaging(fragment.getActivity(), messageObject);
                        }
                    }
                };
                // Executed through New Relic instrumentation
                AsyncTaskInstrumentation.execute(showMessagesTask, new Void[0]);
            } else {
                // Duration 0 is Toast.LENGTH_SHORT. This toast is shown only to users who are not
                // on the attendee list.
                Toast.makeText(this.fragment.getActivity(), R.string.messaging_not_on_attendee_list, 0).show();
            }
        }
    }
}
