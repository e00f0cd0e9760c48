/*
 * Token text field whose tokens are person JSONObjects, each drawn from the contact_token layout
 * with its "ordered_display_name". Completion from typed text is turned off, so people are added
 * only when a caller passes a JSONObject to performCompletion(JSONObject).
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.util.CCLogger;
import com.tokenautocomplete.TokenCompleteTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AddInviteesSearchView extends TokenCompleteTextView {

    private static final String TAG = AddInviteesSearchView.class.getSimpleName();

    public AddInviteesSearchView(Context context) {
        super(context);
    }

    public AddInviteesSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddInviteesSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(Object object) {
        // A JSON object without a display name still yields the token view, with the name left as
        // the layout sets it; any other object gets an empty TextView.
        if (object instanceof JSONObject) {
            JSONObject json = (JSONObject) object;

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the parent for its layout params, without being attached to it.
            LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
            TextView name_textview = (TextView) view.findViewById(R.id.name);

            try {
                name_textview.setText(json.getString("ordered_display_name"));
            } catch (JSONException e) {
                CCLogger.error(TAG, "getViewForObject", "Unable to build view for object from json = " + json, e);
            }

            return view;
        } else {
            return new TextView(getContext());
        }
    }

    /**
     * Returns a new blank JSONObject as a place holder. #performCompletion()
     * is overridden as a no-op, so this default object is never added.
     */
    @Override
    protected Object defaultObject(String completionText) {
        return new JSONObject();
    }

    @Override
    public void performCompletion() {
        // No op
    }

    public void performCompletion(JSONObject json) {
        // With no text, the object is added as a token at once; otherwise the current text is
        // replaced by the string the view derives for the object.
        if (getText() == null) {
            addObject(json);
        } else {
            replaceText(convertSelectionToString(json));
        }
    }
}
