/*
 * Streams the camera to the RTMP address the server gives for the user's own stream, and opens the
 * chat of that room. onCreate builds the full-screen layout, marks the screen as the streamer's
 * and finds the CameraPublisher view. It then calls streamStart at once if camera and microphone
 * are both granted, or asks for both and calls it from onRequestPermissionsResult. streamStart
 * asks Lv for the stream and, on success, starts publishing and only then creates the chat, which
 * onDestroy leaves after stopping the publisher.
 */
package com.callenor.streamer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.callenor.lv.R;

import publisher.CameraPublisher;
import utils.PermsUtils;

/**
 * Трансляция с камеры и чат своей комнаты
 */
public class StreamActivity extends StreamChatActivity {
    // encoder needs frame sides divisible by these
    private static final int WIDTH_STRIDE = 16;
    private static final int HEIGHT_STRIDE = 16;

    /**
     * Set in onCreate before any path can reach streamStart or onDestroy, both of which use it.
     */
    private CameraPublisher publisher = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);
        onSetContentView();
        setToolbar();

        isStreamer = true;
        publisher = (CameraPublisher) findViewById(R.id.cameraPreview);

        // Both permissions are needed, so if either one is missing both are asked for together
        // under REQUEST_CAMERA and the answer comes back through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permCamera) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permAudio) == PackageManager.PERMISSION_GRANTED) {
            streamStart();
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{permCamera, permAudio}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // A single denied entry is enough to refuse: BroadcastTest grants the camera, denies
            // the microphone and expects this alert.
            if (PermsUtils.verifyPermissions(grantResults)) {
                streamStart();
            }
            else {
                Lv.alert("Нет доступа к камере или микрофону, трансляция невозможна");
            }
        }
        else {
            // Results for other request codes are left to the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * получить трансляцию и начать публикацию
     */
    private void streamStart() {
        Lv.stream(new Lv.OnRequest() {
            @Override
            public void success() {
                // success reads Lv.stream, so it relies on Lv having stored the stream's JSON
                // before it calls back.
                streamAlias = Lv.stream.optString("alias");
                rtmpUrl = Lv.stream.optJSONObject("rtmp").optString("uri");

                // The preview size is fitted to the 16 by 16 strides; for the preview in
                // BroadcastTest this gives 512 by 288, both multiples of 16.
                int[] wh = getWHByStride(publisher.getPreviewWidth(), publisher.getPreviewHeight(), WIDTH_STRIDE, HEIGHT_STRIDE);
                rtmpOutputWidth = wh[0];
                rtmpOutputHeight = wh[1];
                publisher.start(rtmpUrl, rtmpOutputWidth, rtmpOutputHeight);

                // чат своей комнаты
                chat = new Chat(Lv.getWs(), streamAlias);
            }

            @Override
            public void error(String message) {
                Lv.alert(message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the publisher clears its URL, which BroadcastTest checks after destroying the
        // activity.
        publisher.stop();
        if (chat != null) chat.leave();
    }
}
