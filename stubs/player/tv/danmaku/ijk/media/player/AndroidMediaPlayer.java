package tv.danmaku.ijk.media.player;

/**
 * Stand-in for the ijkplayer library: PlayerActivity only declares a field of this type.
 */
public class AndroidMediaPlayer {
}
