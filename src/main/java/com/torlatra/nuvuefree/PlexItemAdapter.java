/*
 * Binds an array of server entries to playback rows, and each row shows an entry's name and
 * product.
 */
package com.torlatra.nuvuefree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torlatra.nuvuefree.plex.ServerInfo;

class PlexItemAdapter extends ArrayAdapter<ServerInfo> {
    final MediaDetailsActivity activity;

    public PlexItemAdapter(MediaDetailsActivity activity, Context context, int resourceId, ServerInfo[] items) {
        super(context, resourceId, items);
        this.activity = activity;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        // Drop-down entries are built by getView as well.
        return getView(position, view, viewGroup);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ServerInfo item = this.getItem(position);

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // A recycled row is reused; only a null view is inflated, without attaching it to the
        // parent.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.playback_row_layout, viewGroup, false);
        }

        TextView deviceName = (TextView) view.findViewById(R.id.text_device_name);
        deviceName.setText(item.name);

        TextView clientName = (TextView) view.findViewById(R.id.text_client);
        clientName.setText(item.product);

        return view;
    }
}
