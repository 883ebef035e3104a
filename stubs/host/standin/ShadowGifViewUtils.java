/*
 * Stand-in (test host) for android-gif-drawable's native GIF decoder, which is built for Android's
 * C library only: on this host its libpl_droidsonroids_gif.so cannot load, and GifImageView would
 * throw an Error for every drawable it is given. Registered in robolectric.properties, this makes
 * GifImageView treat each resource and URI as a non-GIF image, so the view shows it as a plain
 * ImageView does, as the decoder does on a phone for the app's (PNG) placeholder loader image.
 */
package standin;

import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }

    @Implementation
    protected static boolean setGifImageUri(ImageView view, Uri uri) {
        return false;
    }
}
