package publisher;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the camera, its encoder and the RTMP push (a device): the preview is a plain dark
 * view and nothing is captured or sent. It keeps the url and the frame size it was started with.
 */
public class CameraPublisher extends View {
    private String url = null;
    private int width = 0;
    private int height = 0;

    public CameraPublisher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    // camera preview size
    public int getPreviewWidth() {
        return 640;
    }

    public int getPreviewHeight() {
        return 360;
    }

    public void start(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public void stop() {
        url = null;
    }

    public String getUrl() {
        return url;
    }

    public int getOutputWidth() {
        return width;
    }

    public int getOutputHeight() {
        return height;
    }
}
