/*
 * Intent whose filterEquals also compares the shopping_list_id extra, so two otherwise matching
 * intents for different lists are unequal; a missing extra counts as 0.
 */
package com.midato.shopberry.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ExpiredListNotificationIntent extends Intent {

	public ExpiredListNotificationIntent() {
		super();
	}

	public ExpiredListNotificationIntent(Context pContext, Class<?> pClass) {
		super(pContext, pClass);
	}

	public ExpiredListNotificationIntent(String action, Uri uri,
			Context packageContext, Class<?> cls) {
		super(action, uri, packageContext, cls);
	}

	@Override
	public boolean filterEquals(Intent pOther) {
		return super.filterEquals(pOther) && getLongExtra("shopping_list_id", 0) == pOther.getLongExtra("shopping_list_id", 0);
	}
}
