package com.callenor.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callenor.lv.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

public class PlayerTest extends LvTest {

    /** The list page's streamClick for its first stream. */
    private String firstStream() throws Exception {
        Matcher m = Pattern.compile("var streams = (\\[.*?\\]);").matcher(fetch("/list/", null));
        assertTrue(m.find());
        return new JSONArray(m.group(1)).getJSONObject(0).toString();
    }

    @Test
    public void streamClickOpensPlayerOrViewer() throws Exception {
        MainActivity main = logIn("boris", "boris123");
        WebView list = (WebView) main.findViewById(R.id.streamsList);

        page(list, "streamClick", firstStream());
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("anna", player.getStringExtra("streamAlias"));

        page(list, "streamClick", "{\"alias\":\"x\",\"type\":\"hls\",\"url\":\"http://example.org/x.m3u8\"}");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/x.m3u8", view.getDataString());
    }

    @Test
    public void playerShowsAndPlaysTheStream() throws Exception {
        MainActivity main = logIn("boris", "boris123");
        page((WebView) main.findViewById(R.id.streamsList), "streamClick", firstStream());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        IjkVideoView video = (IjkVideoView) player.findViewById(R.id.video_view);
        ImageView avatar = (ImageView) player.findViewById(R.id.ownerAvatar);

        idleUntil(() -> video.isPlaying() && avatar.getDrawable() != null);
        assertEquals("Утренний эфир", player.getSupportActionBar().getTitle().toString());
        assertEquals("rtmp://localhost/live/anna", video.getVideoURI().toString());

        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertTrue(video.isPlaying());

        player.findViewById(R.id.chatClose).performClick();
        LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) player.findViewById(R.id.wrapperVideo).getLayoutParams();
        assertEquals(View.GONE, player.findViewById(R.id.wrapperChat).getVisibility());
        assertEquals(100, videoParams.weight, 0);
        player.findViewById(R.id.chatShow).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.wrapperChat).getVisibility());
        assertEquals(60, videoParams.weight, 0);

        avatar.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        MyWebView owner = find(dialog.getWindow().getDecorView());
        assertNotNull(owner);
        assertEquals(site.uri() + "/user/anna", shadowOf(owner).getLastLoadedUrl());
    }

    @Test
    public void unknownStreamShowsTheSiteError() throws Exception {
        player("nobody");

        idleUntil(() -> alertText() != null);
        assertEquals("Трансляция не найдена или не запущена", alertText());
    }

    private static MyWebView find(View v) {
        if (v instanceof MyWebView) return (MyWebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MyWebView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
