package com.midato.shopberry;

/**
 * Attribute ids of the data files in res/xml, in the index order their parsers read
 * (ascending, as obtainStyledAttributes needs; public.xml fixes the order).
 */
public final class ResourceIds {
	/**
	 * Each value is read at its index here, so reordering an array shifts every later read.
	 */
	public static final int[] measureAttributes = { R.attr.name, R.attr.label };
	public static final int[] SHOPPING_LIST_ATTRS = { R.attr.title, R.attr.notes, R.attr.expiry };
	public static final int[] PRODUCT_CATEGORY_ATTRS = { R.attr.title, R.attr.is_default, R.attr.code };
	public static final int[] PRODUCT_ATTRS = { R.attr.name, R.attr.measure, R.attr.photo, R.attr.code };

	private ResourceIds() {
	}
}
