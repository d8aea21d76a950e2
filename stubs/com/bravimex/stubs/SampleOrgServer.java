// Stand-in for the maker's account, cloud, token and market servers (accounts|cloud|tokens|market.sampleorg.example).
// Tests reach it through the hosts file stubs/hosts and a self-signed key; it keeps everything in memory.
package com.bravimex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SampleOrgServer {
    private static final String[][] SAMPLE_APPS = {
            // name, description, package, id, category (newest first)
            {"Sample Paint", "A simple drawing app.", "com.sampleorg.paint", "2001", "Productivity"},
            {"Sample Chess", "Chess against the device or a friend.", "com.sampleorg.chess", "2002", "Games"},
            {"Sample Notes", "Notes that sync to your account.", "com.sampleorg.notes", "2003", "Productivity"},
            {"Sample Blocks", "A falling blocks puzzle.", "com.sampleorg.blocks", "2004", "Games"}};

    private static boolean started = false;
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> sessions = new HashMap<>(); // "sida|sidb" -> user
    private static final Map<String, Boolean> premium = new HashMap<>();
    private static final Map<String, TreeMap<String, String[]>> files = new HashMap<>(); // "user|app" -> name -> {base64, time}
    private static final List<Map<String, String>> marketPosts = new ArrayList<>();
    private static final Map<String, String> latestVersions = new HashMap<>();

    public static synchronized void start() {
        if (started)
            return;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            serve(ssl, 443, SampleOrgServer::handleMain);
            serve(ssl, 2728, SampleOrgServer::handleCloud);
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    private static void serve(SSLContext ssl, int port, HttpHandler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sampleorg-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /*
        Test accessors
     */
    public static synchronized List<Map<String, String>> marketPosts() {
        return new ArrayList<>(marketPosts);
    }

    public static synchronized void setPremium(String user, boolean isPremium) {
        premium.put(user, isPremium);
    }

    public static synchronized boolean isPremium(String user) {
        return Boolean.TRUE.equals(premium.get(user));
    }

    public static synchronized void setLatestVersion(String id, String version) {
        latestVersions.put(id, version);
    }

    /** Decoded content of a cloud file, or null. */
    public static synchronized String cloudFile(String user, String app, String name) {
        TreeMap<String, String[]> appFiles = files.get(user + "|" + app);
        String[] f = appFiles == null ? null : appFiles.get(name);
        return f == null ? null : new String(Base64.getDecoder().decode(f[0]), StandardCharsets.UTF_8);
    }

    public static synchronized void reset() {
        passwords.clear();
        sessions.clear();
        premium.clear();
        files.clear();
        marketPosts.clear();
        latestVersions.clear();
    }

    /*
        Requests
     */
    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery() + "&")
                .concat(body).split("&")) {
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
            p.put(k, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static void replyText(HttpExchange ex, String line) throws Exception {
        reply(ex, 200, "text/plain; charset=utf-8", (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void handleMain(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            String answer;
            synchronized (SampleOrgServer.class) {
                if (host.startsWith("tokens.") && path.equals("/gettoken.php")) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB), "png", png);
                    reply(ex, 200, "image/png", png.toByteArray());
                    return;
                }
                if (!path.equals("/api.php")) {
                    reply(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                if (host.startsWith("accounts."))
                    answer = accounts(p);
                else if (host.startsWith("tokens."))
                    answer = "3".equals(p.get("f")) ? new JSONArray().put(new JSONObject()
                            .put("token", UUID.randomUUID().toString().replace("-", ""))).toString() : "-1";
                else if (host.startsWith("market."))
                    answer = market(p);
                else
                    answer = "-1";
            }
            replyText(ex, answer);
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    private static String accounts(Map<String, String> p) throws Exception {
        String f = p.getOrDefault("f", "");
        if (f.equals("2")) {
            String un = p.getOrDefault("un", ""), pw = p.getOrDefault("pw", "");
            if (un.isEmpty() || pw.isEmpty() || !pw.equals(passwords.computeIfAbsent(un, k -> pw)))
                return "-1";
            String a = UUID.randomUUID().toString().replace("-", ""), b = UUID.randomUUID().toString().replace("-", "");
            sessions.put(a + "|" + b, un);
            return new JSONObject().put("s1", a).put("s2", b).toString();
        }
        String user = sessions.get(p.get("s1") + "|" + p.get("s2"));
        if (user == null)
            return "-1";
        if (f.equals("1"))
            return new JSONArray().put(new JSONObject().put("un", user).put("em", user + "@sampleorg.example")
                    .put("bd", "2000-01-01").put("pre", isPremium(user) ? "1" : "0")
                    .put("pp", "0").put("dt", "0").put("bl", "0")).toString();
        if (f.equals("4")) {
            premium.put(user, "1".equals(p.get("ls")));
            return "1";
        }
        return "-1";
    }

    private static String market(Map<String, String> p) throws Exception {
        String f = p.getOrDefault("f", "");
        if (f.equals("version"))
            return latestVersions.getOrDefault(p.get("id"), "");
        if (f.equals("category")) {
            String cat = p.getOrDefault("cat", "").trim();
            JSONArray apps = new JSONArray();
            for (String[] app : SAMPLE_APPS) {
                if (cat.isEmpty() || cat.equalsIgnoreCase(app[4]))
                    apps.put(new JSONObject().put("name", app[0]).put("description", app[1])
                            .put("package", app[2]).put("id", app[3]).put("category", app[4]));
            }
            return apps.toString();
        }
        if (f.equals("feedback") && p.getOrDefault("message", "").trim().isEmpty())
            return "-1";
        if (!f.matches("stat|sale|error|feedback|hit"))
            return "-1";
        marketPosts.add(p);
        return "1";
    }

    private static void handleCloud(HttpExchange ex) {
        try {
            Map<String, String> p = params(ex);
            JSONObject answer = new JSONObject();
            synchronized (SampleOrgServer.class) {
                String user = sessions.get(p.get("a") + "|" + p.get("b"));
                if (user == null) {
                    answer.put("result", "fail").put("reason", "Not signed in!");
                } else {
                    JSONObject r = new JSONObject(new String(Base64.getDecoder().decode(p.getOrDefault("r", "")),
                            StandardCharsets.UTF_8));
                    String m = r.optString("m"), name = r.optString("n");
                    TreeMap<String, String[]> appFiles = files.computeIfAbsent(user + "|" + p.get("n"), k -> new TreeMap<>());
                    long now = System.currentTimeMillis();
                    String[] file = appFiles.get(name);
                    if (m.equals("l")) {
                        answer.put("result", "success").put("data", new JSONArray(appFiles.keySet())).put("time", now);
                    } else if (name.isEmpty()) {
                        answer.put("result", "fail").put("reason", "No file name!");
                    } else if (m.equals("s")) {
                        appFiles.put(name, new String[]{r.optString("c"), String.valueOf(now)});
                        answer.put("result", "success").put("data", name).put("time", now);
                    } else if (file == null && (m.equals("o") || m.equals("d"))) {
                        answer.put("result", "fail").put("reason", "File not found!");
                    } else if (m.equals("o")) {
                        String data = Base64.getEncoder().encodeToString(new JSONObject().put("c", file[0]).toString()
                                .getBytes(StandardCharsets.UTF_8));
                        answer.put("result", "success").put("data", data).put("time", Long.parseLong(file[1]));
                    } else if (m.equals("d")) {
                        appFiles.remove(name);
                        answer.put("result", "success").put("data", name).put("time", now);
                    } else {
                        answer.put("result", "fail").put("reason", "Unknown method!");
                    }
                }
            }
            replyText(ex, answer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }
}
