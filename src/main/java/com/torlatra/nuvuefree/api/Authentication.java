/*
 * Turns a login response into read-only fields, taking the access token from the top level and the
 * user's identity from the nested "User" object, and keeps the ServerApi it was built for.
 */
package com.torlatra.nuvuefree.api;

import org.json.JSONObject;

public class Authentication {
    final ServerApi client;

    public final String accessToken;
    public final String userName;
    public final String connectUserName;
    public final String userId;
    public final String connectUserId;
    public final String displayName;
    public final String email;
    public final String imageUrl;

    public Authentication(ServerApi c, JSONObject result) {
        JSONObject userObj;

        client = c;

        userObj = result.optJSONObject("User");
        accessToken = result.optString("AccessToken", null);

        // When the response has no "User" object, every user field is null; both branches must
        // assign each field because they are final.
        if (userObj != null) {
            userName = userObj.optString("Name", null);
            connectUserName = userObj.optString("ConnectUserName", null);
            userId = userObj.optString("Id", null);
            connectUserId = userObj.optString("ConnectUserId", null);
            displayName = userObj.optString("DisplayName", null);
            email = userObj.optString("Email", null);
            imageUrl = userObj.optString("ImageUrl", null);
        }
        else {
            userName = null;
            connectUserName = null;
            userId = null;
            connectUserId = null;
            displayName = null;
            email = null;
            imageUrl = null;
        }
    }
}
