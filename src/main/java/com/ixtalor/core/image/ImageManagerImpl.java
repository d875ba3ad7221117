package com.ixtalor.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.ixtalor.core.task.TaskControllerImpl;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads http(s) and file urls into ImageViews on worker threads and keeps the bitmaps in a memory
 * cache. bind is called on the UI thread; a result is dropped when its view has been bound to
 * another url meanwhile, as happens to recycled list rows.
 */
public class ImageManagerImpl {

    private static volatile ImageManagerImpl manager;

    /**
     * At most three downloads run at once; the rest wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Size is counted in bytes, an eighth of the heap limit: 32 MB for a 256 MB heap. sizeOf must
     * use the same unit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    // The url each view was bound to last; used on the UI thread only.
    private final Map<ImageView, String> bindings = new WeakHashMap<>();

    public static ImageManagerImpl with() {
        if (manager == null) {
            synchronized (ImageManagerImpl.class) {
                if (manager == null) {
                    manager = new ImageManagerImpl();
                }
            }
        }
        return manager;
    }

    public void bind(final ImageView view, final String url, ImageOptions options) {
        // Recorded first, so a load still running for this view's previous url is dropped when it
        // finishes.
        bindings.put(view, url);
        // An empty url is never looked up or loaded; the view keeps the placeholder.
        Bitmap cached = TextHelper.isEmpty(url) ? null : cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Shown while loading, replacing whatever a recycled view still showed.
        view.setImageResource(ResHelper.getDrawable(view.getContext(), options.getPlaceholder()));
        if (TextHelper.isEmpty(url)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    // A failed download or undecodable data leaves the placeholder and caches
                    // nothing, so the next bind tries again.
                    return;
                }
                // Cached even when the view has moved on, so a later bind of this url shows at
                // once.
                cache.put(url, bitmap);
                TaskControllerImpl.with().autoPost(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread, the only thread that writes bindings.
                        if (url.equals(bindings.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String url) {
        // Opens http, https and file urls alike.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogHelper.e("图片加载失败：" + url + " " + e);
            return null;
        }
    }
}
