package com.midato.shopberry.activity;

/**
 * Sends the list shown by CurrentListActivity by SMS; ContactImportTask does the work.
 */
final class CurrentListSmsTask extends ContactImportTask {

	CurrentListSmsTask(CurrentListActivity activity) {
		super(activity, activity.shoppingListId);
	}
}
