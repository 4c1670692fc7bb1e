package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Stand-in for the ijkplayer sample's video view (a renderer, not served by any registry).
 * It decodes and draws nothing: it only keeps the URI it is given and whether it is playing.
 */
public class IjkVideoView extends FrameLayout {
    private Uri uri;
    private boolean playing = false;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHudView(TableLayout hudView) {
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
    }

    public Uri getVideoURI() {
        return uri;
    }

    public void start() {
        playing = uri != null;
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopPlayback() {
        playing = false;
    }

    public void release(boolean clearTargetState) {
        playing = false;
    }

    public void stopBackgroundPlay() {
    }
}
