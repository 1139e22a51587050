/*
 * Routes a dialog choice to the device start or the session start, depending on the server type.
 * Choice 0 passes true and any other index passes false.
 */
package com.torlatra.nuvuefree;

import android.content.DialogInterface;

import com.torlatra.nuvuefree.cache.ServerType;

class SourceChoiceListener implements DialogInterface.OnClickListener {
    final MediaDetailsActivity activity;

    SourceChoiceListener(MediaDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.server.type == ServerType.PLEX) {
            activity.startDeviceThread(which == 0);
        } else if (activity.server.type == ServerType.MEDIABROWSER) {
            activity.startSessionThread(which == 0);
        }
    }
}
