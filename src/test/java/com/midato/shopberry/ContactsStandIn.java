/*
 * Answers contact queries with a single contact, registered under the contacts authority. Each
 * query returns a cursor shaped by the caller's projection: a phone number column gets NUMBER, a
 * display name column gets NAME, and any other column gets "1". A PhoneLookup filter URI gets that
 * row only when its last segment is NUMBER; any other URI always gets it. Writes do nothing.
 */
package com.midato.shopberry;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The host's contacts provider, which Robolectric lacks: one contact, answering the picked
 * contact's row (id, name, number) and the phone lookup by number (name).
 */
public class ContactsStandIn extends ContentProvider {
	public static final String NAME = "Anna Berry";
	public static final String NUMBER = "5550101";

	public static void register() {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c = new MatrixCursor(projection);
		// A lookup of another number returns the empty cursor.
		if (!uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
				|| NUMBER.equals(uri.getLastPathSegment())) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// For example, the projection {_id, display_name} gives the row {"1", NAME}.
				row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? NUMBER
						: projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? NAME : "1";
			}
			c.addRow(row);
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * insert answers null and delete and update answer 0, so nothing is ever stored.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
