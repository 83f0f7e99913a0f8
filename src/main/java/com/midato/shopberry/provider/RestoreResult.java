/*
 * Holds the outcome of a database restore: whether it succeeded and, on failure, an optional
 * string resource id.
 */
package com.midato.shopberry.provider;

public final class RestoreResult {
	
	static final RestoreResult NOT_FOUND = new RestoreResult(false, null); 
	static final RestoreResult SUCCESS = new RestoreResult(true, null);
	
	public boolean restored;
	public Integer errorResId;
	
	public RestoreResult(boolean restored, Integer errorResId) {
		this.restored = restored;
		this.errorResId = errorResId;
	}
	
}
