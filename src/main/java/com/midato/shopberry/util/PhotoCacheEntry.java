/*
 * Cache record: load state 0, 1 or 2, and a soft reference to the bitmap.
 */
package com.midato.shopberry.util;

import java.lang.ref.SoftReference;

final class PhotoCacheEntry {
    int state;
    SoftReference bitmapRef;
}
