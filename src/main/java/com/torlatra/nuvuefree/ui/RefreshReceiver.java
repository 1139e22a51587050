package com.torlatra.nuvuefree.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torlatra.nuvuefree.R;

/**
 * Maps scanner broadcasts to the fragment's scan flag and both spinners; finished and aborted are
 * handled alike.
 */
class RefreshReceiver extends BroadcastReceiver {
    final RecentListFragment owner;

    RefreshReceiver(RecentListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context , Intent intent) {

        // start refresh animation
        String action = intent.getAction();
        if (action.equals("REFRESH_STARTED") || action.equals("NOW_PLAYING_REFRESH_STARTED")) {
            owner.scanInProgress = true;
            owner.swipeLayout.setRefreshing(true);
            owner.emptySwipeLayout.setRefreshing(true);

        // stop refresh animation
        } else if (action.equals("REFRESH_FINISHED") || action.equals("NOW_PLAYING_REFRESH_FINISHED")) {
            owner.scanInProgress = false;
            owner.swipeLayout.setRefreshing(false);
            owner.emptySwipeLayout.setRefreshing(false);
        } else if (action.equals("REFRESH_ABORTED") || action.equals("NOW_PLAYING_REFRESH_ABORTED")) {
            owner.scanInProgress = false;
            owner.swipeLayout.setRefreshing(false);
            owner.emptySwipeLayout.setRefreshing(false);

        } else if (action.equals("CONNECTIVITY_CHANGED")) {
            // A change sent before the view was destroyed can still arrive; with no view there is
            // nothing to update, and a new view reads the state afresh.
            View rootView = owner.getView();
            if (rootView == null) {
                return;
            }
            ((TextView)rootView.findViewById(R.id.text_empty)).setText(owner.emptyMessageResId());
            owner.updateAdapters();

            // requery server if connected
            if (!owner.scanInProgress && owner.connectionMonitor.isNetworkConnected()) {
                owner.requestNowPlayingCheck();
            }
        }
    }
}
