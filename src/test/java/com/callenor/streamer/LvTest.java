package com.callenor.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import site.Site;

/**
 * Runs each test against a fresh site replacement, with Lv pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LvTest {
    protected Site site;

    @Before
    public void startSite() throws Exception {
        site = new Site(new File("stubs/site"), "localhost", new File("target/debug-reports.txt"));
        site.start(0, 0, 30);
        URL uri = new URL(site.uri());
        Lv.proto = "http";
        Lv.domain = uri.getHost();
        Lv.port = String.valueOf(uri.getPort());
        Lv.uri = site.uri();
        // the app's state lives in statics, which outlast one test
        Lv.session = "";
        Lv.token = "";
        Lv.auth = false;
        Lv.user = null;
        Lv.wsServerUri = "";
        Lv.daemonAlias = "";
        Lv.DaemonChat = null;
        Lv.stream = null;
    }

    @After
    public void stopSite() throws Exception {
        site.stop();
        // the next test's app starts as a new process, with none of these activities' handlers
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper, its clock going on by 50 ms (the chat reconnects after a pause). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** The activity the app asked Android for, started as Android would. */
    protected static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = (d instanceof AlertDialog) ? (TextView) d.findViewById(android.R.id.message) : null;
        return (message == null) ? null : message.getText().toString();
    }

    /** The page's part: the page calls LvMobileAppInterface.receiver(type, json). */
    protected static void page(WebView w, String type, String json) {
        ((Www.JSHandler) shadowOf(w).getJavascriptInterface("LvMobileAppInterface")).receiver(type, json);
    }

    /** Fetches a page of the site with the app's session cookie. */
    protected String fetch(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(site.uri() + path).openConnection();
        c.setReadTimeout(10000);
        c.setRequestProperty("Cookie", "callenor=" + Lv.session);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the receiver calls that a page's script makes with literal arguments. */
    protected static void playPage(WebView w, String html) throws Exception {
        Matcher m = Pattern.compile("receiver\\('(\\w+)', (\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(html);
        while (m.find()) {
            page(w, m.group(1), new JSONArray("[" + m.group(2) + "]").getString(0));
        }
    }

    /** A PlayerActivity of the stream, started as the list's click starts it. */
    protected static PlayerActivity player(String alias) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("streamAlias", alias);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    protected static String viewers(StreamChatActivity a) {
        return ((TextView) a.findViewById(com.callenor.lv.R.id.viewer_count)).getText().toString();
    }

    /** Types a message and sends it with the button. */
    protected static void say(StreamChatActivity a, String text) {
        a.txtMessageInput.setText(text);
        a.btnMessageSend.performClick();
    }

    /** A new session of the site, as the app's start makes it; an empty login is a guest. */
    protected static void auth(String login, String pass) throws Exception {
        Lv.session = "";
        Lv.auth(login, pass, new Lv.OnRequest() {
            @Override
            public void success() {
            }

            @Override
            public void error(String message) {
            }
        });
        idleUntil(() -> !Lv.session.isEmpty());
    }

    /** Start, then log in on the login page: back on the main screen as the user. */
    protected MainActivity logIn(String login, String pass) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        LoginActivity loginActivity = next(LoginActivity.class);
        playPage(loginActivity.loginWeb, fetch("/login", "login=" + login + "&pass=" + pass));
        idle();
        return next(MainActivity.class);
    }
}
