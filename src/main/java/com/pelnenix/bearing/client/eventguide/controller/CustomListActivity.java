/*
 * Hosts a single fragment chosen by the host part of the incoming URI. openFragment maps the host
 * to a fragment class and copies the URI's query parameters and any intent extras into its
 * arguments. It then places the fragment in the container, tagged with the URI string. The data
 * field holds the current URI and is restored from saved state, so onNewIntent can ignore a repeat
 * of it. The first launch adds no back-stack entry and may add a banner, while later intents add
 * back-stack entries.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.DuplicateContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.QuestionSubmissionFragment;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.QuestionsModerationFragment;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDispatchActivity;
import com.pelnenix.bearing.client.eventguide.detail.fragment.MyNoteDetailFragment;
import com.pelnenix.bearing.client.eventguide.map.list.ItemsAtLocationFragment;
import com.pelnenix.bearing.client.eventguide.messaging.controller.InboxFragment;
import com.pelnenix.bearing.client.eventguide.messaging.controller.SendMessageFragment;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Hashtable;

/**
 * A generic empty activity to show Fragments within.
 * Input is any valid compass url: nx://..
 */
public class CustomListActivity extends GuideActivity {

    /**
     * Per instance of this activity. It holds the URI of the
     * fragment currently shown and is restored from saved state.
     */
    private Uri data;

    /**
     * On recreation the fragment manager restores the shown fragment itself, so only data is
     * restored and openFragment is not called again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            data = getIntent().getData();
            openFragment(getIntent(), false);
        } else {
            data = savedInstanceState.getParcelable("saved_data");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null URI is not saved, so after a restore data stays null and the next intent is
        // always opened.
        if (data != null) {
            outState.putParcelable("saved_data", data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Ignore intents carrying the same data as the current one
        if (!isSameIntent(intent)) {
            // data is updated before openFragment, because openFragment tags the fragment with
            // data.toString().
            data = intent.getData();
            openFragment(intent, true);
        }
    }

    /**
     * Checks for sameness of incoming Compassuri with already persisted one
     * @param newIntent Incoming Intent with new Data
     * @return True if both Intents contain same Compassuris
     *         False otherwise
     */
    private boolean isSameIntent(Intent newIntent) {
        // With null data this is always false; for example, a launch without a URI followed by an
        // intent with one opens the new fragment.
        return data != null && data.equals(newIntent.getData());
    }

    private void openFragment(Intent intent, boolean enableBackStack) {

        if ((intent.getData() != null)) {
            Fragment frag = null;

            String host = intent.getData().getHost();
            boolean addBanner = false;

            // Hosts are compared against string resources. A host that matches none leaves frag
            // null, and then no fragment and no banner are added.
            if (host.equals(getString(R.string.cc_data_host_custom_list))) {
                frag = new CustomListFragment();
                // Only the custom list and the multilevel list set addBanner.
                addBanner = true;
            } else if (host.equals(getString(R.string.cc_data_host_contacts)) || host.equals(getString(R.string.cc_data_host_contacts_export))) {
                frag = new ContactListFragment();
            } else if (host.equals(getString(R.string.cc_data_host_duplicate_contact_export))) {
                frag = new DuplicateContactListExportFragment();
            }else if (host.equals(getString(R.string.cc_data_host_leads_list))) {
                frag = new LeadScanningFragment();
            } else if (host.equals(getString(R.string.cc_data_host_notes))) {
                frag = new MyNotesListFragment();
            } else if (host.equals(getString(R.string.cc_data_host_attendees))) {
                frag = new AttendeeListFragment();
            } else if (host.equals(getString(R.string.cc_data_host_items_at_location))) {
                frag = new ItemsAtLocationFragment();
            }else if (host.equals(getString(R.string.cc_data_host_send_message))) {
                frag = new SendMessageFragment();
            }else if (host.equals(getString(R.string.cc_data_host_inbox))) {
                frag = new InboxFragment();
            } else if (host.equals(getString(R.string.cc_data_host_multi_level_list))) {
                frag = new MultilevelListFragment();
                addBanner = true;
            } else if (host.equals(getString(R.string.cc_data_host_question_submission))) {
                frag = new QuestionSubmissionFragment();
            } else if (host.equals(getString(R.string.cc_data_host_questions_moderation))) {
                frag = new QuestionsModerationFragment();
            } else if (host.equals(getString(R.string.cc_data_host_gallery))) {
                frag = new GalleryDispatchActivity();
            } else if (host.equals(getString(R.string.cc_data_host_notes_detail))) {
                frag = new MyNoteDetailFragment();
            } else if (host.equals(getString(R.string.cc_data_host_full_text_search))) {
                frag = new FullTextSearchFragment();
            }

            if (frag != null) {
                String url = intent.getDataString();
                // Each query parameter becomes a string argument. For example, the
                // pending-contacts URL yields "title" and "contactsList", which
                // ContactListFragment reads.
                Hashtable<String, String> queryParams = NavigatorUrl.parseQueryParameters(url);
                Bundle bundle = new Bundle();

                for (String key: queryParams.keySet()) {
                   bundle.putString(key, queryParams.get(key));
                }

                if(intent.getExtras() != null ) {
                    // The extras are nested under one key rather than merged, so they cannot
                    // overwrite query-parameter arguments.
                    bundle.putBundle("com.pelnenix.extraData", intent.getExtras());
                }

                frag.setArguments(bundle);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The lookup on the next line runs before this transaction commits. It therefore
                // finds only a fragment added earlier under the same URI string.
                ft.replace(com.pelnenix.appzKdGybuBUF.R.id.container, frag, data.toString());
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(data.toString());

                // If backstack is enabled prevent multiple backstack entries
                if (enableBackStack && fragment == null) {
                    ft.addToBackStack(null);
                }

                ft.commit();
            }
            // The banner is added only on the first open, not from onNewIntent, and never on
            // tablets.
            if(!enableBackStack && addBanner && !ApplicationDelegate.isTablet())  {
                exchangeFragmentByTag(new BannerFragment(), BannerFragment.BANNER_TAG, com.pelnenix.appzKdGybuBUF.R.id.sm_layout_banner);
            }
        }
    }
}
