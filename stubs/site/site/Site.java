package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site replacement: a small stand-in for the site the app talks to, which can't be had here.
 * It serves the HTTP API (POST /api/METHOD), ajax.php, the web pages the app opens in its
 * WebViews (/login, /list/, /profile, /user/LOGIN) and the placeholder images; the chat
 * WebSocket is ChatServer. Accounts are read from users.txt, debug reports are appended to a file.
 * Run: see README (settings site.host, site.port, site.wsPort, site.reports).
 */
public class Site {
    public static final String DAEMON_ROOM = "daemon";

    static class User {
        String login, pass, nickname, streamName;
        boolean live;
    }

    static class Session {
        String id = UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString().replace("-", "");
        User user;
    }

    static class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<String> reports = new CopyOnWriteArrayList<>();
    final File dir;
    final File reportFile;
    final String host;
    String base;
    HttpServer http;
    public ChatServer chat;

    public Site(File dir, String host, File reportFile) throws IOException {
        this.dir = dir;
        this.host = host;
        this.reportFile = reportFile;
        for (String line : Files.readAllLines(new File(dir, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 5) continue;
            User u = new User();
            u.login = f[0];
            u.pass = f[1];
            u.nickname = f[2];
            u.streamName = f[3];
            u.live = "1".equals(f[4]);
            users.put(u.login, u);
        }
    }

    public void start(int port, int wsPort, int pingSeconds) throws Exception {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        base = "http://" + host + ":" + http.getAddress().getPort();
        chat = new ChatServer(this, new InetSocketAddress(host, wsPort), pingSeconds);
        chat.begin();
    }

    public void stop() throws Exception {
        http.stop(0);
        chat.end();
    }

    public String uri() {
        return base;
    }

    public static void main(String[] args) throws Exception {
        Site site = new Site(new File(System.getProperty("site.dir", "stubs/site")),
                System.getProperty("site.host", "localhost"),
                new File(System.getProperty("site.reports", "target/debug-reports.txt")));
        site.start(Integer.getInteger("site.port", 8080), Integer.getInteger("site.wsPort", 8081), Integer.getInteger("site.ping", 30));
        System.out.println("Site: " + site.uri() + ", chat: " + site.chat.uri() + ", debug reports: " + site.reportFile.getAbsolutePath());
    }

    // ---- sessions and users

    Session session(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String c : cookieHeader.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("callenor")) return sessions.get(kv[1]);
        }
        return null;
    }

    Session newSession() {
        Session s = new Session();
        sessions.put(s.id, s);
        return s;
    }

    String avatar(User u) {
        return base + "/img/avatar/" + u.login + ".png";
    }

    JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("login", u.login).put("pass", u.pass).put("uid", u.login)
                .put("nickname", u.nickname).put("avatar", avatar(u));
    }

    String rtmp(User u) {
        return "rtmp://" + host + "/live/" + u.login;
    }

    // ---- API methods, shared by /api/METHOD and ajax.php

    JSONObject call(String method, Map<String, String> p, Session s) throws ApiError, JSONException {
        User u = (s != null) ? s.user : null;
        switch (method) {
            case "auth": {
                if (s == null) s = newSession();
                // an empty, unknown or wrong login is a guest: the app then opens the login page
                User found = users.get(p.getOrDefault("login", ""));
                s.user = (found != null && found.pass.equals(p.get("pass"))) ? found : null;
                JSONObject data = new JSONObject().put("ws_uri", chat.uri()).put("session", s.id)
                        .put("token", s.token).put("daemonAlias", DAEMON_ROOM);
                if (s.user != null) data.put("user", userJson(s.user));
                return data;
            }
            case "logout":
                if (s == null) throw new ApiError("Сессия не найдена");
                s.user = null;
                return new JSONObject();
            case "player": {
                User owner = users.get(p.getOrDefault("stream_alias", ""));
                if (owner == null || !owner.live) throw new ApiError("Трансляция не найдена или не запущена");
                JSONObject ownerJson = new JSONObject().put("nickname", owner.nickname).put("avatar", avatar(owner))
                        .put("link", base + "/user/" + owner.login);
                return new JSONObject().put("alias", owner.login).put("name", owner.streamName)
                        .put("rtmp", new JSONObject().put("uri", rtmp(owner))).put("owner", ownerJson);
            }
            case "stream":
                if (u == null) throw new ApiError("<a href='/login'>Войдите</a>, чтобы начать трансляцию");
                u.live = true;
                chat.publish(u.login);
                return new JSONObject().put("alias", u.login).put("name", u.streamName)
                        .put("rtmp", new JSONObject().put("uri", rtmp(u)));
            case "ban":
                if (u == null || !u.login.equals(p.get("room"))) throw new ApiError("Банить может только владелец трансляции");
                if (!chat.ban(u.login, p.getOrDefault("client_id", ""))) throw new ApiError("Пользователь не найден в чате");
                return new JSONObject();
            case "debug":
                String mess = p.getOrDefault("mess", "");
                reports.add(mess);
                try (FileWriter w = new FileWriter(reportFile, StandardCharsets.UTF_8, true)) {
                    w.write("---- " + new java.util.Date() + "\n" + mess + "\n");
                } catch (IOException e) {
                    throw new ApiError("Отчет не сохранен: " + e.getMessage());
                }
                return new JSONObject();
            default:
                return null;
        }
    }

    // ---- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Session s = session(ex.getRequestHeaders().getFirst("Cookie"));
            Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.startsWith("/api/")) {
                JSONObject reply = new JSONObject().put("error", "");
                try {
                    JSONObject data = call(path.substring(5), p, s);
                    if (data == null) throw new ApiError("Неизвестный метод");
                    reply.put("data", data);
                } catch (ApiError e) {
                    reply.put("error", e.getMessage());
                }
                send(ex, 200, "application/json", reply.toString());
            } else if (path.equals("/ajax.php")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                JSONObject reply = new JSONObject();
                try {
                    JSONObject data = call(q.getOrDefault("f", ""), p, s);
                    reply.put("res", data == null ? "0" : true).put("data", data);
                } catch (ApiError e) {
                    reply.put("res", new JSONArray().put(e.getMessage()));
                }
                send(ex, 200, "application/json", reply.toString());
            } else if (path.startsWith("/img/")) {
                byte[] img = Files.readAllBytes(new File(dir, path.startsWith("/img/smile/") ? "smile.png" : "avatar.png").toPath());
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, img.length);
                ex.getResponseBody().write(img);
                ex.close();
            } else {
                if (s == null) {
                    s = newSession();
                    ex.getResponseHeaders().add("Set-Cookie", "callenor=" + s.id + "; path=/");
                }
                String page = Pages.page(this, path, p, s);
                if (page == null) send(ex, 404, "text/html; charset=utf-8", Pages.html("Не найдено", "Страница не найдена"));
                else send(ex, 200, "text/html; charset=utf-8", page);
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    List<User> liveStreams() {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.live) list.add(u);
        return list;
    }
}
