package com.midato.shopberry.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.R;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.provider.PhotoColumns;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;

public class UtilTest extends AppTestCase {

	@Test
	public void base64RoundTripsAndRefusesBadInput() {
		byte[] data = "shopping list\u0000\u00ff".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		for (int n = 0; n <= data.length; n++) {
			byte[] part = java.util.Arrays.copyOf(data, n);
			String text = Base64.encode(part);
			assertEquals(java.util.Base64.getEncoder().encodeToString(part), text);
			assertArrayEquals(part, Base64.decode(text));
		}
		try {
			Base64.decode("ab$d");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void dateRangesEndOnSundayAndLastDayOfMonthAtTwo() {
		Calendar wednesday = new GregorianCalendar(2026, Calendar.DECEMBER, 9, 9, 30);
		Calendar end = new GregorianCalendar();
		end.setTime(DateRanges.endOfWeek(wednesday.getTime()));
		assertEquals(13, end.get(Calendar.DAY_OF_MONTH));
		assertEquals(14, end.get(Calendar.HOUR_OF_DAY));
		end.setTime(DateRanges.endOfWeek(end.getTime()));
		assertEquals(13, end.get(Calendar.DAY_OF_MONTH));
		end.setTime(DateRanges.endOfMonth(new GregorianCalendar(2028, Calendar.FEBRUARY, 3).getTime()));
		assertEquals(29, end.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.FEBRUARY, end.get(Calendar.MONTH));
	}

	@Test
	public void currencyIsTheOneSet() {
		CurrencyFormatter.setCurrency(Currency.getInstance("EUR"));
		try {
			assertEquals("\u20ac2.50", CurrencyFormatter.formatCurrency(2.5));
		} finally {
			CurrencyFormatter.setCurrency(ShopBerryApplication.getInstance().getCurrency());
		}
	}

	@Test
	public void aPhotoLoadedLaterKeepsItsOverlay() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put("product_id", 1);
		photo.put("photo_blob", png.toByteArray());
		long photoId = ContentUris.parseId(context.getContentResolver().insert(PhotoColumns.contentUri, photo));
		ListDisplayHelper helper = new ListDisplayHelper(context);
		ImageView view = new ImageView(context);
		helper.loadPhoto(view, photoId, null, 3);
		for (int i = 0; i < 300 && !helper.pendingViews.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		helper.shutdown();
		LayerDrawable shown = (LayerDrawable) view.getBackground();
		assertTrue(shown.getDrawable(0) instanceof BitmapDrawable);
		assertEquals(R.drawable.canvasitem_tool, shadowOf(shown.getDrawable(1)).getCreatedFromResId());
	}
}
