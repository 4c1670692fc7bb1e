package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.widget.MediaController;

/**
 * Stand-in for the ijkplayer sample's media controller: the platform MediaController.
 */
public class AndroidMediaController extends MediaController {
    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }
}
