/*
 * Sends form-encoded POST requests to the site's "/api/<method>" endpoint or to "ajax.php" and
 * turns their JSON replies into success or error callbacks. Parameters are collected with set()
 * and copied into the request when exec() or ajax() runs. The stored session becomes a cookie, and
 * the stored token is added as a "_token" field by exec(). An overlay on the attached activity is
 * shown while a request runs and hidden when it completes or fails. The last reply's "data", error
 * text and error code are kept in public fields.
 */
package com.callenor.streamer;

import android.text.Html;
import android.text.Spanned;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API
 */
public class Api {
    /**
     * POST parameters for the next request; set() writes here, and exec() and ajax() copy it into
     * RequestParams.
     */
    private Map<String, String> p = new HashMap<String, String>(); // post data
    private String urlApi = "";
    private String urlAjax = "";
    LvActivity activity = null; // activity

    private String call = null;
    private String overlayTitle = null; // глобальная настройка для всех вызовов

    // Коды ошибок
    public JSONObject data = null; // если неизвестно заранее, какие данные ожидаются
    public String error = null;
    public String error_code = null;

    // Http client
    AsyncHttpClient client;

    // Cookie store
    PersistentCookieStore myCookieStore;

    /**
     * Base URLs are built from Lv.uri once, so changing Lv.uri later does not affect an existing
     * instance.
     */
    public Api() {
        urlApi = Lv.uri + "/api";
        urlAjax = Lv.uri + "/ajax.php";

        // Arguments: no NoHttpResponseException workaround, port 80 for http and port 443 for
        // https; the timeout below is 10000 ms, i.e. 10 seconds.
        client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(10000);
        client.setUserAgent(Lv.userAgent);

        // Init cookies
        myCookieStore = new PersistentCookieStore(Lv.mContext);
        // Stored cookies are wiped on every construction, so a request carries only the session
        // cookie that exec() or ajax() adds.
        myCookieStore.clear();

        if (!Lv.authBasic.isEmpty()) {
            // The limit of 2 keeps any later colons in the password, e.g. "user:pa:ss" gives
            // "user" and "pa:ss".
            String[] aB = Lv.authBasic.split(":", 2);
            Lv.log(aB);
            client.setBasicAuth( aB[0], aB[1]);
        }

        client.setCookieStore(myCookieStore);
    }
    public void setActivity(LvActivity a) {
        activity = a;
    }

    /**
     * success receives the reply's "data" object, which can be null; error receives a readable
     * message.
     */
    interface ApiResult {
        public void success(JSONObject data);
        public void error(String mess);
    }

    // Задает заголовок оверлея для всех запросов
    public void title(String t) {
        overlayTitle = t;
    }

    /**
     * Первый - основной метод
     * string url - метод запроса (login, user, ...)
     */
    public void exec(String url, final ApiResult a) {
        // The overlay stays up until onSuccess or netError hides it.
        overlay(true, overlayTitle);

        // Set session if exists
        if (Lv.session.length()>0) {
            Lv.log("set session: " + Lv.session);
            setCookie("callenor", Lv.session);
        }

        // The method name is appended to the API base, e.g. "login" yields Lv.uri + "/api/login".
        urlApi += "/" + url;

        final RequestParams params = new RequestParams(p);
        if (Lv.token.length()>0) {
            Lv.log("add token to post: " + Lv.token);
            params.add("_token", Lv.token);
        }

        Lv.log("API:" + urlApi);
        Lv.log(params);

        client.post(urlApi, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jdata) {
                Lv.log("Api onSuccess");
                Lv.log(jdata.toString());
                overlay(false);
                try {
                    // Ошибки
                    error = jdata.get("error").toString();
                    error_code = jdata.get("error").toString();
                    data = jdata.optJSONObject("data");

                    if (error.length() == 0) {
                        // All where ok
                        a.success(data);
                    } else {
                        a.error(error);
                        Lv.error(error);
                    }
                } catch (JSONException e) {
                    a.error(e.getMessage());
                    Lv.error(e);
                }
            }

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                // Both failure overloads, for text and for JSON bodies, go through netError, which
                // also hides the overlay.
                netError(t, statusCode, a);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                netError(e, statusCode, a);
            }
        });
    }

    /**
     * Делает запрос через ajax.php
     */
    public void ajax(String a, final ApiResult ar) {
        // Unlike exec(), no "_token" field is added here.
        overlay(true, overlayTitle);

        // Set session if exists
        if (Lv.session.length()>0) {
            setCookie("callenor", Lv.session);
        }
        String url;
        // A bare function name is wrapped in a callenor call, e.g. "streams" gives
        // "cl=callenor&f=streams&params=%7Bpost%7D". Anything else is used as a ready query string.
        if (Lv.test(a, "^[a-z0-9_]+$")) {
            String post = "{post}";
            url = "cl=livacha&f="+ a + "&params=" + URLEncoder.encode(post);
        } else {
            url = a;
        }
        // The query string is appended to ajax.php, while the parameters in p travel as the POST
        // body.
        url = urlAjax + "?" + url;

        Lv.log("Ajax req: " + url);
        Lv.log(p);
        final RequestParams params = new RequestParams(p);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jdata) {
                Lv.log(jdata.toString());
                overlay(false);
                try {
                    data = jdata.optJSONObject("data");
                    // "res" is read as an array and as a string because its type varies by call:
                    // an array lists error messages.
                    JSONArray allres = jdata.optJSONArray("res");
                    String sres = jdata.optString("res");
                    if (allres!=null) {
                        Lv.log("Array");
                        error = allres.join("\n");
                        error_code = "1";
                    }
                    // Read as (sres non-null and equal to "0") or "res" null or missing, so both
                    // "res": 0 and a reply without "res" give the generic error.
                    if (sres!=null && "0".equals(sres) || jdata.isNull("res")) {
                        error_code = "1";
                        error = "Ошибка";
                    }

                    // Any non-empty error_code counts as a failure; Html.fromHtml strips markup,
                    // so "<b>Bad</b>" reaches the callback as "Bad".
                    if (error_code!=null && !error_code.isEmpty()) {
                        Spanned text = Html.fromHtml(error);
                        ar.error(text.toString());
                    } else {
                        ar.success(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                overlay(false);
                netError(t, statusCode, ar);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject error) {
                overlay(false);
                netError(e, statusCode, ar);
            }

        });
    }

    /**
     * Builds the user message from the HTTP status code and the throwable's message, hides the
     * overlay and logs the same details.
     */
    private void netError(Throwable t, int code, ApiResult a) {
        overlay(false);
        String m = "Ошибка сети, проверьте соединение. Code: " + code + ", message: " + t.getMessage();
        a.error(m);
        Lv.error("Api connection error: code: " + code+ ", " + t.getMessage());
    }

    /**
     * Domain Lv.domain and path "/" make the cookie apply to every path on that domain.
     */
    private void setCookie(String key, String value) {
        BasicClientCookie cookie = new BasicClientCookie(key, value);
        cookie.setDomain(Lv.domain);
        cookie.setPath("/");

        myCookieStore.addCookie(cookie);
    }

    /**
     * setActivity() must be called first; without an activity no overlay is shown and an error is
     * only logged.
     */
    private void overlay(Boolean enable, String title) {
        if (activity !=null) {
            activity.overlay(enable, title);
        } else {
            Lv.error("No activity");
        }
    }
    /**
     * Used to hide the overlay, so the title is empty.
     */
    private void overlay(Boolean enable) {
        this.overlay(enable, "");
    }

    /**
     * A repeated key replaces the earlier value; it takes effect only if called before exec() or
     * ajax().
     */
    public void set(String k, String v) {
        p.put(k, v);
    }

}
