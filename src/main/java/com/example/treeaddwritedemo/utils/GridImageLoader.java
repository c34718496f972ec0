/*
 * Loads local pictures into grid cells. loadImage records which path each view wants now and
 * serves a memory-cache hit straight away. On a miss it queues a decode task and submits one pool
 * job, which pops a task from the newest or oldest end according to the type. A pool job therefore
 * may run a task other than the one queued with it. Workers decode at a reduced power-of-two size,
 * cache the bitmap, and post it to the main thread. There it is shown only if the view still wants
 * that path.
 */
package com.example.treeaddwritedemo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local pictures into grid cells on a few worker threads, keeping decoded bitmaps in a
 * memory cache. Pending loads are taken newest first (LIFO: the cells just scrolled to) or oldest
 * first (FIFO).
 */
public class GridImageLoader {

    public enum Type {
        FIFO, LIFO
    }

    /**
     * Created lazily in the synchronized getInstance, so racing first calls still build a single
     * loader.
     */
    private static GridImageLoader mInstance;

    private final Type mType;
    private final ExecutorService mThreadPool;
    /**
     * The UI thread adds to this list and pool threads remove from it, always under the list's own
     * lock.
     */
    private final LinkedList<ImageLoadRunnable> mTasks = new LinkedList<ImageLoadRunnable>();
    private final LruCache<String, Bitmap> mCache;
    /** The path each view should show now; a recycled cell drops the result of its older load. */
    private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    private GridImageLoader(int threadCount, Type type) {
        mType = type;
        mThreadPool = Executors.newFixedThreadPool(threadCount);
        // The budget is an eighth of the heap limit in bytes; a 64 MB limit gives 8 MB. Least
        // recently used bitmaps are evicted past it.
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes per row times rows gives the pixel memory, in the same units as the
                // budget. A 200×200 ARGB_8888 bitmap has 800 bytes per row, so it counts 160,000
                // bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /** The one loader; threadCount and type count only on the first call. */
    public static synchronized GridImageLoader getInstance(int threadCount, Type type) {
        if (mInstance == null) {
            mInstance = new GridImageLoader(threadCount, type);
        }
        return mInstance;
    }

    /** Shows the picture at path in imageView, from the cache or once a worker has decoded it. */
    public void loadImage(final String path, final ImageView imageView) {
        // The wanted path is recorded before the cache check, so even a cache hit cancels a
        // pending result for this view's older path.
        synchronized (mWanted) {
            mWanted.put(imageView, path);
        }
        Bitmap bm = mCache.get(path);
        if (bm != null) {
            imageView.setImageBitmap(bm);
            return;
        }
        // Read now; before layout both values are 0, and decode then keeps the full resolution.
        final int size = Math.max(imageView.getWidth(), imageView.getHeight());
        synchronized (mTasks) {
            mTasks.add(new ImageLoadRunnable(path) {
                @Override
                public void run() {
                    final Bitmap bitmap = decode(this.path, size);
                    if (bitmap == null) {
                        return;
                    }
                    // The bitmap is cached even when the view has moved on, so a later request for
                    // this path is served from memory.
                    mCache.put(this.path, bitmap);
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mWanted) {
                                // This check runs on the main thread, where cells are rebound. A
                                // cell bound to a.jpg and then to b.jpg drops a.jpg's late result,
                                // because the map now says b.jpg.
                                if (!path.equals(mWanted.get(imageView))) {
                                    return;
                                }
                            }
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ImageLoadRunnable task;
                synchronized (mTasks) {
                    // Every loadImage queues exactly one task before it submits exactly one job,
                    // so the list holds a task whenever a job runs. LIFO serves the path requested
                    // last.
                    task = mType == Type.LIFO ? mTasks.removeLast() : mTasks.removeFirst();
                }
                task.run();
            }
        });
    }

    /** Decodes the file scaled down by a power of two to about size pixels (if size is known). */
    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only the dimensions into options and allocates no pixels. For an
        // unreadable file the sizing loop never runs, the second decode returns null, and the task
        // stops.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (size > 0) {
            // Doubles the sample while halving again would still keep the long side at least size.
            // For a 4000-pixel side and size 300, the sample goes 2, 4, 8 and stops before 16,
            // because 4000/16 is 250. The result is 500 pixels.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
