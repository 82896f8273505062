/*
 * A numbered list that takes its child rules and wrapping from the list base class and adds a
 * display name and a string form.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

public class OrderedListImpl extends ListEntityImpl implements OrderedList {

	protected OrderedListImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.ORDERED_LIST;
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (style: "); //$NON-NLS-1$
		result.append(getStyle());
		result.append(", childrenGroup: "); //$NON-NLS-1$
		// Prints the inherited childrenGroup field directly rather than the view returned by
		// getChildrenGroup.
		result.append(childrenGroup);
		result.append(')');
		return result.toString();
	}

	public String getDisplayName() {
		return Messages.NumberedList;
	}
	

} //OrderedListImpl
