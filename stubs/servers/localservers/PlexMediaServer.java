/*
 * Stands in for one Plex Media Server: its identity, library sections (those shared with the
 * token's account), recently added (newest first), on deck (from play positions), shows, children,
 * its players (clients), what they play (status/sessions) and photo transcodes.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class PlexMediaServer extends Stub {
    final JSONObject s;
    final JSONArray items;

    PlexMediaServer(StandIns all, JSONObject s) throws Exception {
        super(all);
        this.s = s.put("uri", url).put("port", http.getAddress().getPort());
        items = s.getJSONArray("items");
    }

    /** An item as PMS lists it: its attributes, addedAt from its age in days, and image paths. */
    String item(JSONObject i, JSONObject extra, String inner) throws Exception {
        String type = i.getString("type"), key = "/library/metadata/" + i.getString("ratingKey");
        JSONObject a = copy(i, "added").put("key", key).put("thumb", key + "/thumb/1").put("art", key + "/art/1");
        if (i.has("added")) a.put("addedAt", all.now - i.getLong("added") * 86400);
        for (String k : new String[] {"parent", "grandparent"})
            if (i.has(k + "RatingKey")) a.put(k + "Thumb", "/library/metadata/" + i.getString(k + "RatingKey") + "/thumb/1");
        for (String k : extra.keySet()) a.put(k, extra.get(k));
        return el(type.equals("movie") || type.equals("episode") ? "Video" : type.equals("track") ? "Track" : "Directory", a, inner);
    }

    List<JSONObject> in(String section, String... types) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject i : list(items))
            if (i.optString("librarySectionID").equals(section) && (types.length == 0 || List.of(types).contains(i.optString("type")))) l.add(i);
        return l;
    }

    Object answer(String path, Map<String, String> q, HttpExchange x, String body) throws Exception {
        String token = header(x, "X-Plex-Token"), me = all.plexTv.tokens.get(token != null ? token : q.getOrDefault("X-Plex-Token", ""));
        boolean owner = s.getString("owner").equals(me);
        JSONArray shared = owner ? null : PlexTvServer.shared(s, me == null ? "" : me);
        if (!owner && shared == null) return 401;
        List<JSONObject> sections = new ArrayList<>();
        for (JSONObject sec : list(s.getJSONArray("sections"))) if (owner || has(shared, sec.getString("key"))) sections.add(sec);
        JSONObject mc = new JSONObject();
        StringBuilder b = new StringBuilder();
        Matcher m;
        if (path.equals("/")) {
            mc.put("friendlyName", s.getString("name")).put("machineIdentifier", s.getString("id")).put("version", s.getString("version"));
        } else if (path.equals("/library/sections")) {
            for (JSONObject sec : sections) b.append(el("Directory", sec, null));
        } else if ((m = Pattern.compile("/library/sections/(\\w+)/(recentlyAdded|onDeck|all)").matcher(path)).matches()) {
            JSONObject sec = find(new JSONArray(sections), "key", m.group(1));
            if (sec == null) return 404;
            mc.put("librarySectionID", sec.getString("key")).put("librarySectionTitle", sec.getString("title"));
            List<JSONObject> l = new ArrayList<>();
            if (m.group(2).equals("all")) l = in(sec.getString("key"), "show", "movie", "album");
            else if (m.group(2).equals("recentlyAdded")) {
                l = in(sec.getString("key"), "movie", "episode", "album");
                l.sort(Comparator.comparingLong(i -> i.optLong("added")));
            } else {
                for (JSONObject i : in(sec.getString("key"), "movie")) if (i.optLong("viewOffset") > 0 && i.optInt("viewCount") == 0) l.add(i);
                for (JSONObject show : in(sec.getString("key"), "show")) {
                    List<JSONObject> eps = new ArrayList<>();
                    for (JSONObject e : in(sec.getString("key"), "episode")) if (e.getString("grandparentRatingKey").equals(show.getString("ratingKey"))) eps.add(e);
                    eps.sort(Comparator.comparingInt(e -> e.optInt("parentIndex") * 1000 + e.optInt("index")));
                    int last = -1;
                    for (int n = 0; n < eps.size(); n++) if (eps.get(n).optInt("viewCount") > 0 || eps.get(n).optLong("viewOffset") > 0) last = n;
                    if (last >= 0 && eps.get(last).optInt("viewCount") == 0) l.add(eps.get(last));
                    else if (last >= 0 && last + 1 < eps.size()) l.add(eps.get(last + 1));
                }
            }
            for (JSONObject i : l) b.append(item(i, new JSONObject(), null));
        } else if ((m = Pattern.compile("/library/metadata/(\\w+)/children").matcher(path)).matches()) {
            for (JSONObject i : list(items)) if (m.group(1).equals(i.optString("parentRatingKey"))) b.append(item(i, new JSONObject(), null));
        } else if (path.equals("/clients")) {
            for (JSONObject p : list(s.getJSONArray("players")))
                b.append(el("Server", copy(p, "user", "item", "offset", "state").put("host", "127.0.0.1").put("address", "127.0.0.1").put("protocol", "plex").put("protocolVersion", 1), null));
        } else if (path.equals("/status/sessions")) {
            JSONArray players = s.getJSONArray("players");
            for (int n = 0; n < players.length(); n++) {
                JSONObject p = players.getJSONObject(n), i = find(items, "ratingKey", p.optString("item", null)), u = all.plexTv.account(p.getString("user"));
                if (i == null) continue;
                String inner = el("User", new JSONObject().put("id", u.getString("id")).put("title", u.getString("username")).put("thumb", all.plexTv.thumb(u.getString("id"))), null)
                        + el("Player", new JSONObject().put("title", p.getString("name")).put("product", p.getString("product")).put("platform", p.getString("platform"))
                                .put("machineIdentifier", p.getString("machineIdentifier")).put("state", p.getString("state")), null);
                if (p.has("transcode")) inner += el("TranscodeSession", p.getJSONObject("transcode"), null);
                b.append(item(i, new JSONObject().put("sessionKey", n + 1).put("viewOffset", p.optLong("offset")), inner));
            }
        } else if (path.equals("/photo/:/transcode")) {
            return png(num(q.get("width"), 100), num(q.get("height"), 100), q.get("url"));
        } else return 404;
        return el("MediaContainer", mc, b.toString());
    }
}
