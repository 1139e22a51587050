/*
 * Stands in for one Emby server: system info, Connect token exchange, users and sign-in by name,
 * libraries and items (newest first, resumable, next up from play positions), sessions that record
 * and follow the play commands they get, sign-out, images.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.*;

class EmbyServer extends Stub {
    final JSONObject s;
    final JSONArray users, items, sessions;
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    EmbyServer(StandIns all, JSONObject s) throws Exception {
        super(all);
        this.s = s.put("Url", url);
        users = s.getJSONArray("users");
        items = s.getJSONArray("items");
        sessions = s.getJSONArray("sessions");
    }

    JSONObject user(JSONObject u) throws Exception {
        return copy(u, "Password").put("HasPassword", !u.getString("Password").isEmpty()).put("PrimaryImageTag", u.getString("Id"));
    }

    /** An item as Emby lists it: DateCreated from its age in days, UserData from its play position. */
    JSONObject item(JSONObject i) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long pos = i.optLong("pos"), run = i.optLong("RunTimeTicks");
        JSONObject o = copy(i, "added", "pos", "played").put("DateCreated", f.format(new Date((all.now - i.optLong("added") * 86400) * 1000)))
                .put("UserData", new JSONObject().put("PlaybackPositionTicks", pos).put("PlayedPercentage", run > 0 ? pos * 100.0 / run : 0).put("Played", i.optBoolean("played")))
                .put("ImageTags", new JSONObject().put("Primary", i.getString("Id"))).put("BackdropImageTags", new JSONArray().put(i.getString("Id")));
        if (i.has("SeriesId"))
            o.put("SeriesName", find(items, "Id", i.getString("SeriesId")).getString("Name")).put("SeriesPrimaryImageTag", i.getString("SeriesId")).put("SeasonName", "Season " + i.getInt("ParentIndexNumber"));
        return o;
    }

    JSONObject session(JSONObject x) throws Exception {
        JSONObject o = copy(x, "item", "pos", "paused").put("UserName", find(users, "Id", x.getString("UserId")).getString("Name"))
                .put("PlayableMediaTypes", new JSONArray().put("Audio").put("Video"))
                .put("PlayState", new JSONObject().put("CanSeek", true).put("IsPaused", x.optBoolean("paused")).put("PositionTicks", x.optLong("pos")));
        JSONObject i = find(items, "Id", x.optString("item", null));
        return i == null ? o : o.put("NowPlayingItem", item(i));
    }

    Object answer(String path, Map<String, String> q, HttpExchange x, String body) throws Exception {
        String call = path.substring(1), token = header(x, "X-MediaBrowser-Token"), me = s.getString("AccessKey").equals(token) ? "" : tokens.get(String.valueOf(token));
        JSONObject info = new JSONObject().put("ServerName", s.getString("Name")).put("Version", s.getString("Version")).put("Id", s.getString("Id")).put("LocalAddress", url).put("WanAddress", url);
        JSONArray out = new JSONArray();
        List<JSONObject> l = new ArrayList<>();
        Matcher m;
        if (call.equals("System/Info/Public")) return info;
        // Images are plain generated pictures coloured from the request path. The tag in the URL
        // picks no real artwork, unlike Emby.
        if (call.contains("/Images/")) return png(q.get("MaxWidth"), q.getOrDefault("MaxHeight", q.get("MaxWidth")), call);
        if (call.equals("Users/Public") || call.equals("Users") && me != null) {
            for (JSONObject u : list(users)) out.put(user(u));
            return out;
        }
        if (call.equals("Users/AuthenticateByName")) {
            JSONObject in = new JSONObject(body), u = find(users, "Name", in.getString("Username"));
            if (u == null || !hash("SHA-1", u.getString("Password")).equalsIgnoreCase(in.optString("Password")) && !hash("MD5", u.getString("Password")).equalsIgnoreCase(in.optString("passwordMd5")))
                return 401;
            tokens.put(token = UUID.randomUUID().toString(), u.getString("Id"));
            return new JSONObject().put("AccessToken", token).put("User", user(u));
        }
        if (me == null) return 401;
        // The WebSocket port reported is the HTTP port, but this stub's HTTP server does no
        // WebSocket upgrade, so a socket opened there is not served as on Emby.
        if (call.equals("System/Info")) return info.put("WebSocketPortNumber", http.getAddress().getPort());
        if (call.equals("Connect/Exchange")) {
            JSONObject u = find(users, "ConnectUserId", q.get("ConnectUserId"));
            // The AccessToken returned is the one the request carried, so no new sign-in is
            // recorded for the local user.
            return u == null ? 404 : new JSONObject().put("LocalUserId", u.getString("Id")).put("AccessToken", token);
        }
        if (call.equals("Sessions/Logout")) return tokens.remove(token) != null || me.isEmpty() ? 204 : 401;
        if (call.equals("Sessions")) {
            for (JSONObject se : list(sessions))
                if (!q.containsKey("ControllableByUserId") || se.getBoolean("SupportsRemoteControl") && se.getString("UserId").equals(q.get("ControllableByUserId"))) out.put(session(se));
            return out;
        }
        if ((m = Pattern.compile("Sessions/([^/]+)/Playing/?(\\w*)").matcher(call)).matches()) {
            JSONObject se = find(sessions, "Id", m.group(1)), in = m.group(2).isEmpty() ? new JSONObject(body) : null;
            if (se == null) return 404;
            String cmd = in == null ? m.group(2) : in.getString("PlayCommand") + " " + in.getString("ItemIds") + " " + in.getString("StartPositionTicks");
            // Play commands are only recorded and applied to the stored session. Unlike Emby,
            // nothing is passed on to a client device.
            all.commands(m.group(1)).add(cmd);
            if (in != null) se.put("item", in.getString("ItemIds")).put("pos", Long.parseLong(in.getString("StartPositionTicks"))).put("paused", false);
            else if (cmd.equals("Stop")) se.remove("item");
            else if (cmd.endsWith("ause")) se.put("paused", cmd.equals("Pause"));
            return 204;
        }
        String uid = (m = Pattern.compile("Users/([^/]+)/.*").matcher(call)).matches() ? m.group(1) : q.get("UserId");
        if (uid != null && (find(users, "Id", uid) == null || !me.isEmpty() && !me.equals(uid))) return 401;
        if (call.endsWith("/Items/Root")) return new JSONObject().put("Id", "root");
        if ("root".equals(q.get("ParentId"))) l = list(s.getJSONArray("libraries"));
        else if (call.endsWith("Items")) {
            String types = "," + q.getOrDefault("IncludeItemTypes", "") + ",", ids = "," + q.get("Ids") + ",";
            for (JSONObject i : list(items))
                if ((q.containsKey("Ids") ? ids.contains("," + i.getString("Id") + ",") : i.getString("ParentId").equals(q.get("ParentId")))
                        && (types.equals(",,") || types.contains("," + i.getString("Type") + ","))
                        && (!"IsResumable".equals(q.get("Filters")) || i.optLong("pos") > 0 && !i.optBoolean("played")))
                    l.add(item(i));
            // Only SortBy=DateCreated reorders items. Any other SortBy value keeps the data order,
            // unlike Emby.
            if ("DateCreated".equals(q.get("SortBy"))) l.sort(Comparator.comparing(i -> i.optString("DateCreated")));
            if ("Descending".equals(q.get("SortOrder"))) Collections.reverse(l);
            // Limit is honoured but StartIndex is ignored, so asking for a later page returns the
            // first items again, unlike Emby.
            l = l.subList(0, Math.min(l.size(), num(q.get("Limit"), l.size())));
        } else if (call.equals("Shows/NextUp")) {
            for (JSONObject series : list(items)) {
                if (!series.getString("Type").equals("Series") || !series.getString("ParentId").equals(q.get("ParentId"))) continue;
                List<JSONObject> eps = new ArrayList<>();
                for (JSONObject e : list(items)) if (series.getString("Id").equals(e.optString("SeriesId"))) eps.add(e);
                eps.sort(Comparator.comparingInt(e -> e.optInt("ParentIndexNumber") * 1000 + e.optInt("IndexNumber")));
                int last = -1;
                for (int n = 0; n < eps.size(); n++) if (eps.get(n).optBoolean("played")) last = n;
                if (last >= 0 && last + 1 < eps.size()) l.add(item(eps.get(last + 1)));
            }
        } else return 404;
        return new JSONObject().put("Items", new JSONArray(l));
    }
}
