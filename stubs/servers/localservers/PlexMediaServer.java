/*
 * Stands in for one Plex Media Server: its identity, the library sections the token's account may
 * see, recently added (newest first), on deck (from play positions), shows, children, its players
 * (clients), what they play (status/sessions) and photo transcodes.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.*;

class PlexMediaServer extends Stub {
    final JSONObject s;
    final JSONArray items;

    PlexMediaServer(StandIns all, JSONObject s) throws Exception {
        super(all);
        this.s = s.put("uri", url);
        items = s.getJSONArray("items");
    }

    /** An item as PMS lists it: its attributes, addedAt from its age in days, and image paths. */
    String item(JSONObject i, JSONObject extra, String inner) throws Exception {
        String type = i.getString("type"), key = "/library/metadata/" + i.getString("ratingKey");
        // This stub does not serve the thumb and art paths set here, so answer gives 404 for them,
        // unlike PMS. Pictures come only through /photo/:/transcode.
        JSONObject a = copy(i, "added").put("key", key).put("thumb", key + "/thumb").put("art", key + "/art");
        if (i.has("added")) a.put("addedAt", all.now - i.getLong("added") * 86400);
        for (String k : new String[] {"parent", "grandparent"})
            if (i.has(k + "RatingKey")) a.put(k + "Thumb", "/library/metadata/" + i.getString(k + "RatingKey") + "/thumb");
        for (String k : extra.keySet()) a.put(k, extra.get(k));
        return el(type.equals("movie") || type.equals("episode") ? "Video" : type.equals("track") ? "Track" : "Directory", a, inner);
    }

    List<JSONObject> in(String section, String types) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject i : list(items))
            if (i.optString("librarySectionID").equals(section) && types.contains(i.optString("type"))) l.add(i);
        return l;
    }

    Object answer(String path, Map<String, String> q, HttpExchange x, String body) throws Exception {
        String me = all.plexTv.tokens.get(String.valueOf(header(x, "X-Plex-Token") != null ? header(x, "X-Plex-Token") : q.get("X-Plex-Token")));
        boolean owner = s.getString("owner").equals(me);
        JSONArray shared = owner || me == null ? null : PlexTvServer.shared(s, me), sections = new JSONArray();
        if (!owner && shared == null) return 401;
        for (JSONObject sec : list(s.getJSONArray("sections"))) if (owner || has(shared, sec.getString("key"))) sections.put(sec);
        JSONObject mc = new JSONObject();
        StringBuilder b = new StringBuilder();
        Matcher m;
        if (path.equals("/")) {
            mc.put("friendlyName", s.getString("name")).put("machineIdentifier", s.getString("id")).put("version", s.getString("version"));
        } else if (path.equals("/library/sections")) {
            for (JSONObject sec : list(sections)) b.append(el("Directory", sec, null));
        } else if ((m = Pattern.compile("/library/sections/(\\w+)/(recentlyAdded|onDeck|all)").matcher(path)).matches()) {
            JSONObject sec = find(sections, "key", m.group(1));
            if (sec == null) return 404;
            String key = sec.getString("key");
            mc.put("librarySectionID", key).put("librarySectionTitle", sec.getString("title"));
            // Paging parameters such as X-Plex-Container-Start and X-Plex-Container-Size are
            // ignored, so every matching item is listed, unlike PMS.
            List<JSONObject> l = in(key, m.group(2).equals("all") ? "show movie album" : m.group(2).equals("recentlyAdded") ? "movie episode album" : "movie");
            if (m.group(2).equals("recentlyAdded")) l.sort(Comparator.comparingLong(i -> i.optLong("added")));
            if (m.group(2).equals("onDeck")) {
                l.removeIf(i -> i.optLong("viewOffset") == 0 || i.optInt("viewCount") > 0);
                for (JSONObject show : in(key, "show")) {
                    List<JSONObject> eps = in(key, "episode");
                    eps.removeIf(e -> !e.optString("grandparentRatingKey").equals(show.optString("ratingKey")));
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
                b.append(el("Server", copy(p, "user", "item", "offset", "state").put("host", "127.0.0.1").put("address", "127.0.0.1").put("protocol", "plex"), null));
        } else if (path.equals("/status/sessions")) {
            List<JSONObject> players = list(s.getJSONArray("players"));
            for (JSONObject p : players) {
                JSONObject i = find(items, "ratingKey", p.optString("item", null)), u = all.plexTv.account(p.getString("user"));
                if (i == null) continue;
                String inner = el("User", new JSONObject().put("title", u.getString("username")).put("thumb", all.plexTv.thumb(u.getString("id"))), null)
                        + el("Player", copy(p, "item", "offset", "user").put("title", p.getString("name")), null)
                        + (p.has("transcode") ? el("TranscodeSession", p.getJSONObject("transcode"), null) : "");
                b.append(item(i, new JSONObject().put("sessionKey", players.indexOf(p) + 1).put("viewOffset", p.optLong("offset")), inner));
            }
        } else if (path.equals("/photo/:/transcode")) {
            // A plain picture of the asked size, capped at 1000, coloured from the url value, not
            // the scaled image PMS would produce.
            return png(q.get("width"), q.get("height"), q.get("url"));
        } else return 404;
        return el("MediaContainer", mc, b.toString());
    }
}
