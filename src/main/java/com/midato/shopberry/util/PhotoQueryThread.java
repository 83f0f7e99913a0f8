/*
 * Background looper thread that loads pending photos for ListDisplayHelper with one provider query
 * per request. Each message collects the ids of pending views whose cache entry is at state 0,
 * marks them 1, and queries them with an "_id IN(?,...)" selection. It stores a state-2 entry for
 * each id, with a decoded bitmap when the row has a blob. It then sends message 2 to the owner's
 * main-thread handler, even if nothing was queried, so the views get rebound.
 */
package com.midato.shopberry.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.midato.shopberry.provider.PhotoColumns;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

final class PhotoQueryThread extends HandlerThread implements Handler.Callback {
    final ListDisplayHelper owner;
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList pendingIds = new ArrayList();

    private final ArrayList pendingArgs = new ArrayList();
    private Handler handler;
    private final ContentResolver resolver;

    public PhotoQueryThread(ListDisplayHelper owner, ContentResolver resolver) {
        super("ProductPhotoLoader");
        this.owner = owner;
        this.resolver = resolver;
    }

    public final void requestQuery() {
        // The handler is built on the first request. getLooper waits for the looper of an already
        // started thread, so start must come first.
        if (handler == null) {
            handler = new Handler(getLooper(), this);
        }
        // Requests are handled one at a time on this thread, so the selection and list fields are
        // touched only here.
        handler.sendEmptyMessage(0);
    }

    @Override
    public final boolean handleMessage(Message msg) {
    	pendingIds.clear();
        pendingArgs.clear();
        Iterator iter = owner.pendingViews.values().iterator();
        while (iter.hasNext()) {
            Long id = (Long) iter.next();

            PhotoCacheEntry entry = (PhotoCacheEntry) owner.cache.get(id);
            // Only state-0 entries are taken. Entries at 1 are already being loaded, and ids with
            // no entry yet are skipped.
            if ((entry != null) && (entry.state == 0)) {
                entry.state = 1;
                pendingIds.add(id);
                pendingArgs.add(id.toString());
            }
        }

        int count = pendingIds.size();
        if (count != 0) {
            selection.setLength(0);
            // Example: three ids 5, 9 and 12 give "_id IN(?,?,?)" with the args "5", "9", "12".
            selection.append("_id IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    selection.append(',');
                }
                selection.append('?');
            }
            selection.append(')');
            Cursor cursor = null;
            try {
                cursor = resolver.query(
                        PhotoColumns.contentUri,
                        owner.projection, selection.toString(),
                        (String[]) pendingArgs.toArray(ListDisplayHelper.EMPTY_ARGS), null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
						Long k = cursor.getLong(0);
						byte[] blob = cursor.getBlob(1);
                        // While paused, rows are still read but nothing is cached.
                        if (!owner.paused) {
                        	PhotoCacheEntry entry = new PhotoCacheEntry();
                            entry.state = 2;
	                        if (blob != null) {
	                            try {
                                	Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                                    // An OutOfMemoryError leaves bitmapRef null, which
                                    // bindCachedBitmap shows as the final placeholder.
                                    entry.bitmapRef = new SoftReference(bitmap);
                                } catch (OutOfMemoryError t) {
                                }
                            }
                            owner.cache.put(k, entry);
                        }
                        // k is a Long, so this calls remove(Object) and removes by value, not by
                        // index.
                        pendingIds.remove(k);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                selection.setLength(0);
            }
            // Ids without a row are cached as loaded without a bitmap
            count = pendingIds.size();
            for (int i = 0; i < count; i++) {
                Long k = (Long) pendingIds.get(i);
                if (!owner.paused) {
                	PhotoCacheEntry entry = new PhotoCacheEntry();
                    entry.state = 2;
                    owner.cache.put(k, entry);
                }
            }
        }
        // Always sent, so the main thread rebinds whatever has been cached.
        owner.handler.sendEmptyMessage(2);
        return true;
    }
}
