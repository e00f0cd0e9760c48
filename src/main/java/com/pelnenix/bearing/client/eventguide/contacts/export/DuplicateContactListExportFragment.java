/*
 * Lists the contacts that an earlier export skipped as duplicates and lets the user add them
 * anyway. setupDataSource reads the account and the duplicate oids from the fragment arguments,
 * loads those contacts into a ContactsModel behind an export list adapter, and wires up the two
 * buttons. Confirm starts exportDuplicates on a background thread. It calls
 * ContactsAPIHandler.exportContact for each oid with no duplicate check, then shows a toast and
 * clears the back stack. The account and duplicateOids fields are filled in setupDataSource and
 * read later by that background task.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsExportDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;

import java.util.ArrayList;

/**
 * The contacts an export left out because the account already has them (arguments
 * "selectedAccount", "duplicateOids"): "Export Anyway" adds them all the same and goes back to the
 * contact list, cancel goes back to the export list.
 */
public class DuplicateContactListExportFragment extends ListViewFragment
{
    private Account account;
    private ArrayList<String> duplicateOids;

    @Override
    protected int specifyContentViewId()
    {
        return R.layout.view_contacts_export_layout;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        // Missing arguments fall back to an empty bundle, so account and duplicateOids become null
        // instead of throwing.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        account = arguments.getParcelable("selectedAccount");
        duplicateOids = arguments.getStringArrayList("duplicateOids");

        ContactsModel model = new ContactsModel();
        model.setLoadConfirmedContacts(true);
        // A null oid list is replaced by an empty one, so the model loads nothing and the confirm
        // button stays disabled.
        model.setOids(duplicateOids != null ? duplicateOids : new ArrayList<String>());
        ContactsExportDataSourceAdapter adapter = new ContactsExportDataSourceAdapter(getActivity(),
                new ContactImageBinder(R.id.list_item_async_image));
        BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.ic_list_contact);
        adapter.setHandler(bitmapHandlerFactory.getListBitmapHandler());
        adapter.setModel(model);
        setListAdapter(adapter);
        model.loadWithMore(false);

        // With no account there is nowhere to export to, so the empty view explains that instead
        // of showing a title.
        if (account != null)
            setTitle(getString(R.string.contact_export_duplicates_message, account.name));
        else
            setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.contact_export_select_account_not_selected));

        View confirm = getView().findViewById(R.id.cc_my_contacts_export_confirm_button);
        ((TextView) confirm).setText(R.string.contact_export_duplicates_confirm_button);
        // Confirm is enabled only when there is an account to write to and the model holds at
        // least one contact.
        confirm.setEnabled(account != null && model.getCount() > 0);
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is disabled at once, so a second tap cannot start another export of
                // the same contacts while the first is running.
                v.setEnabled(false);
                exportDuplicates();
            }
        });
        getView().findViewById(R.id.cc_my_contacts_export_cancel_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getFragmentManager().popBackStack();
            }
        });
    }

    private void exportDuplicates()
    {
        // The resolver is taken on the main thread, while getActivity() still returns the
        // activity, and captured for the background task.
        final ContentResolver resolver = getActivity().getContentResolver();
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                ContactsAPIHandler handler = new ContactsAPIHandler();
                // exportContact is called directly, skipping the isInAccount check, so these
                // contacts are added as second copies. Each failure is logged inside exportContact
                // and ignored here.
                for (String oid : duplicateOids)
                {
                    Contact contact = SyncObject.findFirstByOid(Contact.class, oid);
                    if (contact != null)
                        handler.exportContact(resolver, account, contact);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // The fragment may have been removed while the export ran; it then has no activity
                // for the toast or the fragment manager, so nothing more is done.
                if (!isAdded())
                    return;
                Toast.makeText(getActivity(), R.string.contact_export_done_toast, Toast.LENGTH_SHORT).show();
                FragmentManager fragmentManager = getFragmentManager();
                // Popping entry 0 with POP_BACK_STACK_INCLUSIVE removes that entry and every entry
                // above it, which empties the back stack.
                if (fragmentManager.getBackStackEntryCount() > 0)
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
