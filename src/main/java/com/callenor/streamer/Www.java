/*
 * Wraps a WebView so that it can show the site's pages and talk back to the app. The constructor
 * turns on JavaScript, DOM storage and cookies, and exposes a JSHandler as LvMobileAppInterface;
 * that handler passes each page message to the JSMess registered under its type name through onJs.
 * The setSession handler stores Lv.session and Lv.token, and load later reads both. load sets the
 * session cookies, then issues a GET, or a form POST when setPost has supplied fields.
 */
package com.callenor.streamer;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Www {
    /**
     * Page fields for load; while non-null, every load posts them, and load also puts _token into
     * this same map.
     */
    private WebView www = null;
    private CookieManager cookieManager    = null;
    private HashMap<String, String> post;
    private ProgressDialog progressBar;

    public Www(WebView wv) {
        this.www = wv;
        Lv.log("WebView create instance");
        www.getSettings().setJavaScriptEnabled(true);
        // Pages are loaded over http(s); file URLs get no file or cross-origin access
        www.getSettings().setAllowFileAccessFromFileURLs(false);
        www.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // To store data in localStorage
        www.getSettings().setDomStorageEnabled(true);

        www.setWebViewClient(new client());
        www.setWebChromeClient(new clientChrome());

        // API 21 and up enables third-party cookies for this WebView; older versions create the
        // sync manager first and sync it after cookies are enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(wv, true);
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(Lv.mActivity);
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieSyncManager.sync();
        }

        // clear cache once
        if (!Lv.wwwCleanCache) {
            // Setting the flag right after clearing means later instances skip the clear while it
            // stays true.
            www.clearCache(true);
            Lv.wwwCleanCache = true;
            Lv.log("www cache cleaned");
        }

        // Pages send messages by calling LvMobileAppInterface.receiver(type, jsonString); only the
        // @JavascriptInterface method is reachable from script.
        www.addJavascriptInterface(new JSHandler(), "LvMobileAppInterface");

        // set js messages handler
        onJs("setSession", new JSMess(){
            @Override
            public void mess(JSONObject data) {
                // optString gives "" for a missing key, so a message without session empties
                // Lv.session, and the next load then takes its session-expired branch.
                Lv.log("new session: " + data.optString("session"));
                Lv.session = data.optString("session");
                Lv.token   = data.optString("token");
            };
        });

        onJs("logout", new JSMess(){
            @Override
            public void mess(JSONObject data) {
                // Only the auth flag is cleared; the session and token stay set.
                Lv.auth = false;
            };
        });

        // request to start video stream view
        onJs("streamStart", new JSMess(){
            @Override
            public void mess(JSONObject data) {
                // The message data is ignored.
                MainActivity.startStreamView();
            };
        });
    }

    protected class JSHandler {

        @JavascriptInterface
        public void receiver(String type, String message) {
            // The message must parse as a JSON object: receiver("logout", "{}") runs the logout
            // handler, while receiver("logout", "x") only prints the JSONException. An
            // unregistered type is ignored.
            try {
                JSONObject json  = new JSONObject(message);
                JSMess jsMssObj  = jsMessages.get(type);
                if (jsMssObj != null) jsMssObj.mess(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "injectedObject";
        }
    }

    /**
     * mess does nothing by default; each handler overrides it.
     */
    static abstract class JSMess {
        void mess(JSONObject data) {}
    }

    private HashMap<String, JSMess> jsMessages = new HashMap<>();

    /**
     * Registering a name again replaces the earlier handler.
     */
    protected void onJs(String mess, JSMess handler) {
        jsMessages.put(mess, handler);
    }

    private void setCookie(String key, String value) {
        // The path=/ attribute makes the cookie apply to every path under Lv.uri.
        String cookieData = key + "=" + value + "; path=/";
        cookieManager.setCookie(Lv.uri, cookieData);
        Lv.log("Set cookies: " + key + "=" + value);
    }

    public void setPost(HashMap<String, String> post) {
        this.post = post;
    }

    public void load(String uri) {
        // Without a session nothing is loaded; the error is logged and the user is alerted.
        if (!Lv.session.isEmpty()) {
            setCookie("mobileApp", "yes");
            setCookie("callenor", Lv.session) ;
            HashMap<String, String> extraHeaders = new HashMap<>();
            // A relative uri such as "/stream" becomes Lv.uri + "/stream".
            if (!Lv.test(uri, "^http.+"))
                uri = Lv.uri + uri;
            Lv.log("Load www: url " + uri + " , session " + Lv.session);
            if (post == null) {
                www.loadUrl(uri, extraHeaders);
            } else {
                // adding token
                if (!Lv.token.isEmpty())
                    post.put("_token", Lv.token);
                else
                    Lv.alert("Токет не получен");
                // The body is built as key=value&... with only the values URL-encoded, so {a: "b
                // c"} gives "a=b+c&", trailing ampersand included; an entry that fails to encode
                // is left out.
                String data = "";
                for (Map.Entry<String, String> entry : post.entrySet()) {
                    try {
                        data += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8") + "&";
                    } catch (UnsupportedEncodingException e) {
                        Lv.error(e.getMessage());
                    }
                }
                www.postUrl(uri, data.getBytes());
            }
        } else {
            Lv.error("session empty");
            Lv.alert("Сессия истекла");
        }
    }

    private class client extends WebViewClient  {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Lv.mActivity.overlayInner(false, www);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The request-based error callbacks are called only on API 23 and up, and they only
            // log here.
            super.onReceivedError(view, request, error);
            Lv.error("Error: " + error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response){
            super.onReceivedHttpError(view, request, response);
            Lv.error("Error http: " + response.toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default super implementation cancels the load; the error is then logged and
            // shown to the user.
            super.onReceivedSslError(view, handler, error);
            Lv.error("Error ssl: " + error.toString());
            Lv.alert("Ошибка создания защищенного соединения: " + error.toString());
        }
    }

    private class clientChrome extends WebChromeClient {

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // The request is neither granted nor denied here; an alert is only posted to the UI
            // thread.
            Lv.mActivity.runOnUiThread(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    Lv.alert("onPermissionRequest");
                }
            });
        }
    }
}
