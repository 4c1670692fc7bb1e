package com.callenor.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.callenor.lv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import publisher.CameraPublisher;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/**
 * Tests broadcasting. A streamer publishes to a player that was already waiting, and the main
 * screen reloads its list after a new publish. A guest, or a streamer without camera and
 * microphone permission, never starts publishing. Each scenario drives real activities through
 * intents and waits on the shared looper and the site replacement.
 */
public class BroadcastTest extends LvTest {

    @Test
    public void userBroadcastsToWaitingViewers() throws Exception {
        // A guest opens boris's room before any stream exists, so the player counts itself as the
        // one viewer and shows the not-found alert.
        auth("", "");
        PlayerActivity viewer = player("boris");
        idleUntil(() -> viewers(viewer).equals("1"));
        assertEquals("Трансляция не найдена или не запущена", alertText());

        // An empty session makes logIn start like a new process.
        Lv.session = "";
        MainActivity main = logIn("boris", "boris123");
        // With both permissions granted, StreamActivity.onCreate calls streamStart directly and
        // asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        main.startMyStream.performClick();
        // The click only asks Android for StreamActivity, so the test builds it from that intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StreamActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<StreamActivity> controller = Robolectric.buildActivity(StreamActivity.class, intent).setup();
        StreamActivity stream = controller.get();
        CameraPublisher camera = (CameraPublisher) stream.findViewById(R.id.cameraPreview);

        // Two viewers means the waiting player plus the streamer's own chat in the room.
        idleUntil(() -> camera.getUrl() != null && viewers(stream).equals("2"));
        assertEquals("rtmp://localhost/live/boris", camera.getUrl());
        assertEquals(512, camera.getOutputWidth());
        assertEquals(288, camera.getOutputHeight());
        IjkVideoView video = (IjkVideoView) viewer.findViewById(R.id.video_view);
        // The waiting player starts playing at the streamer's RTMP URL once publishing begins.
        idleUntil(video::isPlaying);
        assertEquals("rtmp://localhost/live/boris", video.getVideoURI().toString());

        // onDestroy stops the publisher, which clears its URL, and leaves the chat, so the count
        // drops back to 1.
        controller.destroy();
        assertNull(camera.getUrl());
        idleUntil(() -> viewers(viewer).equals("1"));
    }

    @Test
    public void mainScreenReloadsOnNewPublish() throws Exception {
        MainActivity main = logIn("vera", "vera123");
        // The chat toast shows that the main screen is connected, so it can hear the publish.
        idleUntil(() -> "В чате".equals(ShadowToast.getTextOfLatestToast()));
        WebView list = (WebView) main.findViewById(R.id.streamsList);
        // A blank page makes the later reload of the list visible through the last loaded URL.
        list.loadUrl("about:blank");

        // The publish goes to the site with the app's session cookie, and the main screen reloads
        // /list/ in response.
        fetch("/api/stream", "server=");
        idleUntil(() -> (site.uri() + "/list/").equals(shadowOf(list).getLastLoadedUrl()));
        assertTrue(fetch("/list/", null).contains("Кухня"));
    }

    @Test
    public void guestOrNoPermissionDoesNotBroadcast() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network the main screen stays a guest, so the button leads to the login page.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startMyStream.performClick();
        next(LoginActivity.class);

        // No permission is granted here, so onCreate asks for both under REQUEST_CAMERA.
        StreamActivity stream = Robolectric.buildActivity(StreamActivity.class).setup().get();
        assertEquals(stream.REQUEST_CAMERA, shadowOf(stream).getLastRequestedPermission().requestCode);
        stream.onRequestPermissionsResult(stream.REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Нет доступа к камере или микрофону, трансляция невозможна", alertText());
    }
}
