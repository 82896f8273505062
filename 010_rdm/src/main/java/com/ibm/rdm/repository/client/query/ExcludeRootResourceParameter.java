/*
 * Virtual query parameter that removes entries whose path has no segments from a result set once
 * the results arrive, but keeps projects.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.repository.client.Path;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import java.util.Iterator;

public class ExcludeRootResourceParameter extends VirtualParameter {

	private static final String PROJECT_MIME_TYPE = MimeTypeRegistry.PROJECT.getMimeType();

	public ExcludeRootResourceParameter() {
		super("no-project");
	}
	
	/**
	 * An entry without a path does not count as being in the root, so it is kept.
	 */
	boolean isInRoot(Entry entry) {
		Path path = entry.getProperty(ResourceProperties.PATH);
		return path != null && path.getSegments().size() == 0;
	}

	@Override
	protected void filterResults(ResultSet results) {
		Iterator<Entry> iterator = results.getEntries().iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			if (!PROJECT_MIME_TYPE.equals(entry.getMimeType()) && isInRoot(entry)) {
				iterator.remove();
			}
		}
	}

}
