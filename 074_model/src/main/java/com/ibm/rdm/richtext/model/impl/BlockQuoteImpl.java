/*
 * Block quote container that refuses leaf children and, when adapting content, wraps list items in
 * a new unordered list. The list is inserted at the target index and the item goes at its position
 * 0. All other children are passed to the inherited block-container adaptation.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.UnorderedList;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class BlockQuoteImpl extends BlockContainerImpl implements BlockQuote {

	private EList children;

	protected BlockQuoteImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.BLOCK_QUOTE;
	}
	
	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (style: ");
		result.append(getStyle());
		result.append(", childrenGroup: ");
		result.append(childrenGroup);
		result.append(')');
		return result.toString();
	}

	@Override
	public boolean acceptsChild(FlowType child) {
		// Leaves are refused here even where the inherited rule would accept them.
		return super.acceptsChild(child) && !(child instanceof FlowLeaf);
	}

	@Override
	public void adaptAndAdd(FlowType child, int index) {
		// -1 means append after the last child.
		if( index == -1)
			index = getChildren().size();
		// A list item cannot sit directly in the quote, so an unordered list is inserted first and
		// receives the item.
		if (child instanceof ListItem) {
			UnorderedList ul = RichtextFactory.eINSTANCE.createUnorderedList();
			getChildren().add(index, ul);
			ul.adaptAndAdd(child, 0);
			return;
		}
		super.adaptAndAdd(child, index);
	}

	public String getDisplayName() {
		return Messages.BlockQuote;
	}

}
