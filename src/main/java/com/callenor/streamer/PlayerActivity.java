/*
 * Plays one live stream next to its chat. The alias comes from the intent, and Lv.player resolves
 * it to an RTMP address, a title and an owner. IjkVideoView plays that address, and a Chat is
 * created for the alias with Lv's socket. The screen is split between a video wrapper and a chat
 * wrapper: in stretch mode they share the height by weight, 60 to 40, while in wrap mode the video
 * takes its own height and the chat fills the rest. The mode is chosen when video starts
 * rendering, playback pauses and resumes with the activity, and the chat is left on destroy.
 */
package com.callenor.streamer;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.callenor.lv.R;

import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

import utils.UrlImageParser;

public class PlayerActivity extends StreamChatActivity {
    private AndroidMediaController mMediaController;
    private IjkVideoView mVideoView;
    private TableLayout mHudView;
    private AndroidMediaPlayer player;

    private static final String TAG = "Player";

    private ImageView imageOwnerAvatar = null;
    private LinearLayout wrapperVideo = null;
    private LinearLayout wrapperChat = null;
    private ImageButton chatClose = null;
    private Button chatShow = null;

    /**
     * Used only by normalMode in stretch mode; with both wrappers weighted, 60 and 40 give the
     * video three fifths of the height.
     */
    private int videoWrapperWeight = 60; // percent
    private int chatWrapperWeight = 40;  // percent
    private boolean modeStrech = true; // mode of layout, strech or wrapped
    /**
     * Set by chatHide. While it is true, the start of rendering leaves the layout as it is.
     */
    private boolean chatHidden = false; // when chat hidden, mode always wrapped, not strech

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs even before super.onCreate, so the no-title window feature is requested before any
        // content is set.
        fullScreen();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        onSetContentView();
        setToolbar();

        // The key matches the extra passed by MainActivity.startPlayerView. streamAlias, rtmpUrl
        // and chat are inherited fields.
        streamAlias = getIntent().getStringExtra("streamAlias");
        imageOwnerAvatar = (ImageView) findViewById(R.id.ownerAvatar);
        wrapperVideo = (LinearLayout) findViewById(R.id.wrapperVideo);
        wrapperChat = (LinearLayout) findViewById(R.id.wrapperChat);
        chatClose = (ImageButton) findViewById(R.id.chatClose);
        chatShow = (Button) findViewById(R.id.chatShow);

        mMediaController = new AndroidMediaController(this, false);
        mVideoView = (IjkVideoView) findViewById(R.id.video_view);

        mHudView = (TableLayout) findViewById(R.id.hud_view);
        mVideoView.setHudView(mHudView);

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            // началась отрисовка видео, перестроим фрейм
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Only the rendering-start event changes the layout, and every info event returns
                // true. Example: a 1280x720 video on a portrait device gives wrap mode. The same
                // video on a landscape device, or any video whose height is at least its width,
                // gives stretch mode.
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        int videoW = mp.getVideoWidth();
                        int videoH = mp.getVideoHeight();
                        boolean isLandscape = isLandscape();
                        Lv.log("MEDIA_INFO_VIDEO_RENDERING_START: "+videoW+"x"+videoH+ "px, landscape: "+((isLandscape)?"yes":"no"));

                        /**
                         * если видео в landscape и клиендт в landscape - то mode strech, иначе wrapped mode
                         */
                        if (videoW > videoH) {
                            modeStrech = isLandscape;
                        }
                        else {
                            modeStrech = true;
                        }

                        /**
                         * передвинем фрейм после загурзки контента если он видим
                         */
                        if (! chatHidden)
                            normalMode();
                }

                return true;
            }
        });

        mVideoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // закрыть чат
        if (chatClose != null) {
            chatClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatHide(true);
                    chatShow.setVisibility(View.VISIBLE);
                }
            });
        }

        // показать чат
        if (chatShow != null) {
            chatShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatHide(false);
                    chatShow.setVisibility(View.GONE);
                }
            });
        }

        // Playback is requested before the Chat is created; both use the streamAlias read above.
        streamPlay();

        // инициализация чата
        chat = new Chat(Lv.getWs(), streamAlias);
    }

    // Whether the current screen orientation is landscape
    private boolean isLandscape() {
        // Reads the orientation from Lv.mActivity's resources, not from this activity's.
        return (Lv.mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public void streamPlay() {
        // The body runs in Lv.player's success callback; an error response is only shown as an
        // alert.
        Lv.player(streamAlias, new Lv.OnRequestJson() {
            @Override
            public void success(JSONObject response) {
                rtmpUrl = response.optJSONObject("rtmp").optString("uri");
                final JSONObject owner = response.optJSONObject("owner");
                Uri rtmpUri = Uri.parse(rtmpUrl);

                self.getSupportActionBar().setTitle(response.optString("name"));

                /**
                 * загрузить картинку из интернета
                 */
                if (owner != null && ! owner.isNull("avatar")) {
                    // The avatar loads only when the owner has a non-null avatar. The click
                    // listener is attached either way, and with no owner a click does nothing.
                    new UrlImageParser(imageOwnerAvatar, self).LoadImage(owner.optString("avatar"));
                }
                imageOwnerAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (owner != null) {
                            dialogWww("Информация о трансляции", owner.optString("link"));
                        }
                    }
                });

                /** stop if play */
                if (mVideoView != null) {
                    // Any earlier playback is stopped and released before the new URI is set, so a
                    // repeated streamPlay call replaces what was playing.
                    mVideoView.stopPlayback();
                    mVideoView.release(true);
                    mVideoView.stopBackgroundPlay();
                }

                /** run play */
                mVideoView.setVideoURI(rtmpUri);
                mVideoView.start();
            }

            @Override
            public void error(String response) {
                Lv.alert(response);
            }
        });
    }

    /**
     * закрыть чат
     */
    private void chatHide(boolean close) {
        // Hiding gives the video weight 100 and its own height, and sets the chat wrapper to GONE.
        // Showing restores visibility and lets normalMode rebuild both wrappers from the current
        // mode.
        if (close) {
            LinearLayout.LayoutParams paramsVideo = (LinearLayout.LayoutParams) wrapperVideo.getLayoutParams();
            LinearLayout.LayoutParams paramsChat = (LinearLayout.LayoutParams) wrapperChat.getLayoutParams();

            paramsVideo.weight = 100;
            paramsVideo.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            paramsChat.weight = 0;

            // увеличим размер видео
            wrapperVideo.setLayoutParams(paramsVideo);
            wrapperChat.setVisibility(View.GONE);

            chatHidden = true;
        }
        else {
            wrapperChat.setVisibility(View.VISIBLE);
            chatHidden = false;
            normalMode();
        }
    }

    /**
     * меняет фрейм на нормальный режим
     */
    private void normalMode() {
        LinearLayout.LayoutParams paramsVideo = (LinearLayout.LayoutParams) wrapperVideo.getLayoutParams();
        LinearLayout.LayoutParams paramsChat = (LinearLayout.LayoutParams) wrapperChat.getLayoutParams();

        Lv.log("Mode: " + (modeStrech ? "strech" : "wrap"));

        // Wrap mode: the video is as tall as its content, both weights are zero, and the chat is
        // set to MATCH_PARENT below it.
        if (! modeStrech) {
            paramsVideo.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            paramsChat.height = LinearLayout.LayoutParams.MATCH_PARENT;
            paramsVideo.weight = 0;
            paramsChat.weight = 0;
        }
        else {
            // Stretch mode: zero heights let LinearLayout split the space by weight alone.
            // Example: with 1000 px free and weights 60 and 40, the video gets 600 px and the chat
            // 400 px.
            paramsVideo.height = 0;
            paramsChat.height = 0;
            paramsVideo.weight = videoWrapperWeight;
            paramsChat.weight = chatWrapperWeight;
        }

        wrapperVideo.setLayoutParams(paramsVideo);
        wrapperChat.setLayoutParams(paramsChat);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the stream and leaves the chat when the screen is destroyed.
        mVideoView.stopPlayback();
        chat.leave();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate; onPause pauses the
        // video to match.
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }
}
