/*
 * Stands in for plex.tv: sign-in (Basic auth, issues a token), sign-out, the servers an account owns
 * or has shared with it (resources), friends, a server's shares, avatars.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.json.*;

class PlexTvServer extends Stub {
    final JSONObject plex;
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    PlexTvServer(StandIns all) throws Exception {
        super(all);
        plex = all.data.getJSONObject("plex");
    }

    JSONObject account(String id) throws Exception {
        return find(plex.getJSONArray("accounts"), "id", id);
    }

    String thumb(String id) {
        return url + "/users/" + id + "/avatar.png";
    }

    /** The sections of server s shared with account id, or null. */
    static JSONArray shared(JSONObject s, String id) throws Exception {
        return s.getJSONObject("shares").optJSONArray(id);
    }

    Object answer(String path, Map<String, String> q, HttpExchange x, String body) throws Exception {
        String auth = header(x, "Authorization"), token = header(x, "X-Plex-Token"), me = token == null ? null : tokens.get(token);
        JSONArray servers = plex.getJSONArray("servers");
        StringBuilder b = new StringBuilder();
        if (path.equals("/users/sign_in.xml")) {
            String[] up = (auth == null ? ":" : new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8")).split(":", 2);
            JSONObject a = find(plex.getJSONArray("accounts"), "username", up[0]);
            if (a == null) a = find(plex.getJSONArray("accounts"), "email", up[0]);
            if (a == null || !a.getString("password").equals(up[1])) return 401;
            tokens.put(token = UUID.randomUUID().toString(), a.getString("id"));
            return new Object[] {201, el("user", copy(a, "password").put("authenticationToken", token).put("thumb", thumb(a.getString("id"))), "")};
        }
        // Avatars are plain generated pictures coloured from the path, not the account's own image
        // as on plex.tv.
        if (path.endsWith("/avatar.png")) return png("128", "128", path);
        if (me == null) return 401;
        if (path.equals("/users/sign_out.xml")) return tokens.remove(token) != null ? 204 : 401;
        if (path.equals("/pms/resources.xml")) {
            for (JSONObject s : list(servers)) {
                boolean owned = s.getString("owner").equals(me);
                if (!owned && shared(s, me) == null) continue;
                JSONObject d = new JSONObject().put("name", s.getString("name")).put("productVersion", s.getString("version")).put("clientIdentifier", s.getString("id"))
                        .put("provides", "server").put("owned", owned ? 1 : 0);
                String c = "";
                // Each server gets a local and a remote connection with the same loopback uri,
                // where plex.tv lists the server's real local and public addresses.
                for (int local = 1; local >= 0; local--) c += el("Connection", new JSONObject().put("protocol", "http").put("uri", s.getString("uri")).put("local", local), null);
                b.append(el("Device", owned ? d : d.put("ownerId", s.getString("owner")), c));
            }
        } else if (path.equals("/api/friends/all")) {
            JSONArray pairs = plex.getJSONArray("friends");
            for (int i = 0; i < pairs.length(); i++) {
                JSONArray p = pairs.getJSONArray(i);
                String f = p.getString(0).equals(me) ? p.getString(1) : p.getString(1).equals(me) ? p.getString(0) : null;
                if (f == null) continue;
                String own = "";
                for (JSONObject s : list(servers)) {
                    String owner = s.getString("owner");
                    JSONArray secs = owner.equals(me) ? shared(s, f) : owner.equals(f) ? shared(s, me) : null;
                    if (secs != null) own += el("Server", new JSONObject().put("name", s.getString("name")).put("owned", owner.equals(me) ? 1 : 0).put("numLibraries", secs.length()), null);
                }
                b.append(el("User", copy(account(f), "password").put("thumb", thumb(f)), own));
            }
        } else if (path.matches("/api/servers/.+/shared_servers")) {
            JSONObject s = find(servers, "id", path.split("/")[3]);
            if (s == null || !s.getString("owner").equals(me)) return 401;
            for (String id : s.getJSONObject("shares").keySet()) {
                String secs = "";
                for (JSONObject sec : list(s.getJSONArray("sections")))
                    secs += el("Section", copy(sec).put("shared", has(shared(s, id), sec.getString("key")) ? 1 : 0), null);
                b.append(el("SharedServer", new JSONObject().put("userID", id).put("username", account(id).getString("username")).put("name", s.getString("name")), secs));
            }
        } else return 404;
        return el("MediaContainer", new JSONObject(), b.toString());
    }
}
