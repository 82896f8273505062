/*
 * Single-selection query dialog whose query has one condition, a resource-name parameter, which is
 * also the parameter the search text drives.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.ResourceQuery;
import com.ibm.rdm.repository.client.query.XQuery;

import org.eclipse.swt.widgets.Shell;

public class ResourceSelectionDialog extends QueryDialog {

	/**
	 * No initializer here, so the value assigned in createQuery, which runs during the superclass
	 * constructor, is not overwritten afterward.
	 */
	QueryParameter<String> resourceName;
	QueryParameter<String> mimeTypes;

	public ResourceSelectionDialog(Shell parentShell) {
		super(parentShell, false);
	}


	protected Query createQuery() {
		XQuery query = new XQuery();
		query.setConditions(new QueryParameter[]{resourceName = ResourceQuery.newNameParameter(false, true)});
		return query ;
	}

	protected QueryParameter<String> getDefaultQueryParameter() {
		return resourceName;
	}
}
