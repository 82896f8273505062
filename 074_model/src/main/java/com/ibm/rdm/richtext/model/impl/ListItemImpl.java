/*
 * A list item container that refuses block quotes, other list items, lists, bodies and flow leaves
 * as direct children, and includes its style in its string form.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

public class ListItemImpl extends BlockContainerImpl implements ListItem {

	protected ListItemImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.LIST_ITEM;
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (style: "); //$NON-NLS-1$
		result.append(getStyle());
		result.append(')');
		return result.toString();
	}

	public boolean acceptsChild(FlowType child) {
		// A nested list is therefore never a direct child of an item; ListEntityImpl accepts
		// nested lists directly instead of wrapping them.
		return !( child instanceof BlockQuote ||
				child instanceof ListItem ||
				child instanceof ListEntity ||
				child instanceof Body ||
				child instanceof FlowLeaf);
	}

	public String getDisplayName() {
		return Messages.ListItem;
	}

} //ListItemImpl
