package com.midato.shopberry.activity;

/**
 * Sends the list shown by CurrentListActivity by SMS; SmsSendTask does the work.
 */
final class CurrentListSmsTask extends SmsSendTask {

	CurrentListSmsTask(CurrentListActivity activity) {
		// The list id is copied now; a later change of the activity's list is not seen.
		super(activity, activity.shoppingListId);
	}
}
