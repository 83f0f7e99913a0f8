/*
 * Binds product photos to image views, from a memory cache when possible and otherwise through a
 * background query. A cache miss records the view and its id in pendingViews, and handler message
 * 1 asks PhotoQueryThread to load every pending id. That thread fills the shared cache and sends
 * message 2, which rebinds each pending view from the cache and drops it once bound. Cache entries
 * go from state 0 (needs loading) to 1 (queried) to 2 (loaded, bitmap possibly absent). pause
 * stops new queries and, in the worker, caching; shutdown also quits the worker and empties every
 * map. Each drawable gets an overlay picked by overlayId.
 */
package com.midato.shopberry.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.midato.shopberry.R;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads product photos from the content provider on a background thread,
 * caches them as soft references and binds them, with an overlay, to image views.
 */
public final class ListDisplayHelper implements Handler.Callback {

    private static String TAG = "ProductPhotoLoader";
    /**
     * Typed empty array handed to toArray to get a String[].
     */
    static final String[] EMPTY_ARGS = new String[0];
    private PhotoQueryThread loaderThread;
    /**
     * True from posting message 1 until it is handled, so a burst of misses posts only one
     * message.
     */
    private boolean messagePending;
    final String[] projection = new String[]{
            "_id",
            "photo_blob"
    };

    private final int placeholderId = R.drawable.ic_empty_loading;

    /**
     * Boxed Long id to PhotoCacheEntry. It is shared with the worker thread, hence the concurrent
     * map.
     */
    final ConcurrentHashMap cache = new ConcurrentHashMap();

    /**
     * View to boxed Long id. A view asked for another photo just replaces its id, so only its
     * latest request is honoured.
     */
    final ConcurrentHashMap pendingViews = new ConcurrentHashMap();

    /**
     * Maps each waiting view to the overlay id it was requested with, for the rebind.
     */
    private final ConcurrentHashMap pendingOverlays = new ConcurrentHashMap();

    final Handler handler = new Handler(this);

    /**
     * The worker thread also reads this to skip caching while paused.
     */
    boolean paused;

    private final Context context;

    private int[] overlayIds = new int[]{
            R.drawable.canvasitem_shoe,
            R.drawable.canvasitem_card,
            R.drawable.canvasitem_food,
            R.drawable.canvasitem_tool,
            R.drawable.canvasitem_cloth,
            R.drawable.canvasitem_carrier
    };

    public ListDisplayHelper(Context context) {
        this.context = context;
    }

    private Drawable withOverlay(Drawable drawable, long overlayId) {
        // Example: overlayId 8 with six overlays gives 8 % 6 = 2, the third drawable.
        int pos = (int) (overlayId % overlayIds.length);
        return new LayerDrawable(
                new Drawable[]{drawable, context.getResources().getDrawable(overlayIds[pos])});
    }

    /**
     * Returns true for a state-2 entry whose bitmap is still held, or that never had one (the
     * placeholder is then final). Otherwise it shows the placeholder, marks the entry 0 for
     * loading and returns false.
     */
    private boolean bindCachedBitmap(ImageView view, long id, long overlayId) {
        PhotoCacheEntry entry = (PhotoCacheEntry) cache.get(id);
        if (entry == null) {
            entry = new PhotoCacheEntry();
            cache.put(id, entry);
        } else if (entry.state == 2) {
            if (entry.bitmapRef == null) {
                view.setBackgroundDrawable(withOverlay(
                        context.getResources().getDrawable(placeholderId), overlayId));
                return true;
            }
            Bitmap bitmap = (Bitmap) entry.bitmapRef.get();
            if (bitmap != null) {
                view.setBackgroundDrawable(withOverlay(new BitmapDrawable(bitmap), overlayId));
                return true;
            }
            // The soft reference was cleared to free memory; dropping it and resetting the state
            // to 0 makes the worker load the photo again.
            entry.bitmapRef = null;
        }
        view.setBackgroundDrawable(withOverlay(
                context.getResources().getDrawable(placeholderId), overlayId));
        // An entry still at state 1 is set back to 0 too.
        entry.state = 0;

        return false;
    }

    private void scheduleQuery() {
        if (!messagePending) {
            messagePending = true;
            handler.sendEmptyMessage(1);
        }
    }

    public final void shutdown() {
        paused = true;

        if (loaderThread != null) {
            loaderThread.quit();
            loaderThread = null;
        }

        pendingViews.clear();
        pendingOverlays.clear();
        cache.clear();
    }

    public final boolean loadPhoto(ImageView view, long id, String path, long overlayId) {
        return loadPhotoSkippingCache(view, id, path, overlayId, false);
    }

    /**
     * Returns true only for a positive id, meaning a provider photo. A negative id with a blank
     * path changes nothing. With skipCache set, the cache is not checked.
     */
    public final boolean loadPhotoSkippingCache(final ImageView view, final long id, final String path, long overlayId, boolean skipCache) {
        boolean fromProvider = false;
        // No id and no path: show the placeholder and drop the view from pending, so a late load
        // cannot overwrite it.
        if (id == 0 && (path == null || "".equals(path.trim()))) {
            view.setBackgroundDrawable(
                 withOverlay(
                         context.getResources().getDrawable(placeholderId), overlayId));
             pendingViews.remove(view);
        }  else if (id > 0) {
             boolean loaded = false;
             if (!skipCache) {
                 loaded = bindCachedBitmap(view, id, overlayId);
             }

             if (loaded) {
                 pendingViews.remove(view);
             } else {
                // Both maps are filled together, so message 2 finds an overlay for every pending
                // view.
                pendingViews.put(view, id);
                pendingOverlays.put(view, overlayId);
                 // While paused the request waits in pendingViews until resume schedules it.
                 if (!paused) {
                     scheduleQuery();
                 }
             }

             fromProvider = true;
         } else if (path != null && !"".equals(path.trim())) {
             try {
                 // The path is looked up by reflection as a field name in R.drawable; an unknown
                 // name falls back to the placeholder.
                 int resid =
                     R.drawable.class.getField(path).getInt(null);
                 view.setBackgroundDrawable(withOverlay(
                         context.getResources().getDrawable(resid), overlayId));
                 pendingViews.remove(view);
             } catch (Throwable t) {
                 view.setBackgroundDrawable(withOverlay(
                         context.getResources().getDrawable(placeholderId), overlayId));
                 pendingViews.remove(view);                     
             }
         }
        return fromProvider;
    }


    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        if (!pendingViews.isEmpty()) {
            scheduleQuery();
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                messagePending = false;
                if (!paused) {
                    // The worker is created on the first query and kept until shutdown.
                    if (loaderThread == null) {
                        loaderThread = new PhotoQueryThread(this, context.getContentResolver());
                        loaderThread.start();
                    }
                    loaderThread.requestQuery();
                }
                return true;
            case 2:
                if (!paused) {
                    // Removing through the iterator of a ConcurrentHashMap key set is allowed
                    // during iteration.
                    Set entries = pendingViews.keySet();
                    for (Iterator iterator = entries.iterator();
                         iterator.hasNext(); ) {
                        ImageView view = (ImageView) iterator.next();
                        Long k = (Long) pendingViews.get(view);
                        boolean loaded = bindCachedBitmap(view, k.longValue(), ((Long) pendingOverlays.get(view)).longValue());
                        if (loaded) {
                            iterator.remove();
                        }
                    }

                    // Views still unbound, for example because their bitmap was reclaimed, start
                    // another query round.
                    if (!pendingViews.isEmpty()) {
                        scheduleQuery();
                    }
                }
                return true;
        }
        return false;
    }
}
