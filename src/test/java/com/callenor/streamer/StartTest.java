package com.callenor.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends LvTest {

    @Test
    public void startAuthenticatesWithSavedLoginThenOpensLogin() throws Exception {
        assertNotEquals("unknown", Lv.appVersion);
        Lv.loginSaved = "anna";
        Lv.passSaved = "anna123";

        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> !Lv.session.isEmpty());

        assertTrue(Lv.auth);
        assertEquals("Анна", Lv.user.optString("nickname"));
        next(LoginActivity.class);
    }

    @Test
    public void startWithoutNetworkAlerts() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(alertText().startsWith("У вас нет соединения с интернетом"));
        assertTrue(Lv.session.isEmpty());
    }

    @Test
    public void optionsMenuShowsVersionAndExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Menu menu = main.toolbar.getMenu();

        assertEquals(Lv.appVersion, menu.findItem(com.callenor.lv.R.id.appVer).getTitle().toString());
        shadowOf(main).clickMenuItem(com.callenor.lv.R.id.exitApp);
        assertTrue(main.isFinishing());
    }

    @Test
    public void shortcutIsAskedForOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        long shortcuts = sent.stream().filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
        assertEquals(1, shortcuts);
        assertEquals("1", Lv.getSetting("shortcut"));
    }
}
