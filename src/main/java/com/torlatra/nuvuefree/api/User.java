/*
 * Builds a read-only user record from a JSON user object, with missing strings set to null and
 * HasPassword defaulting to false.
 */
package com.torlatra.nuvuefree.api;

import org.json.JSONObject;

public class User {
    final ServerApi client;

    public final String name;
    public final String displayName;
    public final String id;
    public final String connectUserId;
    public final String connectLinkType;
    public final String email;
    public final boolean hasPassword;
    public final String imageUrl;

    public User(ServerApi c, JSONObject user) {
        String v;

        client = c;

        this.name = user.optString("Name", null);
        this.displayName = user.optString("DisplayName", null);
        this.id = user.optString("Id", null);
        this.connectUserId = user.optString("ConnectUserId", null);
        this.connectLinkType = user.optString("ConnectLinkType", null);
        this.email = user.optString("Email", null);
        this.hasPassword = user.optBoolean("HasPassword", false);

        // imageUrl prefers PrimaryImageTag and falls back to ImageUrl only when the tag is absent
        // or empty. For example, a tag of "" with an ImageUrl of "x" gives "x", so the field may
        // hold either a tag or a URL.
        v = user.optString("PrimaryImageTag", null);
        if (v == null || v.isEmpty())
            v = user.optString("ImageUrl", null);
        this.imageUrl = v;
    }
}
