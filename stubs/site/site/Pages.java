package site;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site replacement: the web pages the app opens in its WebViews. A page talks to the app through
 * LvMobileAppInterface.receiver(type, json).
 */
class Pages {

    static String page(Site site, String path, Map<String, String> form, Site.Session s) throws JSONException {
        if (path.equals("/login")) {
            String message = "";
            if (form.containsKey("login")) {
                Site.User u = site.users.get(form.get("login"));
                if (u != null && u.pass.equals(form.get("pass"))) s.user = u;
                else message = "<p>Неверный логин или пароль</p>";
            }
            if (s.user == null) {
                return html("Вход", message + "<form method='post' action='/login'>"
                        + "<input name='login' placeholder='Логин'><input name='pass' type='password' placeholder='Пароль'>"
                        + "<button>Войти</button></form>");
            }
            JSONObject session = new JSONObject().put("session", s.id).put("token", s.token);
            return html("Вход", "<p>Вы вошли как " + esc(s.user.nickname) + "</p><script>"
                    + "LvMobileAppInterface.receiver('setSession', " + JSONObject.quote(session.toString()) + ");"
                    + "LvMobileAppInterface.receiver('user', " + JSONObject.quote(site.userJson(s.user).toString()) + ");"
                    + "</script>");
        }
        if (path.equals("/list/")) {
            JSONArray streams = new JSONArray();
            StringBuilder list = new StringBuilder();
            for (Site.User u : site.liveStreams()) {
                list.append("<li><a href='#' onclick='play(").append(streams.length()).append(")'>")
                        .append(esc(u.streamName)).append("</a> — ").append(esc(u.nickname)).append("</li>");
                streams.put(new JSONObject().put("alias", u.login).put("type", "rtmp").put("url", site.rtmp(u)));
            }
            return html("Трансляции", "<ul>" + list + "</ul>"
                    + "<button onclick=\"LvMobileAppInterface.receiver('streamStart', '{}')\">Начать трансляцию</button>"
                    + "<script>var streams = " + streams + ";"
                    + "function play(i) { LvMobileAppInterface.receiver('streamClick', JSON.stringify(streams[i])); }</script>");
        }
        if (path.equals("/profile")) {
            if (s.user == null) return html("Профиль", "<a href='/login'>Войдите в аккаунт</a>");
            return html("Профиль", "<img src='" + site.avatar(s.user) + "'><h2>" + esc(s.user.nickname) + "</h2>"
                    + "<p>Трансляция: " + esc(s.user.streamName) + "</p>"
                    + "<button onclick=\"fetch('/api/logout', {method: 'POST'}).then(function() {"
                    + " LvMobileAppInterface.receiver('logout', '{}'); location.href = '/login'; })\">Выйти</button>");
        }
        if (path.startsWith("/user/")) {
            Site.User u = site.users.get(path.substring(6));
            if (u == null) return null;
            return html(u.nickname, "<img src='" + site.avatar(u) + "'><h2>" + esc(u.nickname) + "</h2>"
                    + "<p>" + esc(u.streamName) + (u.live ? " — в эфире" : " — не в эфире") + "</p>");
        }
        return null;
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
