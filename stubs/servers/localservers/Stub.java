/*
 * Shared plumbing of the loopback stand-ins for the app's outside servers: an HTTP server on a free
 * loopback port, request parsing, XML/JSON/PNG replies, hashes.
 */
package localservers;

import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.*;

abstract class Stub implements HttpHandler {
    final StandIns all;
    final HttpServer http;
    final String url;

    Stub(StandIns all) throws Exception {
        this.all = all;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The reply: an Integer status, XML (String), JSON, PNG bytes, or {status, reply}. */
    abstract Object answer(String path, Map<String, String> q, HttpExchange x, String body) throws Exception;

    public void handle(HttpExchange x) {
        try {
            int code = 200;
            byte[] out = new byte[0];
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), type = header(x, "Content-Type");
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) q.putAll(query(body));
            Object r = answer(x.getRequestURI().getPath(), q, x, body);
            if (r instanceof Object[]) { code = (Integer) ((Object[]) r)[0]; r = ((Object[]) r)[1]; }
            if (r instanceof Integer) code = (Integer) r;
            else out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "image/png" : r instanceof String ? "text/xml; charset=utf-8" : "application/json");
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignore) {}
        }
        x.close();
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    static String header(HttpExchange x, String name) {
        return x.getRequestHeaders().getFirst(name);
    }

    /** An XML element with the plain values of attrs as attributes; inner null gives an empty element. */
    static String el(String name, JSONObject attrs, String inner) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (String k : attrs.keySet())
            if (!(attrs.opt(k) instanceof JSONObject || attrs.opt(k) instanceof JSONArray))
                b.append(' ').append(k).append("=\"").append(attrs.opt(k).toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
        return inner == null ? b + "/>" : b + ">" + inner + "</" + name + ">";
    }

    static JSONObject copy(JSONObject o, String... drop) throws Exception {
        JSONObject c = new JSONObject(o.toString());
        for (String k : drop) c.remove(k);
        return c;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static JSONObject find(JSONArray a, String key, String value) {
        for (JSONObject o : list(a)) if (value != null && value.equalsIgnoreCase(o.optString(key))) return o;
        return null;
    }

    static boolean has(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(v)) return true;
        return false;
    }

    static String hash(String alg, String s) throws Exception {
        byte[] d = MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
    }

    /** A plain picture of the asked size, coloured from what it shows. */
    static byte[] png(String w, String h, String seed) throws Exception {
        // Real image servers return the stored artwork; this one always draws one solid colour
        // from the seed's hash, 128 pixels a side when a size is missing or unreadable, capped at
        // 1000.
        BufferedImage img = new BufferedImage(Math.min(num(w, 128), 1000), Math.min(num(h, 128), 1000), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(seed.hashCode() & 0xffffff));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static int num(String s, int dflt) {
        try { return Integer.parseInt(s); } catch (Exception e) { return dflt; }
    }

    void stop() {
        http.stop(0);
    }
}
