package com.callenor.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenor.lv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests logging in and out against the site replacement. It covers the login page's session
 * message, the saved credentials, the drawer header and the menu. It also covers starting with a
 * wrong saved password, the profile page with the session cookie, and both a successful and a
 * refused logout. startReachesLogin repeats a cold start with no session and checks that it ends
 * on the login page as a guest.
 */
public class LoginTest extends LvTest {

    @Test
    public void loginPageLogsTheUserIn() throws Exception {
        // The main screen after login shows the saved credentials, the header's nickname and
        // avatar, a hidden login button, the logout item, the stream list and a connected chat.
        MainActivity main = logIn("anna", "anna123");

        assertEquals("anna", Lv.getSetting("login"));
        assertEquals("anna123", Lv.getSetting("pass"));
        assertEquals("Анна", ((TextView) main.header.findViewById(R.id.userNickName)).getText().toString());
        assertNotNull(((ImageView) main.header.findViewById(R.id.userAvatar)).getDrawable());
        assertEquals(View.GONE, main.buttonLogin.getVisibility());
        assertTrue(main.menu.findItem(R.id.logout).isVisible());
        assertEquals(site.uri() + "/list/", shadowOf((android.webkit.WebView) main.findViewById(R.id.streamsList)).getLastLoadedUrl());
        // DaemonChat is checked only after the chat toast shows that it has connected.
        idleUntil(() -> "В чате".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Lv.DaemonChat);
    }

    @Test
    public void wrongSavedPasswordOpensTheLoginPage() throws Exception {
        // A wrong saved password fails the automatic login, and the start still ends on the login
        // page as a guest with no alert.
        Lv.loginSaved = "anna";
        Lv.passSaved = "wrong";
        startReachesLogin();
    }

    /** The start as a new process makes it, with no session: it ends on the login page as a guest. */
    private static void startReachesLogin() throws Exception {
        Lv.session = "";
        Robolectric.buildActivity(MainActivity.class).setup();

        // The wait lasts until the app asks for its next activity, which must be the login page.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(LoginActivity.class);
        assertFalse(Lv.auth);
        // A guest session is still made, so the session is not empty while auth is false.
        assertFalse(Lv.session.isEmpty());
        assertNull(alertText());
    }

    @Test
    public void profileLoadsWithTheSessionCookie() throws Exception {
        MainActivity main = logIn("anna", "anna123");
        // The profile item opens ProfileActivity, which loads /profile with the session cookie.
        main.onNavigationItemSelected(main.menu.findItem(R.id.profile));
        ProfileActivity profile = next(ProfileActivity.class);

        assertEquals(site.uri() + "/profile", shadowOf(profile.profileWeb).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(site.uri());
        assertTrue(cookies.contains("callenor=" + Lv.session));
        assertTrue(cookies.contains("mobileApp=yes"));
        // The site sees the cookie's session as Anna's, so her name is on the page.
        assertTrue(fetch("/profile", null).contains("Анна"));
    }

    @Test
    public void logoutReturnsToGuest() throws Exception {
        MainActivity main = logIn("anna", "anna123");
        // Logout clears the saved password and the chat, and the site's profile asks to log in
        // again.
        main.onNavigationItemSelected(main.menu.findItem(R.id.logout));

        idleUntil(() -> !Lv.auth);
        assertEquals(View.VISIBLE, main.buttonLogin.getVisibility());
        assertFalse(main.menu.findItem(R.id.logout).isVisible());
        assertEquals("", Lv.getSetting("pass"));
        assertNull(Lv.DaemonChat);
        assertTrue(fetch("/profile", null).contains("Войдите"));

        // the next start reads the saved login and the cleared password
        Lv.loginSaved = Lv.getSetting("login");
        Lv.passSaved = Lv.getSetting("pass");
        // The saved login with an empty password cannot log in, so this start ends as a guest too.
        startReachesLogin();
    }

    @Test
    public void failedLogoutAlerts() throws Exception {
        MainActivity main = logIn("anna", "anna123");
        // The site refuses a logout for an unknown session, so the app shows an alert and stays
        // logged in.
        Lv.session = "unknown";
        main.onNavigationItemSelected(main.menu.findItem(R.id.logout));

        idleUntil(() -> alertText() != null);
        assertEquals("Ошибка выхода", alertText());
        assertTrue(Lv.auth);
    }
}
