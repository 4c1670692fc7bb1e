/*
 * Reads lv.site into Lv's address fields, then loops over the activities the app starts. For each
 * intent it builds the activity, runs the main looper for a while and prints the visible texts and
 * web pages of its view tree, MainActivity's drawer header and any showing dialog's message. It
 * then takes the next activity the app asked for, and it stops when there is none.
 */
package com.callenor.streamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start with Robolectric as Android's host: Lv (the manifest's Application) is created,
 * then this does a launcher's part: it starts the launcher activity, and each activity the app
 * asks for, and prints what each screen shows once it has settled.
 * The site's address comes from the setting lv.site.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // lv.site must be a full URL with an explicit port, since getPort returns -1 when the URL
        // names none.
        URL site = new URL(System.getProperty("lv.site"));
        Lv.proto = site.getProtocol();
        Lv.domain = site.getHost();
        Lv.port = String.valueOf(site.getPort());
        Lv.uri = Lv.proto + "://" + Lv.domain + ":" + Lv.port;

        Application app = RuntimeEnvironment.getApplication();
        // The first intent is the launcher intent from the manifest; later rounds use the intents
        // the app itself started.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume, as Android would when
            // showing it.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // About 2 s of real time (100 rounds of 20 ms) lets network replies post back to the
            // main looper; idle runs only tasks due now and does not move the looper's clock on.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("== " + cls.getSimpleName());
            show(activity.getWindow().getDecorView(), "");
            if (activity instanceof MainActivity) show(((MainActivity) activity).header, "drawer: ");
            // The latest dialog may belong to an earlier screen, so only one still showing is
            // printed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                System.out.println("dialog: " + (message != null ? message.getText() : ""));
            }
            // Each call takes one started activity off the queue, and null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /**
     * Walks the tree depth-first with one indent for all levels, so the output stays flat. An
     * invisible view hides its whole subtree. A WebView prints the last URL it loaded and its
     * children are not walked. Any TextView subclass with text, such as buttons, prints under its
     * class name.
     */
    private static void show(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            System.out.println(indent + "page: " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
