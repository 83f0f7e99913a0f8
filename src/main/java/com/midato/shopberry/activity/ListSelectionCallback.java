package com.midato.shopberry.activity;

import android.app.Dialog;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingRepository;

/**
 * Contextual actions of the lists screen: rename, edit and share work on one selected list,
 * delete on all selected lists. A single selected list becomes the activity's current list, which
 * sharing and beam use.
 */
final class ListSelectionCallback implements AbsListView.MultiChoiceModeListener {

	private final ShoppingListsActivity activity;

	ListSelectionCallback(ShoppingListsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.lists_action_rename: {
				// Dialog 525 reads the checked position, so it is created before the mode ends.
				Dialog dialog = activity.createDialog(525);
				if (dialog != null) {
					dialog.show();
				}
				break;
			}
			case R.id.lists_action_edit:
				// currentListId was set in onItemCheckedStateChanged, since edit shows only when
				// one list is checked.
				activity.editList(activity.currentListId);
				break;
			case R.id.lists_action_share:
				activity.createDialog(129).show();
				break;
			case R.id.lists_action_delete:
				// Deletes every checked list, not only the current one.
				ShoppingRepository.deleteLists(activity, activity.listView.getCheckedItemIds());
				break;
			default:
				return false;
		}
		// Every handled action ends the mode.
		mode.finish();
		return true;
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.shopping_lists_contextual, menu);
		return true;
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		long[] ids = activity.listView.getCheckedItemIds();
		boolean single = ids.length == 1;
		// With none or several checked, currentListId keeps the last single selection.
		if (single) {
			activity.currentListId = ids[0];
		}
		Menu menu = mode.getMenu();
		menu.findItem(R.id.lists_action_rename).setVisible(single);
		menu.findItem(R.id.lists_action_edit).setVisible(single);
		menu.findItem(R.id.lists_action_share).setVisible(single);
	}

	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// false: the menu is not changed here.
		return false;
	}
}
