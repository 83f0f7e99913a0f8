package com.midato.shopberry;

/**
 * Ids of the loaders the screens start.
 */
public enum LoaderIds {
	FAVORITES_LOADER, ALL_LISTS_LOADER;

	/**
	 * The ordinal is the id, so reordering or inserting constants changes the loader ids.
	 */
	public int getId() {
		return ordinal();
	}
}
