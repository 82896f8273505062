/*
 * Sets an Element's links feature through SetStructuralFeatureCommand; the before value is copied
 * into a new ArrayList, so later edits to the live list leave it unchanged.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;

import java.util.ArrayList;

public class SetLinksCommand extends SetStructuralFeatureCommand {

	public SetLinksCommand(String label, Element element, Object value) {
		super(label, element, BasePackage.Literals.ELEMENT__LINKS, value);
	}
	
	protected Object getBeforeValue() {
		return new ArrayList<>(((Element) element).getLinks());
	}
	
}
