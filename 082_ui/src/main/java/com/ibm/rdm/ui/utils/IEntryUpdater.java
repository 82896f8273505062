/*
 * Entry updates work on a copy: a new instance of the entry's class receives every property, then
 * the subclass hook changes that copy.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.IQueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;

public interface IEntryUpdater {

	
	Entry updateEntry(Entry result);
	
	abstract class AbstractEntryUpdater implements IEntryUpdater {
		public final Entry updateEntry(Entry entry) {
			try {
				Entry copiedEntry = entry.getClass().newInstance();
				for (IQueryProperty prop : entry.getProperties()) {
					copiedEntry.setProperty(prop, entry.getProperty(prop));
				}
				doUpdateEntry(copiedEntry);
				return copiedEntry;
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}
			// Reached when reflection cannot create the copy; the original comes back unchanged
			// and the hook is skipped.
			return entry;
		}
		
		protected abstract void doUpdateEntry(Entry entry);
	}
}
