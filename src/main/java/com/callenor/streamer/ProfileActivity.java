/*
 * Shows the user's profile page: the activity_profile WebView is wrapped in Www and loads the
 * "/profile" path, beneath the shared toolbar whose arrow returns to MainActivity.
 */
package com.callenor.streamer;

import android.os.Bundle;
import android.webkit.WebView;

import com.callenor.lv.R;

public class ProfileActivity extends LvActivity {
    WebView profileWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        setToolbar();

        profileWeb = (WebView) findViewById(R.id.openProfile);

        Www profileScreen = new Www(profileWeb);
        profileScreen.load("/profile");
    }
}
