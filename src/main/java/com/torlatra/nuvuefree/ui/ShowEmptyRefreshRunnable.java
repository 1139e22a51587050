/*
 * Posted from onViewCreated to start the empty-view spinner when a scan is already running.
 */
package com.torlatra.nuvuefree.ui;

class ShowEmptyRefreshRunnable implements Runnable {
    final RecentListFragment owner;

    ShowEmptyRefreshRunnable(RecentListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.emptySwipeLayout.setRefreshing(true);
    }
}
