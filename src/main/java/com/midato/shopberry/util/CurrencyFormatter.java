/*
 * Static helpers that format and parse amounts. One is a plain number pattern with US symbols. The
 * other is a default-locale currency format whose currency is taken from the application at class
 * load and can be replaced through setCurrency.
 */
package com.midato.shopberry.util;

import com.midato.shopberry.ShopBerryApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class CurrencyFormatter {
	
	private static CurrencyFormatter INSTANCE = new CurrencyFormatter();
	
	/**
	 * Fixed US symbols keep the separators as ',' and '.' on any device locale; 1234.5 formats as
	 * "1,234.50".
	 */
	private static final DecimalFormat numberFormat = new DecimalFormat("#,##0.00",  new DecimalFormatSymbols(Locale.US));
	
	private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
	
	static { 
	  // Makes parse return BigDecimal values.
	  numberFormat.setParseBigDecimal(true);
	  currencyFormat.setCurrency(ShopBerryApplication.getInstance().getCurrency());
	  currencyFormat.setParseIntegerOnly(false);
	  currencyFormat.setMaximumFractionDigits(2);
	}
	
	private CurrencyFormatter () {
	}
	
	
	public static double parseNumber(String currency) {
	  // "1,234.50" parses to 1234.5. Null or unparseable input yields 0, so 0 also signals
	  // failure.
	  double d = 0;
		try {
			d = numberFormat.parse(currency).doubleValue();
		} catch (Throwable t) {
		}
		return d;
	}
	
	public static CurrencyFormatter getInstance() {
		return INSTANCE;
	}

	public static String formatNumber(double d) {
		return numberFormat.format(d);
	}
	public static void setCurrency(Currency c) {
		// Null leaves the current currency unchanged.
		if (c != null) {
			currencyFormat.setCurrency(c);
		}
	}
	
	public static String formatCurrency(double d) {
		return currencyFormat.format(d);
	}
	
}
