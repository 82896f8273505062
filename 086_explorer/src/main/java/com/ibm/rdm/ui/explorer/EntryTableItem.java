package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.repository.client.query.model.Entry;

import java.net.URL;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * A row of the repository explorer's artifact table; it adapts to its entry and the entry's URL,
 * so the table's actions can work on the selected rows.
 */
public class EntryTableItem extends TableItem implements IAdaptable {

	private Entry entry;

	public EntryTableItem(Table parent, int style, Entry entry) {
		super(parent, style);
		this.entry = entry;
	}

	public Object getAdapter(Class adapter) {
		if (adapter == Entry.class) {
			return entry;
		}
		if (adapter == URL.class) {
			// An entry of null makes this throw NullPointerException.
			return entry.getUrl();
		}
		// No other type is adapted, and the platform adapter manager is not asked.
		return null;
	}

	/**
	 * Subclassing is allowed for this row (SWT refuses subclasses of its items by default).
	 */
	protected void checkSubclass() {
	}
}
