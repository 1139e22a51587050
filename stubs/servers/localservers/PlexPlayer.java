/*
 * Stands in for a Plex player under remote control (player/playback/..., player/mirror/...): it
 * records each command it is sent and plays, pauses or stops what its server lists as its session.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import org.json.JSONObject;

class PlexPlayer extends Stub {
    final JSONObject p;

    PlexPlayer(StandIns all, JSONObject p) throws Exception {
        super(all);
        this.p = p.put("port", http.getAddress().getPort());
    }

    synchronized Object answer(String path, Map<String, String> q, HttpExchange x, String body) throws Exception {
        if (!p.getString("machineIdentifier").equals(header(x, "X-Plex-Target-Client-Identifier")) || !path.startsWith("/player/")) return 400;
        String raw = x.getRequestURI().getRawQuery(), cmd = path.substring(8);
        all.commands(p.getString("machineIdentifier")).add(cmd + (raw == null ? "" : "?" + raw));
        if (cmd.equals("playback/playMedia"))
            p.put("item", q.get("key").substring(q.get("key").lastIndexOf('/') + 1)).put("offset", num(q.get("offset"), 0)).put("state", "playing");
        else if (cmd.equals("playback/pause") || cmd.equals("playback/play")) p.put("state", cmd.equals("playback/play") ? "playing" : "paused");
        else if (cmd.equals("playback/stop")) p.remove("item");
        return "<Response code=\"200\" status=\"OK\"/>";
    }
}
