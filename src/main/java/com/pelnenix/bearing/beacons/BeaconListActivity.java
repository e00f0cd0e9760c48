package com.pelnenix.bearing.beacons;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.List;

/**
 * A beacon screen: a titled list of text lines with an up button, and an empty view when there
 * are none.
 */
abstract class BeaconListActivity extends BaseToolbarActivity
{
    protected abstract int getTitleId();

    protected abstract List<String> loadLines();

    @Override
    protected int specifyContentViewId()
    {
        return R.layout.flow_beacon_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getTitleId());
        showUpButton();
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, loadLines()));
    }
}
