/*
 * Base behavior for lists: a list holds list items and nested lists directly, and wraps anything
 * else in a fresh list item when adding it.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;

import org.eclipse.emf.ecore.EClass;

public abstract class ListEntityImpl extends BlockContainerImpl implements
		ListEntity {

	protected ListEntityImpl() {
		super();
	}

	public boolean acceptsChild(FlowType child) {
		return child instanceof ListItem || child instanceof ListEntity;
	}

	public void adaptAndAdd(FlowType child, int index) {
		// An index of -1 appends; for example, with two existing children the new child goes to
		// position 2.
		if (index == -1)
			index = getChildren().size();
		boolean acceptsChild = acceptsChild(child);
		if (!acceptsChild) {
			// wrap children that a list cannot hold directly in a new list item
			ListItem item = RichtextFactory.eINSTANCE.createListItem();
			// The wrapper item is inserted first, then the child is handed to the item's own
			// adaptAndAdd at position 0, so the item's acceptance rules apply to it.
			getChildren().add(index, item);
			item.adaptAndAdd(child, 0);
		} else {
			getChildren().add(index, child);
		}

	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.LIST_ENTITY;
	}

}
