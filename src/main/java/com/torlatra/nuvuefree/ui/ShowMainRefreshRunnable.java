/*
 * Posted from onViewCreated to start the list spinner when a scan is already running.
 */
package com.torlatra.nuvuefree.ui;

class ShowMainRefreshRunnable implements Runnable {
    final RecentListFragment owner;

    ShowMainRefreshRunnable(RecentListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.swipeLayout.setRefreshing(true);
    }
}
