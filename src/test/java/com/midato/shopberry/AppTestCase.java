package com.midato.shopberry;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application and data folder, but the database helper is a
 * process-wide singleton: it is dropped after each test so that the next one starts on a fresh
 * database, as a new start of the app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@After
	public void dropDatabaseHelper() throws Exception {
		// The singleton field is reached by name through reflection.
		Field instance = Class.forName("com.midato.shopberry.provider.ShopBerryDatabaseHelper")
				.getDeclaredField("instance");
		instance.setAccessible(true);
		Object helper = instance.get(null);
		// A test that never opened the database leaves the field null. Closing before clearing
		// releases the old database's connection.
		if (helper != null) {
			((android.database.sqlite.SQLiteOpenHelper) helper).close();
			instance.set(null, null);
		}
	}
}
