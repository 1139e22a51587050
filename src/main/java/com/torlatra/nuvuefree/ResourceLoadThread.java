/*
 * Collects cast devices for the current media item off the UI thread. It acquires each owned and
 * allowed Plex server, and with filtering on, only monitored ones. For servers the device manager
 * reports as remote, it fetches their devices, merges them, and flags cast support when a server
 * matches the activity's own. All acquired servers are released only after the album artist
 * lookup. Found devices are then stored, and the menu items are shown on the UI thread.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.cache.DatabaseHelper;
import com.torlatra.nuvuefree.cache.MediaType;
import com.torlatra.nuvuefree.cache.Server;
import com.torlatra.nuvuefree.plex.ServerInfo;

import java.util.ArrayList;
import java.util.Arrays;

class ResourceLoadThread extends Thread {
    final MediaDetailsActivity activity;

    ResourceLoadThread(MediaDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ArrayList<Server> servers = new ArrayList<>();
        ArrayList<ServerInfo> devices = new ArrayList<>();

        int serverCount = 0;
        Server[] dbServers = activity.mediaLibrary.getServers(DatabaseHelper.PLEX_TYPE_FILTER);
        boolean filterServers = activity.preferences.getBoolean(activity.getString(R.string.pref_plex_filter_servers), false);
        for (Server server : dbServers) {
            if (!server.owned || !server.allowed) {
                continue;
            }
            if (filterServers && !server.monitored) {
                continue;
            }
            // A server that cannot be acquired is skipped and is not added to the release list.
            if (activity.castDeviceManager.acquire(server, server.accessToken, null)) {
                servers.add(server);
                if (activity.castDeviceManager.isRemote(server)) {
                    // A server matches the activity's server either by database id or by equal
                    // remote address.
                    if (server.databaseId == activity.server.databaseId ||
                            server.remoteAddress.equals(activity.server.remoteAddress)) {
                        activity.serverSupportsCast = true;
                    }
                    try {
                        ServerInfo[] serverDevices = activity.castDeviceManager.fetchServers(server);
                        if (serverDevices != null && serverDevices.length > 0) {
                            // serverCount only tells whether a first batch was taken; that batch
                            // is added whole without a duplicate check.
                            if (serverCount == 0) {
                                devices.addAll(Arrays.asList(serverDevices));
                                ++serverCount;
                            } else {
                                // Merge devices from further servers, skipping duplicates
                                for (ServerInfo serverDevice : serverDevices) {
                                    boolean unique = true;
                                    for (ServerInfo device : devices) {
                                        // A device is a duplicate only when both machine
                                        // identifier and address match; the same identifier at
                                        // another address is kept.
                                        if (device.machineIdentifier.equals(serverDevice.machineIdentifier) &&
                                                device.address.equals(serverDevice.address)) {
                                            unique = false;
                                            break;
                                        }
                                    }
                                    if (unique) {
                                        devices.add(serverDevice);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // For albums the first artist is looked up and stored as userName before releasing the
        // item's server.
        if (activity.mediaItem.mediaType == MediaType.ALBUM &&
                activity.castDeviceManager.acquire(activity.server, activity.server.accessToken, null)) {
            try {
                String[] artists = activity.castDeviceManager.fetchTrackKeys(activity.server, activity.mediaItem);
                if (artists != null && artists.length > 0) {
                    // Only the first key returned is kept as userName.
                    activity.userName = artists[0];
                }
            } catch (Exception ex) {
            }
            // The item's server is released here, apart from the loop's list below, even if the
            // lookup threw.
            activity.castDeviceManager.release(activity.server);
        }

        for (Server server : servers) {
            activity.castDeviceManager.release(server);
        }

        if (!devices.isEmpty()) {
            activity.devices = devices.toArray(new ServerInfo[devices.size()]);
            // For an album with no userName found, the devices are stored but the menu items are
            // not shown.
            if (activity.mediaItem.mediaType != MediaType.ALBUM || activity.userName != null) {
                activity.runOnUiThread(new ShowViewsRunnable(this));
            }
        }
    }
}
