package tv.danmaku.ijk.media.player;

/**
 * Stand-in for the ijkplayer library (not served by any registry): a renderer that plays nothing.
 * Only what PlayerActivity uses.
 */
public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    int getVideoWidth();

    int getVideoHeight();

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
