/*
 * Stands in for the app maker's API (NuvueApi): identities and their licence types, messages (sent
 * as pushes to recipients with an identity) and trials per device.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;

import java.util.*;

import org.json.*;

class NuvueApiServer extends Stub {
    final JSONArray ids, trials;
    final List<JSONObject> pushes = Collections.synchronizedList(new ArrayList<>());

    NuvueApiServer(StandIns all) throws Exception {
        super(all);
        ids = all.data.getJSONObject("nuvue").getJSONArray("identities");
        trials = all.data.getJSONObject("nuvue").getJSONArray("trials");
        for (JSONObject i : list(ids)) i.put("authToken", UUID.randomUUID().toString());
    }

    /** The key NuvueApi.deriveLicenseType multiplies licence types and features by. */
    static long subKey(String deviceId) {
        long sum = 0;
        for (char c : deviceId.toCharArray()) sum += c;
        return (sum & 240) == 0 ? 42 : sum & 240;
    }

    List<JSONObject> of(JSONObject user) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject i : list(ids))
            if (i.optString("serverType").equals(user.optString("serverType")) && i.optString("userId").equals(user.optString("userId"))) l.add(i);
        return l;
    }

    synchronized Object answer(String path, Map<String, String> q, HttpExchange x, String body) throws Exception {
        JSONObject in = new JSONObject(body), ok = new JSONObject().put("status", "OK"), me = find(ids, "authToken", in.optString("authToken", null));
        JSONArray out = new JSONArray();
        String device = in.optString("deviceId"), call = path.substring(5);
        if (call.equals("registerIdentity")) {
            in.put("licenseType", in.optLong("licenseType") / subKey(device)).put("authToken", UUID.randomUUID().toString());
            for (JSONObject i : of(in)) if (i.optString("deviceId").equals(device)) ids.remove(list(ids).indexOf(i));
            ids.put(in);
            return ok.put("authToken", in.getString("authToken"));
        }
        if (call.equals("startTrial")) {
            long feature = in.getLong("feature") / subKey(device), ends = System.currentTimeMillis() / 1000 + all.data.getJSONObject("nuvue").getLong("trialDays") * 86400;
            for (JSONObject t : list(trials))
                if (t.getString("deviceId").equals(device) && t.getLong("feature") == feature) return new JSONObject().put("status", "TRIAL_USED");
            trials.put(new JSONObject().put("deviceId", device).put("feature", feature).put("ends", ends));
            return ok.put("ends", ends);
        }
        if (call.equals("getTrials")) {
            for (JSONObject t : list(trials)) if (t.getString("deviceId").equals(device)) out.put(copy(t, "deviceId"));
            return ok.put("trials", out);
        }
        if (me == null) return new JSONObject().put("status", "INVALID_TOKEN");
        if (call.equals("unregisterIdentity")) {
            ids.remove(list(ids).indexOf(me));
            return ok;
        }
        for (JSONObject u : list(in.getJSONArray("users"))) {
            long lic = 0;
            String result = "NOT_REGISTERED";
            for (JSONObject i : of(u)) {
                lic = Math.max(lic, i.getLong("licenseType"));
                if (call.equals("sendMessage") && !i.optString("gcmRegId").isEmpty()) {
                    pushes.add(new JSONObject().put("to", i.getString("gcmRegId")).put("type", "user_message").put("sender_user_id", me.getString("userId"))
                            .put("sender_server_type", me.optString("serverType")).put("message", in.getString("message")).put("time", Long.toString(System.currentTimeMillis() / 1000)));
                    result = "OK";
                }
            }
            out.put(call.equals("sendMessage") ? new JSONObject().put("result", result) : new JSONObject().put("licenseType", lic));
        }
        return ok.put("users", out);
    }
}
