/*
 * Forwards EMF change notifications about an element's links feature to an outgoing-links helper's
 * linksChanged; notifications for any other feature are ignored.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

public class LinksListener extends AdapterImpl {

	
	private AbstractLinksOutgoingHelper outgoingLinksHelper;

	public LinksListener(AbstractLinksOutgoingHelper helper) {
		this.outgoingLinksHelper = helper;
	}

	public void notifyChanged(Notification msg) {
		if (msg.getFeature() == BasePackage.Literals.ELEMENT__LINKS) {
			outgoingLinksHelper.linksChanged();
		}
	}

}
