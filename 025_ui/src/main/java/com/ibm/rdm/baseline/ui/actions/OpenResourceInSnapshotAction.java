/*
 * Action that opens one revision of a resource as it appears in a given baseline. The label is
 * built from the baseline's name and creation date.
 */
package com.ibm.rdm.baseline.ui.actions;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;

public class OpenResourceInSnapshotAction extends Action {

	private String baselineUrl;
	private String revisionUrl;

	public OpenResourceInSnapshotAction(String revisionUrl, String baselineUrl, String name, Date created) {
		super(MessageFormat.format(Messages.OpenResourceInSnapshotAction_name, BaselineUtil.getBaselineNameAndCreationDateString(name, created)));
		this.revisionUrl = revisionUrl;
		this.baselineUrl = baselineUrl;
	}

	@Override
	public void run() {
		StringBuffer sb = new StringBuffer();
		sb.append(revisionUrl);
		// The '&' expects revisionUrl to already carry a query string: "R?rev=3" becomes
		// "R?rev=3&" followed by the baseline query that appendBaselineQuery adds.
		sb.append('&');
		BaselineUtil.appendBaselineQuery(sb, baselineUrl);		
		
		EditorInputHelper.openEditor(URI.createURI(sb.toString()));
	}

	
}
