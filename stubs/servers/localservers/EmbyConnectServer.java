/*
 * Stands in for Emby Connect (service/user/authenticate, servers, user, user/logout): checks the
 * password hash the app sends, issues tokens, lists the Emby servers linked to a user, avatars.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.json.*;

class EmbyConnectServer extends Stub {
    final JSONArray users;
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    EmbyConnectServer(StandIns all) throws Exception {
        super(all);
        users = all.data.getJSONObject("emby").getJSONArray("connect");
    }

    JSONObject profile(JSONObject u) throws Exception {
        return copy(u, "Password").put("ImageUrl", url + "/service/images/" + u.getString("Id") + ".png");
    }

    Object answer(String path, Map<String, String> q, HttpExchange x, String body) throws Exception {
        String call = path.substring("/service/".length()), token = header(x, "X-Connect-UserToken"), me = token == null ? null : tokens.get(token);
        if (call.equals("user/authenticate")) {
            JSONObject u = find(users, "Name", q.get("nameOrEmail"));
            if (u == null) u = find(users, "Email", q.get("nameOrEmail"));
            // the app sends the MD5 of the password with & / ! $ " < > ' escaped as below
            String pw = u == null ? "" : u.getString("Password").replace("&", "&amp;").replace("/", "&#092;").replace("!", "&#33;").replace("$", "&#036;")
                    .replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
            if (u == null || !hash("MD5", pw).equalsIgnoreCase(q.get("password"))) return 401;
            tokens.put(token = UUID.randomUUID().toString(), u.getString("Id"));
            return new JSONObject().put("AccessToken", token).put("User", profile(u));
        }
        // Avatars here are plain generated pictures coloured from the request path, not the user's
        // own image as on Emby Connect.
        if (call.startsWith("images/")) return png("128", "128", call);
        if (call.equals("user/logout")) return tokens.remove(String.valueOf(token)) != null ? 204 : 401;
        if (me == null) return 401;
        if (call.equals("user")) {
            JSONObject u = find(users, "Id", q.get("id"));
            return u == null ? 404 : profile(u);
        }
        if (!call.equals("servers") || !me.equals(q.get("userId"))) return call.equals("servers") ? 401 : 404;
        JSONArray out = new JSONArray();
        // Each linked server is reported with its loopback Url as both LocalAddress and Url, where
        // Emby Connect gives the server's own addresses.
        for (JSONObject s : list(all.data.getJSONObject("emby").getJSONArray("servers"))) {
            JSONObject link = find(s.getJSONArray("users"), "ConnectUserId", me);
            if (link != null)
                out.put(new JSONObject().put("Name", s.getString("Name")).put("SystemId", s.getString("Id")).put("AccessKey", s.getString("AccessKey"))
                        .put("LocalAddress", s.getString("Url")).put("Url", s.getString("Url")).put("UserType", link.getString("ConnectLinkType").equals("Guest") ? "Guest" : "Linked"));
        }
        return out;
    }
}
