/*
 * Starts the loopback stand-ins for all the app's outside servers (the maker's API, plex.tv, Plex
 * Media Servers and players, Emby Connect, Emby servers, SMTP) on free ports from
 * stubs/servers/data.json, points the app's settings (system properties) at them, and stops them.
 */
package localservers;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

public class StandIns {
    public final JSONObject data;
    final long now = System.currentTimeMillis() / 1000;
    final Map<String, List<String>> commands = new ConcurrentHashMap<>();
    final List<Stub> stubs = new ArrayList<>();
    final NuvueApiServer api;
    final PlexTvServer plexTv;
    final EmbyConnectServer connect;
    final GreenMail smtp;

    public StandIns() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servers/data.json")), "UTF-8"));
        stubs.add(api = new NuvueApiServer(this));
        stubs.add(plexTv = new PlexTvServer(this));
        stubs.add(connect = new EmbyConnectServer(this));
        for (JSONObject s : Stub.list(data.getJSONObject("plex").getJSONArray("servers"))) {
            for (JSONObject p : Stub.list(s.getJSONArray("players"))) stubs.add(new PlexPlayer(this, p));
            stubs.add(new PlexMediaServer(this, s));
        }
        for (JSONObject s : Stub.list(data.getJSONObject("emby").getJSONArray("servers"))) stubs.add(new EmbyServer(this, s));
        // Sign-in is turned off, so mail is accepted without the credentials a real SMTP relay may
        // ask for; received mail stays in memory for mails().
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        System.setProperty("nuvue.api.url", api.url + "/api/");
        System.setProperty("plex.tv.url", plexTv.url + "/");
        System.setProperty("emby.connect.url", connect.url + "/service/");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
    }

    /** Commands a Plex player (by machineIdentifier) or an Emby session (by Id) has received, in order. */
    public List<String> commands(String id) {
        return commands.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** Pushes the maker's API has sent for sendMessage: to (gcmRegId), type, sender_user_id, sender_server_type, message, time. */
    public List<JSONObject> pushes() {
        return api.pushes;
    }

    /** The user id that plex.tv or Emby Connect issued a live sign-in token to, or null. */
    public String tokenUser(String token) {
        String user = plexTv.tokens.get(token);
        return user != null ? user : connect.tokens.get(token);
    }

    public MimeMessage[] mails() {
        return smtp.getReceivedMessages();
    }

    public void stop() {
        for (Stub s : stubs) s.stop();
        smtp.stop();
    }
}
