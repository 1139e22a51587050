/*
 * Mutable holder for a user's token, server URL, date and count.
 */
package com.torlatra.nuvuefree.api;

import java.util.Date;

class PendingItem {
    public String userId = null;
    public String accessToken = null;
    public Date date = null;
    public String serverUrl = null;
    public int count = 0;
}
