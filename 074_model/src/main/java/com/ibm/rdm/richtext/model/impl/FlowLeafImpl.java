/*
 * Base for leaf nodes, whose text length is their size() and whose offsets map directly to a
 * ModelLocation on the leaf itself. split() cuts the leaf by inserting a new TextRun next to it in
 * the parent's children. It then passes the cut up through getParent().split() until the container
 * given as `upto` is reached.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TextRun;

import org.eclipse.emf.ecore.EClass;

public abstract class FlowLeafImpl extends FlowTypeImpl implements FlowLeaf {

	protected FlowLeafImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.FLOW_LEAF;
	}

	@Override
	public FlowType split(int offset, FlowContainer upto) {
		TextRun newNode = RichtextFactory.eINSTANCE.createTextRun();

		int preFollowingNodeIndex = getParent().getChildren().indexOf(this);
		int index = preFollowingNodeIndex + 1;
		// the parent is always split right after this node
		int parentOffset = index;

		if (offset == 0) {
			index = preFollowingNodeIndex; // before this node
		} else if (offset != size()) {
			// Only reached when 0 < offset < size(); an image leaf has size 1, so it never gets
			// here.
			TextRun run = (TextRun)this;
			newNode.setText(run.getText().substring(offset));
			run.setText(run.getText().substring(0, offset));
		}
		
		getParent().getChildren().add(index, newNode);

		return getParent().split(parentOffset, upto);
	}

	@Override
	public int getTextLength() {
		return size();
	}
	@Override
	protected void invalidate() {
	}

	public char charAt(int index) {
		assert (index > -1 && index < getTextLength());
		return getText().charAt(index);
	}

	@Override
	public void getText(StringBuilder builder, int startOffset, int endOffset) {
		String text = getText();
		// The full range is appended as is; only a narrower range is cut with substring.
		if (startOffset > 0 || endOffset < getTextLength()) {
			text = text.substring(startOffset, endOffset);
		}
		builder.append(text);
	}

	public ModelLocation mapToModel(int offset, boolean rightAffinity) {
		// An offset equal to the length is allowed, meaning the position after the last character.
		assert (offset > -1 && offset <= getTextLength());
		return new ModelLocation(this, offset);
	}
}
