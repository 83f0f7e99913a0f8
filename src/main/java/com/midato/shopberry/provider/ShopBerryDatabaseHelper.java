/*
 * Creates, migrates and restores the app's SQLite database through one helper shared by the whole
 * process. onCreate drops and rebuilds every table and index, seeds categories and products from
 * XML through loadCategoriesFromXml, and inserts default shopping lists with their alarms.
 * onUpgrade adds what a version 1 file lacks and seeds one more category resource. restoreBackup
 * closes the helper, overwrites the database file with the newest backup, reopens it and runs
 * onUpgrade from the backup's version. XML seeding reuses compiled insert statements, rebinding
 * every parameter per row, and swallows any failure, so a bad element stops loading but keeps rows
 * already inserted.
 */
package com.midato.shopberry.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;

import com.midato.shopberry.R;
import com.midato.shopberry.ResourceIds;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.util.AlarmScheduler;
import com.midato.shopberry.util.BackupFile;
import com.midato.shopberry.util.DatabaseBackup;
import com.midato.shopberry.util.DateRanges;
import com.midato.shopberry.util.StringNormalizer;
import com.midato.shopberry.util.UnitNormalizer;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

public final class ShopBerryDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Created lazily by getInstance and kept for the life of the process; restoreBackup closes and
	 * reopens this same object.
	 */
	private static ShopBerryDatabaseHelper instance = null;
	
	/**
	 * Context.
	 */
	private final Context context;

	/**
	 * Database file name.
	 */
	protected static final String DATABASE_NAME = "shopberry.db";

	/**
	 * Version stamped on the file; restoreBackup also passes it to onUpgrade as the target version
	 * for a restored copy.
	 */
	private static final int DATABASE_VERSION = 2;
	
	public static final int[] supportedVersions = new int[] {2};

	/**
	 * Returns true when array is null; otherwise only objects[0] is looked up, so at least one
	 * argument is required and any further ones are ignored, e.g. contains(null, "x") is true and
	 * contains({"a"}, "b", "a") is false.
	 */
	public static boolean contains(String[] array , String... objects) {
		if (array != null) {
			String wanted = objects[0];
			for (String o : array) {
				if (wanted.equals(o)) return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Synchronized so concurrent first calls still build just one helper; only the first caller's
	 * context is kept, and later context arguments are ignored.
	 */
	public synchronized static ShopBerryDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ShopBerryDatabaseHelper(context);
		}
		return instance;
	}

	private ShopBerryDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Returns the shared unable_to_restore result when there is no backup, when the backup path is
	 * missing, or when anything throws. It returns NOT_FOUND, with a null errorResId, when the
	 * live database file is absent, and SUCCESS only after the copy and upgrade finish.
	 */
	public final RestoreResult restoreBackup() {
		BackupFile backup = DatabaseBackup.getInstance().findLatestBackup();
		RestoreResult result;
		if (backup == null) {
			result = new RestoreResult(false, R.string.unable_to_restore);
		} else {
			try {
				// The helper's connection is closed before the file under it is overwritten, so no
				// open handle points at the old contents during the copy.
				ShopBerryDatabaseHelper.this.close();
				// replace the current database file with the backup copy
				File db = ShopBerryApplication.getInstance().getApplicationContext().getDatabasePath(DATABASE_NAME);
				if (!db.exists()) {
					Log.e("ShopBerry DatabaseHelper", "Current database file is not found");
					return RestoreResult.NOT_FOUND;
				}
				
				File backupFile = new File(backup.getPath());
				// When the backup path does not exist, nothing is copied and the restore fails.
				if (backupFile.exists()) {
					FileInputStream inputStream = new FileInputStream(backupFile);
					FileOutputStream outputStream = new FileOutputStream(db);
					FileChannel src = null, dst = null;
					try {
					    src = inputStream.getChannel();
					    dst = outputStream.getChannel();
					    // Copies src.size() bytes starting at position 0 into the output;
					    // FileOutputStream opened on db has already truncated it, so the old
					    // contents are discarded.
					    src.transferTo(0, src.size(), dst);
					} finally {
						// The nested finally closes dst even when closing src throws.
						try {
							if (src != null) {
								src.close();
							}
						} finally {
							if (dst != null) {
								dst.close();
							}
						}
					}
					// Opening and closing the writable database makes the helper reopen the
					// replaced file before the explicit migration below.
					ShopBerryDatabaseHelper.this.getWritableDatabase().close();
					// Migrates from the version recorded with the backup to DATABASE_VERSION; a
					// version 1 backup gets the version 2 columns and extra categories, while a
					// version 2 backup needs no change.
					onUpgrade(getWritableDatabase(), backup.getVersion(), DATABASE_VERSION);
				} else {
					return new RestoreResult(false, R.string.unable_to_restore);
				}
			} catch (Throwable e) {
				// cannot recover
				return new RestoreResult(false, R.string.unable_to_restore);
			}
			// Reached only when the copy and upgrade completed without throwing.
			result = RestoreResult.SUCCESS;
			
		}
		return result;
	}
	
	/**
	 * Runs for a database without a schema; the DROP statements first clear any leftovers so each
	 * CREATE below starts from nothing.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Drop existing tables
		db.execSQL("DROP TABLE IF EXISTS product");
		db.execSQL("DROP TABLE IF EXISTS product_category");
		db.execSQL("DROP TABLE IF EXISTS product_photo");
		db.execSQL("DROP TABLE IF EXISTS shopping_list");
		db.execSQL("DROP TABLE IF EXISTS shopping_list_history");
		db.execSQL("DROP TABLE IF EXISTS shopping_list_item");
		db.execSQL("DROP TABLE IF EXISTS shopping_list_item_history");
		db.execSQL("DROP TABLE IF EXISTS alarm_notification");
		
		// Create product category
		db.execSQL("CREATE TABLE product_category ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "category_title TEXT NOT NULL,"
				+ "category_code TEXT,"
				+ "system_type INTEGER NOT NULL DEFAULT 0,"
				+ "hidden_category INTEGER NOT NULL DEFAULT 0,"
				+ "default_category INTEGER NOT NULL DEFAULT 0"
				+ ");");
		
		// Create product photo
		db.execSQL("CREATE TABLE product_photo ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "photo_blob BLOB,"
				+ "product_id INTEGER "
				
				+ ");");

		// Create product
		db.execSQL("CREATE TABLE product ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "product_name TEXT NOT NULL,"
				+ "normalized_name TEXT NOT NULL,"
				+ "product_code TEXT,"
				+ "measure TEXT NOT NULL,"
				+ "product_category_id INTEGER REFERENCES " 
				       + "product_category(_id),"
				+ "photo_id INTEGER REFERENCES " 
				       + "product_photo(_id),"
				// Photo name
				+ "photo_name TEXT,"
				+ "system_type INTEGER NOT NULL DEFAULT 0,"
				+ "favorites INTEGER NOT NULL DEFAULT 0,"
				+ "bought_count INTEGER NOT NULL DEFAULT 0,"
				+ "unit_price REAL,"
				+ "quantity REAL,"
				+ "price REAL,"
				+ "barcode_id TEXT "
				+ ");");
		
		// Create shopping list
		db.execSQL("CREATE TABLE shopping_list ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "title TEXT NOT NULL,"
				+ "total_price REAL,"
				+ "total_items INTEGER NOT NULL DEFAULT 0,"
				+ "checked_items INTEGER NOT NULL DEFAULT 0,"
				+ "expired_time INTEGER,"
				+ "notes TEXT,"
				+ "alarm_time TEXT,"
				+ "dashboard INTEGER NOT NULL DEFAULT 0"
				+ ");");
		
		// Create junction table between list of products and product item
		db.execSQL("CREATE TABLE shopping_list_item ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "list_id INTEGER REFERENCES " 
				          + "shopping_list(_id),"
				+ "product_id INTEGER REFERENCES " 
				          + "product(_id),"
				+ "unit_price REAL,"
				+ "measure TEXT,"
				+ "quantity REAL,"
				+ "price REAL,"
				+ "checked INTEGER NOT NULL DEFAULT 0,"
				+ "comment TEXT"
				+ ");");

		// Create shopping list history
		db.execSQL("CREATE TABLE shopping_list_history ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "title TEXT NOT NULL,"
				+ "total_price REAL,"
				+ "total_items INTEGER NOT NULL DEFAULT 0,"
				+ "checked_out_time INTEGER NOT NULL"
				+ ");");
		
		// Create junction table between list of shopping history and product history item
		db.execSQL("CREATE TABLE shopping_list_item_history ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "history_list_id INTEGER REFERENCES " 
				          + "shopping_list_history(_id),"
				+ "product_name TEXT NOT NULL,"
				+ "product_id INTEGER REFERENCES " 
				          + "product(_id),"
				+ "unit_price REAL,"
				+ "measure TEXT,"
				+ "quantity REAL,"
				+ "price REAL"
				+ ");");
		
		// Create alarm notification table
		db.execSQL("CREATE TABLE alarm_notification ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "intent_bundle BLOB,"
				+ "notify_time INTEGER NOT NULL,"
				+ "owner_id INTEGER NOT NULL,"
				+ "owner_type INTEGER NOT NULL "
				+ ");");

		// create indexes to speed up
		db.execSQL("DROP INDEX IF EXISTS product_name_lookup_index");
		// Each index is dropped before it is created so the block cannot fail on an existing name;
		// lookups go through normalized_name, while sorting uses product_name.
		db.execSQL("CREATE INDEX product_name_lookup_index ON product"
					+ " (normalized_name);");
		db.execSQL("DROP INDEX IF EXISTS product_name_sort_index");
		db.execSQL("CREATE INDEX product_name_sort_index ON product"
					+ " (product_name);");
		db.execSQL("DROP INDEX IF EXISTS product_category_index");
		db.execSQL("CREATE INDEX product_category_index ON product"
					+ " (product_category_id);");
		db.execSQL("DROP INDEX IF EXISTS product_code_index");
		db.execSQL("CREATE INDEX product_code_index ON product"
					+ " (product_code);");
		db.execSQL("DROP INDEX IF EXISTS category_code_index");
		db.execSQL("CREATE INDEX category_code_index ON product_category"
					+ " (category_code);");
		db.execSQL("DROP INDEX IF EXISTS shopping_list_item_product_id_index");
		db.execSQL("CREATE INDEX shopping_list_item_product_id_index ON shopping_list_item"
					+ " (product_id);");
		db.execSQL("DROP INDEX IF EXISTS shopping_list_item_list_id_index");
		db.execSQL("CREATE INDEX shopping_list_item_list_id_index ON shopping_list_item"
					+ " (list_id);");
		
		
		// Load data from XML
		loadCategoriesFromXml(db, R.xml.product_categories);
		// The two category resources load one after another, each call with its own set of seen
		// product codes, so duplicate codes are filtered only within one resource.
		loadCategoriesFromXml(db, R.xml.product_categories_ua);
		
		// The locale is set again before the default lists are seeded.
		db.setLocale(Locale.getDefault());
		
		// Each default list starts with zero totals and dashboard set to 1; parameters 1 to 4 are
		// title, expired_time, notes and alarm_time.
		SQLiteStatement insertStmt = db
				.compileStatement("INSERT INTO "
						+ "shopping_list ("
						+ "title,"
						+ "expired_time,"
						+ "total_items,"
						+ "total_price,"
						+ "checked_items,"
						+ "notes,"
						+ "alarm_time,"
						+ "dashboard"
						+ ") VALUES (?,?,0,0,0,?,?,1)");
		
		// Create alarm for default lists
		SQLiteStatement insertAlarmStmt = db
				.compileStatement("INSERT INTO "
						+ "alarm_notification ("
						+ "owner_id,"
						+ "owner_type,"
						+ "notify_time,"
						+ "intent_bundle"
						+ ") VALUES (?,?,?,?)");
		
		// Load default shopping lists from XML
		XmlResourceParser parser = context.getResources().getXml(R.xml.default_shopping_lists);
		try {
			AttributeSet attrs = Xml.asAttributeSet(parser);
			
			int type;
			// Skips events until the root element; END_DOCUMENT ends the scan for an empty
			// resource.
			while ((type=parser.next()) != XmlPullParser.START_TAG
					&& type != XmlPullParser.END_DOCUMENT) {
				// Empty loop
			}
			
			// The InflateException is caught by the outer catch, so a resource without elements
			// creates no lists and onCreate still completes.
			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(parser.getPositionDescription()
						+ ": No start tag found!");
			}
			
			String nodeName = parser.getName();
			
			if ("shopping-lists".equals(nodeName)) {
				// The loop runs until the end tag at the root's depth, so nested elements are
				// visited and only shopping-list start tags are used.
				final int outerDepth = parser.getDepth();

				SharedPreferences sharedPreferences = context.getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
				boolean alarmEnabled = sharedPreferences.getBoolean("shopberry.expired_list.allow_alarm", true);
				// The alarm switch defaults to on, and the default "1,3" yields two offsets, 1 and
				// 3, passed later as beforeDays.
				String alarmPreferences = sharedPreferences.getString("shopberry.expired_list.alarm_time", "1,3");

				while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)
						&& type != XmlPullParser.END_DOCUMENT) {
					
					// Reset on every parser event, so a list without a known expiry stores 0 in
					// expired_time and schedules no alarms.
					Date alarmDate = null;
					long alarmDateMs = 0;
					
					nodeName = parser.getName();
					if (type == XmlPullParser.START_TAG 
							&& "shopping-list".equals(nodeName)) {
						
						// Attribute index 0 is the title, 1 the notes and 2 the expiry code.
						TypedArray a = context.obtainStyledAttributes(attrs,
								ResourceIds.SHOPPING_LIST_ATTRS);
						
						String title = a.getString(0);
						// An element with an empty title is skipped and inserts no row.
						if (!TextUtils.isEmpty(title)) {
							int expiry = a.getInteger(2, 0);
							
							// Expiry 1 sets the date to the end of the current week and 2 to the
							// end of the current month, both computed from now by DateRanges; any
							// other value leaves 0.
							if (expiry == 1) {
								Date endedWeekDay = DateRanges.endOfWeek(Calendar.getInstance().getTime());
								alarmDateMs = endedWeekDay.getTime();
							} else if(expiry == 2) {
								Date endedMonth = DateRanges.endOfMonth(Calendar.getInstance().getTime());
								alarmDateMs = endedMonth.getTime();
							}
							
							insertStmt.bindString(1, title);
							insertStmt.bindLong(2, alarmDateMs);
							insertStmt.bindString(3, a.getString(1));
							
							// alarm_time keeps the offset string only when a date exists and
							// alarms are enabled; otherwise it is stored as an empty string.
							if (alarmDateMs > 0 && alarmEnabled) {
								insertStmt.bindString(4, alarmPreferences);
							} else {
								insertStmt.bindString(4, "");
							}

							// The new row id becomes owner_id for every alarm row of this list.
							long newId = insertStmt.executeInsert();
							if (alarmDateMs > 0 && alarmEnabled) {
								alarmDate = new Date(alarmDateMs);
								// With "1,3" this loop runs twice, scheduling one alarm for offset
								// 1 and one for offset 3.
								StringTokenizer preferences = new StringTokenizer(alarmPreferences, ",");
								while (preferences.hasMoreTokens()) {
									try {
										// Each offset gets a fresh calendar set to the expiry
										// date; notify_time is read from it after getAlarmMessage
										// and scheduleAlarm have used it.
										Calendar calendar = GregorianCalendar.getInstance();
										calendar.setTime(alarmDate);
										// A token that is not an integer, or any failure while
										// scheduling it, is swallowed by the catch below, and the
										// next offset is still tried.
										int beforeDays = Integer.parseInt(preferences.nextToken());
										String description = AlarmScheduler.getInstance().getAlarmMessage(context, beforeDays, calendar, title.trim(), alarmDate);
										Intent intent = AlarmScheduler.getInstance().scheduleAlarm(context, newId, beforeDays, description, calendar.getTime());
										if (intent != null) {
											Bundle extras = intent.getExtras();
											// An alarm row is stored only when the returned intent
											// has at least one extra; owner_type is 1 for these
											// rows.
											if (extras != null && extras.size() > 0) {
												insertAlarmStmt.bindLong(1, newId);
												insertAlarmStmt.bindLong(2, 1);
												insertAlarmStmt.bindLong(3, calendar.getTimeInMillis());
												// The extras bundle is flattened with Parcel so it
												// can be rebuilt later from the blob, and the parcel
												// is recycled once its bytes are bound.
												Parcel parcel = Parcel.obtain();
												parcel.writeBundle(extras);
												insertAlarmStmt.bindBlob(4, parcel.marshall());
												parcel.recycle();
												insertAlarmStmt.executeInsert();
											}
										}
									} catch (Throwable e) {
										
									}
								}
							}
							a.recycle();
						}
					}
				}
				
			}
		} catch (Throwable e) {
			
		} finally {
			// The parser and both compiled statements are released whether loading succeeded or
			// stopped early.
			parser.close();
			insertStmt.close();
			insertAlarmStmt.close();
		}
	}
	
	/**
	 * Migrates only when the version increases and the old version is 1. Any other pair changes
	 * nothing.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			if (oldVersion == 1) {
				db.execSQL("ALTER TABLE product"
						+ " ADD COLUMN unit_price REAL");
				db.execSQL("ALTER TABLE product"
						+ " ADD COLUMN quantity REAL");
				db.execSQL("ALTER TABLE product"
						+ " ADD COLUMN price REAL");
				
				db.execSQL("ALTER TABLE product_category"
						+ " ADD COLUMN hidden_category INTEGER NOT NULL DEFAULT 0");
				
				db.execSQL("ALTER TABLE shopping_list_item_history"
						+ " ADD COLUMN product_id INTEGER REFERENCES " 
						          + "product(_id)");
				
				// Seeds the product_categories_ua resource with its categories and products.
				loadCategoriesFromXml(db, R.xml.product_categories_ua);
			}
		}
	}
	
	/**
	 * Inserts categories and their products from one XML resource. A product is linked to the most
	 * recently inserted category, and products are skipped until a category row exists. A category
	 * without a title, or a product without a name or measure, throws an InflateException that the
	 * catch swallows, so loading stops there but earlier rows remain.
	 */
	@SuppressWarnings("deprecation")
	private void loadCategoriesFromXml(SQLiteDatabase db, int xmlRes) {
		
		// Sets the database locale before any row is inserted.
		db.setLocale(Locale.getDefault());
		
		// Load data from XML
		SQLiteStatement insertCategoryStmt = db
				.compileStatement("INSERT INTO "
						+ "product_category ("
						+ "category_title,"
						+ "system_type,"
						+ "default_category,"
						+ "category_code"
						+ ") VALUES (?,?,?,?)");
		
		// Product parameters 1 to 7 are name, normalized name, measure, category id, photo name,
		// system type and product code.
		SQLiteStatement insertProductStmt = db.compileStatement("INSERT INTO "
				+ "product ("
				+ "product_name,"
				+ "normalized_name,"
				+ "measure,"
				+ "product_category_id,"
				+ "photo_name,"
				+ "system_type,"
				+ "product_code"
				+ ") VALUES (?,?,?,?,?,?,?)");
		
		// Load default categories and products from XML
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		UnitNormalizer normalizer = UnitNormalizer.getInstance();
		// Stays 0 until the first category insert returns its row id, which keeps earlier product
		// elements from being inserted.
		long currentCategoryId = 0;
		try {
			AttributeSet attrs = Xml.asAttributeSet(parser);
			
			int type;
			while ((type=parser.next()) != XmlPullParser.START_TAG
					&& type != XmlPullParser.END_DOCUMENT) {
				// Empty loop
			}
			
			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(parser.getPositionDescription()
						+ ": No start tag found!");
			}

			// table to store unique product codes
			Set<String> codes = new HashSet<String>();
			
			String nodeName = parser.getName();
			
			if ("product-categories".equals(nodeName)) {
				final int outerDepth = parser.getDepth();

				// The loop runs until the end tag at the root's depth, so nested product elements
				// are reached while their category id is current.
				while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)
						&& type != XmlPullParser.END_DOCUMENT) {

					nodeName = parser.getName();
					if (type == XmlPullParser.START_TAG
							&& "product-category".equals(nodeName)) {
						// Category attribute index 0 is the title, 1 the default flag and 2 the
						// category code.
						TypedArray a = context.obtainStyledAttributes(attrs,
								ResourceIds.PRODUCT_CATEGORY_ATTRS);
						
						String categoryTitle = a.getString(0);
						if (TextUtils.isEmpty(categoryTitle)) {
							throw new InflateException(parser.getPositionDescription()
									+ ": A product category must have a title");
						} else {
							insertCategoryStmt.bindString(1, categoryTitle);
							// system_type 1 marks categories created by seeding.
							insertCategoryStmt.bindLong(2, 1);
							boolean isDefault = a.getBoolean(1, false);
							insertCategoryStmt.bindLong(3, isDefault ? 1 : 0);
							insertCategoryStmt.bindString(4, a.getString(2));
							// The returned row id becomes the category for every following product
							// element.
							currentCategoryId = insertCategoryStmt.executeInsert();
						}
						a.recycle();
					} else if (type == XmlPullParser.START_TAG
							&& "product".equals(nodeName) && currentCategoryId > 0) {
						// Product attribute index 0 is the name, 1 the measure, 2 the photo name
						// and 3 the product code.
						TypedArray a = context.obtainStyledAttributes(attrs,
								ResourceIds.PRODUCT_ATTRS);
						
						String productTitle = a.getString(0);
						if (TextUtils.isEmpty(productTitle)) {
							throw new InflateException(parser.getPositionDescription()
									+ ": A product must have a name");
						} else {
							String measure = a.getString(1);
							if (TextUtils.isEmpty(measure)) {
								throw new InflateException(parser.getPositionDescription()
										+ ": A product must have a measure");
							}
							// The measure is stored in the form UnitNormalizer returns, not as
							// written in the XML.
							measure = normalizer.normalizeUnit(measure);
							String photoName = a.getString(2);
						
							insertProductStmt.bindString(1, productTitle);
							// normalized_name is the column behind product_name_lookup_index.
							insertProductStmt.bindString(2, StringNormalizer.getInstance().normalize(productTitle));
							insertProductStmt.bindString(3, measure);
							insertProductStmt.bindLong(4, currentCategoryId);
							insertProductStmt.bindString(5, photoName);
							insertProductStmt.bindLong(6, 1);
							
							String code = a.getString(3);
							insertProductStmt.bindString(7, code);
							
							// The first product with a given code is inserted, and later ones in
							// the same resource are skipped; for example, three products with code
							// "A" yield one row.
							if (!codes.contains(code)) {
								codes.add(code);
								insertProductStmt.executeInsert();
							}
						}
						a.recycle();
					}
				}
				
			} 
		} catch (Throwable e) {
			
		} finally {
			// The parser and both statements are released after both success and a swallowed
			// failure.
			parser.close();
			insertCategoryStmt.close();
			insertProductStmt.close();
		}
	}

}
