package com.callenor.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Tests the link between the site's pages and the app. Messages from a page go through
 * LvMobileAppInterface into Lv's session fields. Www loads pages with the session cookies.
 * Api.ajax calls go to the site replacement, and each call's reply is added in order to a shared
 * list.
 */
public class BridgeTest extends LvTest {

    @Test
    public void pageMessagesAndLoads() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh LoginActivity with an empty session shows the session-expired alert.
        assertEquals("Сессия истекла", alertText());

        page(login.loginWeb, "setSession", "{\"session\":\"s1\",\"token\":\"t1\"}");
        // An unknown message type and broken JSON are both ignored, so only the first setSession
        // counts.
        page(login.loginWeb, "unknown", "{\"session\":\"s2\"}");
        page(login.loginWeb, "setSession", "{bad json");
        assertEquals("s1", Lv.session);
        assertEquals("t1", Lv.token);

        new Www(login.loginWeb).load("/login");
        assertEquals(site.uri() + "/login", shadowOf(login.loginWeb).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(site.uri());
        assertTrue(cookies.contains("callenor=s1"));
        assertTrue(cookies.contains("mobileApp=yes"));
    }

    /**
     * Each ajax call adds one entry, so results.get(i) is the reply to the i-th call.
     */
    private final List<String> results = new ArrayList<>();

    private void ajax(String call, String key, String value) throws Exception {
        Api api = new Api();
        api.set(key, value);
        api.ajax(call, new Api.ApiResult() {
            @Override
            public void success(JSONObject data) {
                results.add("data " + data.optString("name"));
            }

            @Override
            public void error(String mess) {
                results.add("error " + mess);
            }
        });
        // The test waits until this call has added its entry, which keeps the list in call order.
        int size = results.size();
        idleUntil(() -> results.size() > size);
    }

    @Test
    public void ajaxResults() throws Exception {
        ajax("player", "stream_alias", "anna");
        // The full cl=…&f=… form gives the same reply as the short call name.
        ajax("cl=callenor&f=player", "stream_alias", "anna");
        ajax("player", "stream_alias", "nobody");
        // A guest session asking for its own stream gets the login-required error.
        ajax("stream", "server", "");
        // An unknown call gets only the generic error text, without quotes.
        ajax("nosuch", "a", "b");

        assertEquals("data Утренний эфир", results.get(0));
        assertEquals("data Утренний эфир", results.get(1));
        // the app joins the errors with JSONArray.join, which quotes each
        assertEquals("error \"Трансляция не найдена или не запущена\"", results.get(2));
        assertEquals("error \"Войдите, чтобы начать трансляцию\"", results.get(3));
        assertEquals("error Ошибка", results.get(4));
    }
}
