package com.midato.shopberry.activity;

import android.content.DialogInterface;

/**
 * The listener when a CurrentListActivity dialog is asked to be shown
 */
final class ShowDialogClickListener implements DialogInterface.OnClickListener {

	final CurrentListActivity activity;
	
	/**
	 * Constructor
	 */
	public ShowDialogClickListener(CurrentListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int item) {
		// Dialog 120 is created and shown by CurrentListActivity.
		activity.createDialog(CurrentListActivity.DIALOG_CHECKOUT).show();
	}
	
}
