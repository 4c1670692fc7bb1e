/*
 * Shows the login screen as a web page loaded from "/login" in an embedded WebView. When the page
 * sends a "user" message through the JavaScript bridge, the user data is passed to Lv.initUser and
 * MainActivity is opened.
 */
package com.callenor.streamer;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.callenor.lv.R;

import org.json.JSONObject;

public class LoginActivity extends LvActivity {
    String login;
    String pass;
    Button buttonLogin;

    String loginSaved;
    String passSaved;

    EditText loginView;
    EditText passView;

    WebView loginWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setToolbar();
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        loginView = (EditText) findViewById(R.id.login);
        passView = (EditText) findViewById(R.id.pass);
        progressBarHolder = (FrameLayout)findViewById(R.id.progressBarHolder);

        loginWeb = (WebView) findViewById(R.id.openLogin);

        Www w = new Www(loginWeb);
        // The handler is registered before the page loads, so it is in place when the page sends
        // its message.
        w.onJs("user", new Www.JSMess() {
            @Override
            public void mess(JSONObject data) {
                Lv.initUser(data);
                Lv.startActivity(MainActivity.class);
            }
        });

        w.load("/login");

    }
}
