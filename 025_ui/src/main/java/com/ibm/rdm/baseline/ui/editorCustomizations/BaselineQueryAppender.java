/*
 * Narrows queries to resources in the loader's baseline and asks for the default results to be
 * merged in.
 */
package com.ibm.rdm.baseline.ui.editorCustomizations;

import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.repository.client.utils.IQueryAppender;

public class BaselineQueryAppender implements IQueryAppender {

	private BaselineLoader baselineLoader;

	public BaselineQueryAppender(BaselineLoader baselineLoader) {
		this.baselineLoader = baselineLoader;
	}

	public String appendToQuery(String query) {
		// For example, a query "Q" with baseline URL U becomes "Q and inBaseline=<U>".
		StringBuffer sb = new StringBuffer(query);
		sb.append(" and inBaseline=<"); //$NON-NLS-1$
		sb.append(baselineLoader.getBaseline().getResourceUrl());
		sb.append(">"); //$NON-NLS-1$
		return sb.toString();
	}

	public boolean mergeDefaultQueryResults() {
		return true;
	}
}
