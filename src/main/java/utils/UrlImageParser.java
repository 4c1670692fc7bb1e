/*
 * Supplies images for Html text and image views by downloading URLs in the background. getDrawable
 * turns a relative source into an absolute one under Lv.uri. It then returns a drawable from a
 * static cache shared by all instances, or an empty UrlDrawable placeholder while an AsyncTask
 * fetches the image. When the download finishes, the placeholder gets the image and its bounds,
 * the image is cached under its full URL, and the container is redrawn.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenor.streamer.Lv;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class UrlImageParser implements Html.ImageGetter
{

    Context c;
    /**
     * Only a TextView or ImageView container is refreshed by redraw.
     */
    View container = null;

    public UrlImageParser(View t, Context c) {
        this.c = c;
        this.container = t;
    }

    /**
     * On a cache miss the empty placeholder is shown now, and redraw runs again with the
     * downloaded image once the task finishes.
     */
    public void LoadImage(String url) {
        redraw(getDrawable(url));
    }

    public void redraw(Drawable drawable) {
        if (container instanceof TextView) {
            TextView txtView = (TextView) container;
            txtView.invalidate();
            // Setting the same text again makes the TextView lay out again, so the placeholder's
            // new bounds take effect.
            txtView.setText(txtView.getText());
        }
        if (container instanceof ImageView) {
            ImageView imgView = (ImageView) container;
            imgView.setImageDrawable(drawable);
        }
    }

    @Override
    public Drawable getDrawable(String source) {
        if (! Lv.test(source, "^https?\\:\\/\\/.+"))
            source = Lv.uri + source;
        Drawable cached = cache(source);
        UrlDrawable urlDrawable = new UrlDrawable();
        // A cached drawable is returned as the same object to every caller.
        if (cached != null)
            return cached;
        else {
            ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask(urlDrawable);
            // Two requests for the same uncached URL each start their own download.
            getterTask.execute(source);
            return urlDrawable;
        }
    }

    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>  {
        UrlDrawable urlDrawable;

        public ImageGetterAsyncTask(UrlDrawable d) {
            this.urlDrawable = d;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            String source = params[0];
            return fetchDrawable(source);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // When the fetch fails, the placeholder keeps empty bounds and draws nothing.
            if (result != null) {
                urlDrawable.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
                urlDrawable.drawable = result;
                redraw(result);
            }
            else
                Lv.error("result is null");
        }

        public Drawable fetchDrawable(String urlString)  {
            try {
                // The response body is used whatever the HTTP status; a body that is not an image
                // fails in decoding.
                InputStream is = fetch(urlString);
                Drawable drawable = null;
                // decodeStream returns null for undecodable data; setDensity then throws, the
                // catch logs it, and null is returned.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                // Integer division sets the bitmap density to a third of the screen's: on a 480
                // dpi screen the density is 160, so a 100 px wide image reports an intrinsic width
                // of 300.
                bitmap.setDensity(c.getResources().getDisplayMetrics().densityDpi / 3);
                drawable = new BitmapDrawable(c.getResources(), bitmap);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                cache(urlString, drawable);
                return drawable;
            } catch (Exception e) {
                Lv.error("Error get image: " + urlString);
                Lv.error(e.getMessage());
            }
            return null;
        }

        private InputStream fetch(String urlString) throws MalformedURLException, IOException {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(request);
            return response.getEntity().getContent();
        }
    }


    /**
     * Draws nothing until onPostExecute sets the downloaded drawable.
     */
    public class UrlDrawable extends BitmapDrawable {
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    /**
     * The synchronized accessors below guard the cache's lookups and inserts here.
     */
    public static final Map<String, Drawable> mDrawableCache = new HashMap<String, Drawable>();

    /**
     * The first drawable stored for a URL is kept; later ones are dropped.
     */
    private static synchronized void cache(String source, Drawable drawable) {
        if (! mDrawableCache.containsKey(source))
            mDrawableCache.put(source, drawable);
    }

    private static synchronized Drawable cache(String source) {
        if (mDrawableCache.containsKey(source))
            return mDrawableCache.get(source);
        return null;
    }
}
