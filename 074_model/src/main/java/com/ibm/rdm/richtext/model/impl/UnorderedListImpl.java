/*
 * A bulleted list element built on the shared list base. It overrides toString to include the
 * inherited style and children group, and reports the bulleted-list label as its display name.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.UnorderedList;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

public class UnorderedListImpl extends ListEntityImpl implements UnorderedList {
	protected UnorderedListImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.UNORDERED_LIST;
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (style: ");
		result.append(getStyle());
		result.append(", childrenGroup: ");
		result.append(childrenGroup);
		result.append(')');
		return result.toString();
	}

	public String getDisplayName() {
		return Messages.BulletedList;
	}
} //UnorderedListImpl
