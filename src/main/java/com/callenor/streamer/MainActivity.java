/*
 * Main screen with a navigation drawer, a header that shows the signed-in user or a login button,
 * a WebView that lists streams, and a start-streaming button that hides itself after five seconds.
 * On creation it checks connectivity. With no saved session it logs in with the stored credentials
 * and then opens the login screen; otherwise it loads the stream list and starts Lv's daemon. Taps
 * in the stream list arrive as JavaScript messages and open either the built-in player or an
 * external viewer. Drawer and menu items route to the other activities through Lv.startActivity.
 */
package com.callenor.streamer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenor.lv.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends LvActivity implements NavigationView.OnNavigationItemSelectedListener {
    Button startMyStream;
    Button buttonLogin;
    View header;
    Menu menu;
    View userGroup;

    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView because fullScreen requests a window feature, which has to
        // happen before content is set.
        fullScreen();

        Lv.log("Main activity start");

        // Lets the UI thread do network access; setUser below downloads the avatar on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_main);
        setToolbar();

        /**
         * кнопка начать транслировать
         */
        startMyStream = (Button) findViewById(R.id.startMyStream);
        startMyStream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startStreamView();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar set up by setToolbar, so that call has to come first.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Points the base class field at this layout's progress holder.
        progressBarHolder = (FrameLayout) findViewById(R.id.progressBarHolder); // override activity

        /**
         * set user
         */
        header = navigationView.getHeaderView(0);
        menu = navigationView.getMenu();
        buttonLogin = (Button) header.findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginView();
            }
        });
        setUser();

        createShortCut();

        /**
         * авторизация из сохраненного состояния
         */
        if (Lv.isConnected()) {

            // With a connection but no session, Lv.auth runs with the stored login and password.
            // Success opens LoginActivity; failure is both logged and shown as an alert.
            if (Lv.session.isEmpty()) {

                Lv.auth(Lv.loginSaved, Lv.passSaved, true, new Lv.OnRequest() {
                    @Override
                    public void success() {
                        startLoginView();
                    }

                    @Override
                    public void error(String message) {
                        Lv.error(message);
                        Lv.alert(message);
                    }
                });
            }
            else {
                // An existing session skips login: the stream list loads at once and Lv's daemon
                // starts.
                showStreams();

                // run daemon
                Lv.initDaemon();
            }
        }
        else {
            Lv.error("not connect to internet");
            Lv.alert("У вас нет соединения с интернетом. Подключите соединение и запустите приложение снова.");
        }

        /**
         * hide start button after 5 seconds
         */
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Timer runs its task on its own thread, so the view change is posted to the UI thread.
        // onDestroy cancels the timer so a pending task does not fire after the screen is gone.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startMyStream.setVisibility(View.GONE);
                    }
                });
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending hide task scheduled in onCreate.
        mTimer.cancel();
    }

    /**
     * Connects the streamsList WebView to the JS message streamClick, whose JSON carries alias,
     * type and url. An rtmp stream opens PlayerActivity with the alias; any other type is handed
     * to the system as a view intent for url. optString returns an empty string for a missing key,
     * so a message without a type takes the external branch.
     */
    public void showStreams() {
        WebView w = (WebView) findViewById(R.id.streamsList);
        Www streamsList = new Www(w);
        streamsList.onJs("streamClick", new Www.JSMess() {
            @Override
            public void mess(JSONObject json) {
                String streamAlias = json.optString("alias");
                String typeStream = json.optString("type");
                String streamUrl = json.optString("url");

                if (typeStream.equals("rtmp")) {
                    startPlayerView(streamAlias);
                }
                else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(streamUrl));
                    startActivity(i);
                }
            }
        });
        streamsList.load("/list/");
    }

    /**
     * When Lv.auth is set and Lv.user exists, shows the nickname, the avatar and the user menu
     * group; otherwise it shows only the login button and hides that group. It runs at startup and
     * again after logout, so it handles both states.
     */
    public void setUser() {
        TextView userNickName = (TextView) header.findViewById(R.id.userNickName);
        ImageView userAvatar = (ImageView) header.findViewById(R.id.userAvatar);

        if (Lv.auth && Lv.user != null) {
            userNickName.setText(Lv.user.optString("nickname"));
            String avatarUrl = Lv.user.optString("avatar");

            // The avatar is fetched and decoded on the calling thread. A missing avatar gives an
            // empty string, which new URL rejects, and both URL and I/O errors are only logged.
            // decodeStream returns null for undecodable data, which clears the image.
            if (avatarUrl != null) {
                try {
                    URL url = new URL(avatarUrl);
                    try {
                        InputStream in = url.openConnection().getInputStream();
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        userAvatar.setImageBitmap(bmp);
                    }
                    catch (IOException e) {
                        Lv.error(e.getMessage());
                    }
                } catch (MalformedURLException e) {
                    Lv.error(e.getMessage());
                }
            }

            buttonLogin.setVisibility(View.GONE);
            userNickName.setVisibility(View.VISIBLE);
            menu.setGroupVisible(R.id.user, true);
        }
        else {
            buttonLogin.setVisibility(View.VISIBLE);
            userNickName.setVisibility(View.GONE);
            menu.setGroupVisible(R.id.user, false);
        }
    }

    /**
     * Static, so it can be called without an instance. Without a logged-in user it opens the login
     * screen instead of the streaming screen.
     */
    public static void startStreamView() {
        if (Lv.auth) {
            Lv.startActivity(StreamActivity.class);
        }
        else {
            startLoginView();
        }
    }

    public static void startLoginView() {
        Lv.startActivity(LoginActivity.class);
    }

    public void startPlayerView(String streamAlias) {
        // PlayerActivity reads the alias back from the streamAlias extra.
        Lv.startActivity(PlayerActivity.class, "streamAlias", streamAlias);
    }

    public void startSettingsView() {
        Lv.startActivity(SettingsActivity.class);
    }

    private void exit() {
        // Finishes this activity and the activities below it in the task that share its affinity.
        finishAffinity();
    }

    /**
     * создадим ярлык
     */
    public void createShortCut() {
        // The shortcut setting records that the request was sent, so the broadcast goes out only
        // while that setting is absent, whether or not the launcher added the icon. The intent
        // carries the app name, the launcher icon and an intent that opens MainActivity; duplicate
        // false asks the launcher not to add a second copy.
        if (Lv.getSetting("shortcut") == null) {
           Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

           shortcutIntent.putExtra("duplicate", false);
           shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Lv.APP_NAME);
           Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher);
           shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

           Intent intent = new Intent(getApplicationContext(), MainActivity.class);
           shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
           sendBroadcast(shortcutIntent);

           Lv.putSetting("shortcut", "1");
       }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem ver = menu.findItem(R.id.appVer);
        // The appVer item shows Lv.appVersion as its title.
        ver.setTitle(Lv.appVersion);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.exitApp) {
            exit();
        }

        if (id == R.id.sendDebug) {
            Lv.sendDebugAll();
        }

        // Exit and debug items are handled above, but the return value still comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.logout) {
            // After a successful logout, the header is redrawn through setUser so it reflects Lv's
            // new state.
            Lv.logout(new Lv.OnRequest() {
                @Override
                public void success() {
                    setUser();
                }

                @Override
                public void error(String message) {
                    Lv.alert("Ошибка выхода");
                }
            });
        }
        if (id == R.id.startStream) {
            startStreamView();
        }
        if (id == R.id.home) {
            Lv.startActivity(MainActivity.class);
        }
        if (id == R.id.settings) {
            startSettingsView();
        }
        if (id == R.id.profile) {
            Lv.startActivity(ProfileActivity.class);
        }

        // Every item, whether handled or not, closes the drawer; returning true marks the item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
