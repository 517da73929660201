/*
 * Shows app icons in ImageViews. A cache hit is set at once; a miss clears the view, loads the
 * icon on one background thread through LockLayout.getDrawable, caches it under "package/activity"
 * and posts it to the main thread. The view's tag is checked before setting, so a result for a
 * view that has since been bound to another key is dropped. init must run before getInstace
 * returns anything but null.
 */
package in.applock.fingerprint.applocker.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import in.applock.fingerprint.applocker.lockui.LockLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads app icons off the main thread and keeps them in a memory cache.
 */
public class AppIconLoader {

    private static AppIconLoader sInstance;
    private final Context mContext;
    /**
     * Holds up to 100 icons, since sizeOf is not overridden and each entry counts as one.
     */
    private final LruCache<String, Drawable> mCache = new LruCache<>(100);
    /**
     * One thread loads the icons in the order they were asked for; two misses for the same key
     * both load.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AppIconLoader(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        // A different application context replaces the instance and drops its cache.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new AppIconLoader(context.getApplicationContext());
        }
    }

    public static AppIconLoader getInstace() {
        return sInstance;
    }

    public void displayImage(final String pkg, final String activityName, final ImageView imageView) {
        final String key = pkg + "/" + activityName;
        // The tag tells a recycled view that it now shows another app.
        imageView.setTag(key);
        Drawable cached = mCache.get(key);
        // Null on a miss, clearing the old icon of a recycled view until the load finishes.
        imageView.setImageDrawable(cached);
        if (cached != null) {
            return;
        }
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Drawable icon = LockLayout.getDrawable(mContext, pkg, activityName);
                // Written from the worker thread; the support LruCache synchronizes its methods.
                mCache.put(key, icon);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(imageView.getTag())) {
                            imageView.setImageDrawable(icon);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        mCache.evictAll();
    }
}
