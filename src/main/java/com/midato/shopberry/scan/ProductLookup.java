package com.midato.shopberry.scan;

import android.content.Context;

import com.midato.shopberry.provider.ProductColumns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks a barcode up in the online product lookup service. The service's base URL is the
 * setting "shopberry.lookup.url" of the "shopBerry" preferences. A request is
 * GET base?barcode=...&source=...; a found product is answered with 200 and one line
 * "barcode TAB product name TAB description", an unknown barcode with 404.
 */
public final class ProductLookup {

	/** The setting that holds the service's base URL. */
	public static final String PREF_LOOKUP_URL = "shopberry.lookup.url";

	private final String baseUrl;
	private final String source;

	private ProductLookup(String baseUrl, String source) {
		this.baseUrl = baseUrl;
		this.source = source;
	}

	/**
	 * @param source the sources the service searches ("all" for every one)
	 */
	public static ProductLookup create(Context context, String source) {
		// With no setting the base URL is empty, and findByBarcode throws MalformedURLException,
		// which is an IOException.
		return new ProductLookup(context.getSharedPreferences("shopBerry", Context.MODE_PRIVATE)
				.getString(PREF_LOOKUP_URL, ""), source);
	}

	/**
	 * @return the product the service knows by this barcode, or null when it answers otherwise
	 *         than 200 (404: unknown barcode)
	 * @throws IOException when the service can not be reached or the base URL is not set
	 */
	public final ProductColumns findByBarcode(String barcode) throws IOException {
		// Both values are URL-encoded, so spaces or '&' in a barcode or source cannot break the
		// query.
		URL url = new URL(baseUrl + "?barcode=" + URLEncoder.encode(barcode, "UTF-8")
				+ "&source=" + URLEncoder.encode(source, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Any status other than 200, not only 404, gives null without the body being read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				// Only the first line is read. The limit of -1 keeps trailing empty fields:
				// "123\tMilk\t" gives ["123", "Milk", ""], so an empty description still yields
				// three fields.
				String[] fields = reader.readLine().split("\t", -1);
				ProductColumns product = new ProductColumns();
				product.setBarcode(fields[0]);
				product.setProductName(fields[1]);
				product.setDescription(fields[2]);
				return product;
			} finally {
				// The reader is closed before the connection is disconnected, on every path
				// including exceptions.
				reader.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
