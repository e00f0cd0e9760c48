/*
 * getView fills one row for each ContactItem in the adapter's data. Each row gets the name, a
 * subtitle joining job title and organization, and the avatar through the given ImageBinder, using
 * the handler set by setHandler.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the contact export lists: avatar, name and job/organization; a row the list has checked
 * is highlighted.
 */
public class ContactsExportDataSourceAdapter extends ADataSourceAdapter
{
    private final Context context;
    private final ImageBinder imageBinder;
    /**
     * May stay null; it is passed to the binder as it is.
     */
    private ILoadableHandler handler;

    public ContactsExportDataSourceAdapter(Context context, ImageBinder imageBinder)
    {
        this.context = context;
        this.imageBinder = imageBinder;
    }

    public void setHandler(ILoadableHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses the recycled row when the list offers one, so every field below is set on each
        // call to overwrite the previous contact's values.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_contact_export, parent, false);
        // Each item is cast to ContactItem, so any other item type fails here.
        Contact contact = ((ContactItem) getItem(position)).getContact();
        ((TextView) row.findViewById(R.id.list_item_title)).setText(contact.fullNameWithSuffix());
        // Example: job "Engineer" and organization "Acme" give "Engineer, Acme"; when only one is
        // present, the subtitle is just that one.
        String detail = TextUtils.join(", ", detailsOf(contact));
        TextView subtitle = (TextView) row.findViewById(R.id.list_item_subtitle);
        subtitle.setText(detail);
        // Hidden when both parts are empty, so the name does not sit above a blank line.
        subtitle.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
        // The binder receives the Contact itself, not the ContactItem wrapper.
        imageBinder.bind(row, contact, handler);
        return row;
    }

    private static List<String> detailsOf(Contact contact)
    {
        List<String> details = new ArrayList<String>();
        if (!TextUtils.isEmpty(contact.getJobTitle()))
            details.add(contact.getJobTitle());
        if (!TextUtils.isEmpty(contact.getOrganizationName()))
            details.add(contact.getOrganizationName());
        return details;
    }
}
