/*
 * Stands in for plex.tv: sign-in (Basic auth, issues a token) and sign-out, the account's
 * resources (servers it owns or that are shared with it), friends, a server's shares, avatars.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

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

    String user(JSONObject a, String inner) throws Exception {
        return el("User", new JSONObject().put("id", a.getString("id")).put("title", a.getString("title")).put("username", a.getString("username"))
                .put("email", a.getString("email")).put("thumb", thumb(a.getString("id"))), inner);
    }

    Object answer(String path, Map<String, String> q, HttpExchange x, String body) throws Exception {
        String auth = header(x, "Authorization"), token = header(x, "X-Plex-Token");
        if (path.equals("/users/sign_in.xml")) {
            String[] up = auth == null ? new String[2] : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            JSONObject a = find(plex.getJSONArray("accounts"), "username", up[0]);
            if (a == null) a = find(plex.getJSONArray("accounts"), "email", up[0]);
            if (a == null || !a.getString("password").equals(up[1])) return 401;
            String t = UUID.randomUUID().toString();
            tokens.put(t, a.getString("id"));
            return new Object[] {201, el("user", copy(a, "password").put("authenticationToken", t).put("thumb", thumb(a.getString("id"))), "")};
        }
        if (path.matches("/users/\\w+/avatar.png")) return png(128, 128, path);
        String me = token == null ? null : tokens.get(token);
        if (me == null) return 401;
        StringBuilder b = new StringBuilder();
        if (path.equals("/users/sign_out.xml")) {
            tokens.remove(token);
            return 204;
        }
        if (path.equals("/pms/resources.xml")) {
            for (JSONObject s : list(plex.getJSONArray("servers"))) {
                boolean owned = s.getString("owner").equals(me);
                if (!owned && shared(s, me) == null) continue;
                JSONObject d = new JSONObject().put("name", s.getString("name")).put("product", "Plex Media Server").put("productVersion", s.getString("version"))
                        .put("clientIdentifier", s.getString("id")).put("provides", "server").put("owned", owned ? 1 : 0);
                if (!owned) d.put("ownerId", s.getString("owner")).put("sourceTitle", account(s.getString("owner")).getString("username"));
                String c = "";
                for (int local = 1; local >= 0; local--)
                    c += el("Connection", new JSONObject().put("protocol", "http").put("address", "127.0.0.1").put("port", s.getInt("port")).put("uri", s.getString("uri")).put("local", local), null);
                b.append(el("Device", d, c));
            }
        } else if (path.equals("/api/friends/all")) {
            JSONArray pairs = plex.getJSONArray("friends");
            for (int i = 0; i < pairs.length(); i++) {
                JSONArray p = pairs.getJSONArray(i);
                String f = p.getString(0).equals(me) ? p.getString(1) : p.getString(1).equals(me) ? p.getString(0) : null;
                if (f == null) continue;
                String servers = "";
                for (JSONObject s : list(plex.getJSONArray("servers"))) {
                    String owner = s.getString("owner");
                    JSONArray secs = owner.equals(me) ? shared(s, f) : owner.equals(f) ? shared(s, me) : null;
                    if (secs != null) servers += el("Server", new JSONObject().put("machineIdentifier", s.getString("id")).put("name", s.getString("name"))
                            .put("owned", owner.equals(me) ? 1 : 0).put("numLibraries", secs.length()), null);
                }
                b.append(user(account(f), servers));
            }
        } else if (path.matches("/api/servers/.+/shared_servers")) {
            JSONObject s = find(plex.getJSONArray("servers"), "id", path.split("/")[3]);
            if (s == null || !s.getString("owner").equals(me)) return 401;
            for (String id : s.getJSONObject("shares").keySet()) {
                JSONObject a = account(id);
                String secs = "";
                for (JSONObject sec : list(s.getJSONArray("sections")))
                    secs += el("Section", new JSONObject().put("key", sec.getString("key")).put("title", sec.getString("title")).put("type", sec.getString("type"))
                            .put("shared", has(shared(s, id), sec.getString("key")) ? 1 : 0), null);
                b.append(el("SharedServer", new JSONObject().put("id", id + s.getString("id")).put("username", a.getString("username")).put("email", a.getString("email"))
                        .put("userID", id).put("name", s.getString("name")).put("machineIdentifier", s.getString("id")), secs));
            }
        } else return 404;
        return el("MediaContainer", new JSONObject(), b.toString());
    }
}
