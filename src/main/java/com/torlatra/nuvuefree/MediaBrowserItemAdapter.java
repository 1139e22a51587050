/*
 * Binds an array of sessions to list rows, and each row shows a session's device name and client
 * name in the playback row layout.
 */
package com.torlatra.nuvuefree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torlatra.nuvuefree.api.Session;

class MediaBrowserItemAdapter extends ArrayAdapter<Session> {
    final MediaDetailsActivity activity;

    public MediaBrowserItemAdapter(MediaDetailsActivity activity, Context context, int resourceId, Session[] items) {
        super(context, resourceId, items);
        this.activity = activity;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        // Drop-down entries are built exactly like the normal row view.
        return getView(position, view, viewGroup);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Session item = this.getItem(position);

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // A recycled row is reused as is; only a missing one is inflated, without attaching it to
        // the parent.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.playback_row_layout, viewGroup, false);
        }

        TextView deviceName = (TextView) view.findViewById(R.id.text_device_name);
        deviceName.setText(item.deviceName);

        TextView clientName = (TextView) view.findViewById(R.id.text_client);
        clientName.setText(item.clientName);

        return view;
    }

}
