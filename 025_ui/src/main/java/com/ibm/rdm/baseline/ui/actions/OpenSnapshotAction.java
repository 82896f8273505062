/*
 * Action labelled with a baseline's name and creation date that opens that baseline by URL through
 * BaselineUtil.
 */
package com.ibm.rdm.baseline.ui.actions;

import com.ibm.rdm.baseline.ui.Icons;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;

import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class OpenSnapshotAction extends Action {	
		
	private String url;
	
	public OpenSnapshotAction(String url, String name, Date created) {
		super(MessageFormat.format(Messages.OpenSnapshotAction_name, BaselineUtil.getBaselineNameAndCreationDateString(name, created)));
		this.url = url;
	}
	
	public ImageDescriptor getImageDescriptor() {		
		return Icons.BASELINE;
	}

	@Override
	public void run() {		
		// The URL stored at construction is passed unchanged to BaselineUtil.openBaseline.
		BaselineUtil.openBaseline(url);
	}

}
