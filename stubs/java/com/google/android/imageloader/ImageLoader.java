/* Stand-in for the image loader library (com.google.android.imageloader): written from this app's calls. */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URLs on worker threads and sets them on ImageViews, keeping the bitmaps
 * in a memory cache. Used from the main thread.
 */
public final class ImageLoader {

    /** OK: set during bind, no callback. LOADING: the callback follows. ERROR: not a URL. */
    public enum BindResult {
        OK, LOADING, ERROR
    }

    /** Called on the main thread when a LOADING bind ends, unless the view was bound again. */
    public interface Callback {
        void onImageLoaded(ImageView view, String url);

        void onImageError(ImageView view, String url, Throwable error);
    }

    private final ExecutorService mExecutor;
    private final LruCache<String, Bitmap> mBitmaps;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The URL each view was last bound to; an image for an older URL is not set. */
    private final Map<ImageView, String> mBindings = new WeakHashMap<ImageView, String>();

    /**
     * The app passes null for the stream handler factory, the two content handlers and the
     * handler: this loader always reads through URL, decodes with BitmapFactory and calls back on
     * the main thread.
     *
     * @param taskLimit images loaded at the same time
     * @param cacheSize bytes of bitmaps kept in memory
     */
    public ImageLoader(int taskLimit, URLStreamHandlerFactory streamFactory, ContentHandler bitmapHandler,
            ContentHandler prefetchHandler, long cacheSize, Handler handler) {
        mExecutor = Executors.newFixedThreadPool(taskLimit);
        mBitmaps = new LruCache<String, Bitmap>((int) cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** Sets the image of url on view, from the cache at once or else when it has loaded. */
    public BindResult bind(final ImageView view, final String url, final Callback callback) {
        final URL location;
        try {
            location = new URL(url);
        } catch (MalformedURLException e) {
            return BindResult.ERROR;
        }
        Bitmap bitmap = mBitmaps.get(url);
        if (bitmap != null) {
            mBindings.remove(view);
            view.setImageBitmap(bitmap);
            return BindResult.OK;
        }
        mBindings.put(view, url);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                Throwable error = null;
                try {
                    InputStream in = location.openStream();
                    try {
                        loaded = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    if (loaded == null) {
                        error = new IOException("Not an image: " + url);
                    }
                } catch (IOException e) {
                    error = e;
                }
                final Bitmap result = loaded;
                final Throwable failure = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(view, url, result, failure, callback);
                    }
                });
            }
        });
        return BindResult.LOADING;
    }

    private void deliver(ImageView view, String url, Bitmap bitmap, Throwable error, Callback callback) {
        if (bitmap != null) {
            mBitmaps.put(url, bitmap);
        }
        if (!url.equals(mBindings.get(view))) {
            return;
        }
        mBindings.remove(view);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            callback.onImageLoaded(view, url);
        } else {
            callback.onImageError(view, url, error);
        }
    }
}
