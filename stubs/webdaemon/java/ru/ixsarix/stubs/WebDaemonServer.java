// Stand-in for the SDUKT platform's WebDaemon HTTP server (the operator's, not to be had here): the
// commands that WebDaemonClient calls, on loopback, over the data file webdaemon.json (tariffs by
// prefix, PIN accounts with balance and tags, per-id config and pending updates, a rom file).
// Sessions grant quota from the balance; received CDRs and files are kept for the caller to read.
package ru.ixsarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the client's HTTPS requests from the JSON loaded in the constructor, which fills ${NAME}
 * placeholders (SELF, this server's own URL, is known only once the socket is bound) and makes or
 * reuses a self-signed PKCS12 store that it also sets as the JVM's trust store. Each /daemon/
 * request is parsed from its query and dispatched on cmd while holding the server's lock. The
 * handler's {status, body} pair is then written out, with 204 sending no body and any
 * JSONException becoming 400. Handlers change data in place (balances, tags, pending updates) and
 * keep the reserved cost per session key, while /rom/ sends files from dir/rom by their last path
 * name.
 */
public class WebDaemonServer implements AutoCloseable {
    private final File dir;
    private final JSONObject data;
    private final HttpsServer http;
    private final Map<String, Integer> reserved = new HashMap<>();    // session (id/pin/numB) -> cost reserved
    public final List<JSONObject> calls = new ArrayList<>();          // received CDRs
    public final Map<String, byte[]> files = new LinkedHashMap<>();  // received files by name
    public final Map<Long, JSONObject> touches = new HashMap<>();     // last touch by id

    /** Serves dir/webdaemon.json on 127.0.0.1 (port 0: any free one); "${NAME}" in it takes vars' values. */
    public WebDaemonServer(File dir, int port, Map<String, String> vars) throws IOException, JSONException {
        this.dir = dir;
        String text = new String(Files.readAllBytes(new File(dir, "webdaemon.json").toPath()), StandardCharsets.UTF_8);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls(new File(dir, "../../target/webdaemon.p12"))));
        Map<String, String> all = new HashMap<>(vars);
        all.put("SELF", url());
        for (Map.Entry<String, String> v : all.entrySet()) text = text.replace("${" + v.getKey() + "}", v.getValue());
        data = new JSONObject(text);
        http.createContext("/daemon/", this::handle);
        http.createContext("/rom/", this::rom);
        http.start();
    }

    public String url() { return "https://127.0.0.1:" + http.getAddress().getPort(); }

    // The platform speaks HTTPS; a self-signed certificate for 127.0.0.1, made once with the JDK's
    // keytool, serves, and the JVM that runs this server takes its store as the trust store.
    private static SSLContext tls(File store) throws IOException {
        try {
            if (!store.exists()) {
                store.getParentFile().mkdirs();
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                        store.getPath(), "-storetype", "PKCS12", "-storepass", "webdaemon", "-alias", "webdaemon", "-keyalg", "RSA",
                        "-dname", "CN=127.0.0.1", "-validity", "3650", "-ext", "san=ip:127.0.0.1").inheritIO().start();
                if (p.waitFor() != 0) throw new IOException("keytool failed");
            }
            System.setProperty("javax.net.ssl.trustStore", store.getCanonicalPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "webdaemon");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, "webdaemon".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "webdaemon".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public JSONObject data() { return data; }

    @Override
    public void close() { http.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        try {
            serve(x);
        } catch (JSONException e) {
            x.sendResponseHeaders(400, -1);
            x.close();
        }
    }

    private void serve(HttpExchange x) throws IOException, JSONException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] body = x.getRequestBody().readAllBytes();
        boolean post = x.getRequestMethod().equals("POST");
        String cmd = q.getOrDefault("cmd", "");
        long id = Long.parseLong(q.getOrDefault("id", "0"));
        JSONObject device = data.getJSONObject("devices").optJSONObject(String.valueOf(id));
        Object[] r;
        synchronized (this) {
            if (cmd.isEmpty()) r = ok(new JSONObject().put("Info", data.getJSONObject("info")));
            else if (!cmd.equals("pin") && device == null) r = error(404, "Unknown id " + id);
            else switch (cmd) {
                case "touch": r = touch(id, device, new JSONObject(new String(body, StandardCharsets.UTF_8))); break;
                case "config": r = post ? confirm(device, new JSONObject(new String(body, StandardCharsets.UTF_8)))
                        : config(device, q.getOrDefault("opt", "ALL")); break;
                case "tariff": r = tariff(device, q.getOrDefault("numB", "")); break;
                case "pin": r = post ? saveTag(q.getOrDefault("pin", ""), q.getOrDefault("tag", "")) : pin(q.getOrDefault("pin", "")); break;
                case "session": r = session(id, q); break;
                case "call": r = call(new JSONObject(new String(body, StandardCharsets.UTF_8))); break;
                case "push": files.put(q.getOrDefault("fn", "file"), body); r = new Object[] {201, new JSONObject().put("ResultText", "Created")}; break;
                case "pull": r = pull(device, q.getOrDefault("type", ""), q.getOrDefault("ver", "")); break;
                default: r = error(400, "Unknown command " + cmd);
            }
        }
        int code = (Integer) r[0];
        byte[] out = r[1] == null ? new byte[0] : r[1].toString().getBytes(StandardCharsets.UTF_8);
        if (code != 204) x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(code, code == 204 ? -1 : out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object[] ok(JSONObject j) throws JSONException { return new Object[] {200, j.put("ResultCode", 200).put("ResultText", "OK")}; }

    private static Object[] error(int code, String text) throws JSONException { return new Object[] {code, new JSONObject().put("ResultCode", code).put("ResultText", text)}; }

    private Object[] touch(long id, JSONObject device, JSONObject body) throws JSONException {
        touches.put(id, body.optJSONObject("Touch"));
        return ok(new JSONObject().put("Updates", device.optJSONArray("updates") != null ? device.getJSONArray("updates") : new JSONArray()));
    }

    private Object[] config(JSONObject device, String opt) throws JSONException {
        JSONObject all = device.getJSONObject("config"), out = new JSONObject();
        for (java.util.Iterator<String> i = all.keys(); i.hasNext(); ) {
            String part = i.next();
            if (opt.equals("ALL") || List.of(opt.split(",")).contains(part)) out.put(part, all.get(part));
        }
        return ok(new JSONObject().put("Config", out));
    }

    // "Updated" confirms the parts: they are no longer pending
    private Object[] confirm(JSONObject device, JSONObject body) throws JSONException {
        JSONArray done = body.optJSONArray("Updated"), pending = device.optJSONArray("updates"), left = new JSONArray();
        if (pending != null) for (int i = 0; i < pending.length(); i++)
            if (!contains(done, pending.getString(i))) left.put(pending.getString(i));
        device.put("updates", left);
        return new Object[] {202, new JSONObject().put("ResultText", "Accepted")};
    }

    private static boolean contains(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(s)) return true;
        return false;
    }

    private JSONObject tariffOf(String numB) throws JSONException {
        JSONObject best = null;
        JSONArray tariffs = data.getJSONArray("tariffs");
        for (int i = 0; i < tariffs.length(); i++) {
            JSONObject t = tariffs.getJSONObject(i);
            if (numB.startsWith(t.getString("prefix")) && (best == null || t.getString("prefix").length() > best.getString("prefix").length())) best = t;
        }
        return best;
    }

    private Object[] tariff(JSONObject device, String numB) throws JSONException {
        JSONObject t = tariffOf(numB);
        if (t == null) return error(404, "No tariff for " + numB);
        return ok(new JSONObject().put("zone", t.getInt("zone")).put("calltype", t.getInt("calltype"))
                .put("cost", t.getInt("cost")).put("interval", t.getInt("interval")).put("numA", device.optString("numA")));
    }

    // "*TAG" finds the account by a tag saved for it
    private JSONObject account(String pin) throws JSONException {
        JSONArray pins = data.getJSONArray("pins");
        for (int i = 0; i < pins.length(); i++) {
            JSONObject p = pins.getJSONObject(i);
            if (p.getString("pin").equals(pin) || (pin.startsWith("*") && contains(p.getJSONArray("tags"), pin.substring(1)))) return p;
        }
        return null;
    }

    private Object[] pin(String pin) throws JSONException {
        JSONObject a = account(pin);
        return a == null ? error(404, "Unknown PIN") : ok(new JSONObject().put("account", a.getLong("account")).put("balance", a.getInt("balance")));
    }

    private Object[] saveTag(String pin, String tag) throws JSONException {
        JSONObject a = account(pin);
        if (a == null) return error(404, "Unknown PIN");
        if (account("*" + tag) != null) return error(300, "Tag exists");
        a.getJSONArray("tags").put(tag);
        return new Object[] {204, null};
    }

    // create / update (upd=1) reserve one tariff interval from the balance and grant its seconds;
    // terminate (used=N) charges the started intervals of the used seconds
    private Object[] session(long id, Map<String, String> q) throws JSONException {
        JSONObject a = account(q.getOrDefault("pin", "")), t = tariffOf(q.getOrDefault("numB", ""));
        if (a == null || t == null) return error(404, a == null ? "Unknown PIN" : "No tariff");
        String key = id + "/" + a.getLong("account") + "/" + q.get("numB");
        int cost = t.getInt("cost"), interval = t.getInt("interval"), balance = a.getInt("balance");
        if (q.containsKey("used")) {
            int used = Integer.parseInt(q.get("used"));
            reserved.remove(key);
            a.put("balance", balance - (used + interval - 1) / interval * cost);
            return ok(new JSONObject().put("account", a.getLong("account")).put("balance", a.getInt("balance")));
        }
        int held = q.containsKey("upd") ? reserved.getOrDefault(key, 0) : 0;
        if (balance - held < cost) return ok(new JSONObject().put("quota", 0).put("final", true));
        reserved.put(key, held + cost);
        return ok(new JSONObject().put("quota", interval).put("final", balance - held - cost < cost));
    }

    private Object[] call(JSONObject body) throws JSONException {
        JSONArray list = body.getJSONArray("Calls");
        for (int i = 0; i < list.length(); i++) calls.add(list.getJSONObject(i));
        return ok(new JSONObject().put("Count", list.length()));
    }

    private Object[] pull(JSONObject device, String type, String ver) throws JSONException {
        JSONObject rom = data.getJSONObject("rom");
        if (!type.equals("rom") || !rom.getString("version").equals(ver)) return error(404, "No " + type + " " + ver);
        JSONArray pending = device.optJSONArray("updates"), left = new JSONArray();
        if (pending != null) for (int i = 0; i < pending.length(); i++) if (!pending.getString(i).startsWith("rom")) left.put(pending.get(i));
        device.put("updates", left);
        File f = new File(dir, rom.getString("file"));
        return ok(new JSONObject().put("Path", "/rom/" + f.getName()).put("Size", f.length()));
    }

    private void rom(HttpExchange x) throws IOException {
        File f = new File(dir, "rom/" + new File(x.getRequestURI().getPath()).getName());
        byte[] out = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        x.sendResponseHeaders(f.isFile() ? 200 : 404, out.length == 0 ? -1 : out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }
}
