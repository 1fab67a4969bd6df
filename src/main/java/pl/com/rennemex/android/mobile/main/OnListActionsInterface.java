package pl.com.rennemex.android.mobile.main;

/**
 * Host of a list fragment: receives the action chosen on a list row.
 */
public interface OnListActionsInterface
{
	enum ActionType { select, preview, add, addExtra, edit, events }

	/**
	 * @param mode action on the row
	 * @param id   record id of the row, -1 for a new record
	 * @param xml  record XML, empty for a new record
	 */
	void onListItemAction(ActionType mode, long id, String xml);
}
