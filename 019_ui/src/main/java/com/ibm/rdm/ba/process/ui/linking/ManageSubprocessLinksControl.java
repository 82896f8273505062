/*
 * Specializes link management for subprocess links. Added links carry their target as an href
 * option plus a creator marker, and this class publishes the relation keyword that call-activity
 * link adapters use.
 */
package com.ibm.rdm.ba.process.ui.linking;

import com.ibm.rdm.linking.ui.ManageLinksControl;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.widgets.Shell;

public class ManageSubprocessLinksControl extends ManageLinksControl {

	private Shell shell;

	
	public ManageSubprocessLinksControl(Shell parent) {
		super(parent);
		shell = parent;
	}
	
	/**
	 * The description is ignored; the target URI string is stored under the rich-text link href
	 * feature before delegating to the base add.
	 */
	@Override
	protected void doAddLink(LinkItem linkItem, String linkDescription, URI targetURI){
		Map<Object,Object> options = new HashMap<Object,Object>();
		options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
		options.put("LINK_CREATOR", "CALL ACTIVITY");		
		
		doAddLink(linkItem, options);
	}

	public static String getSubprocessRelationKeyword() {
		return "link-to-call-activity"; //$NON-NLS-1$
	}
	
}
