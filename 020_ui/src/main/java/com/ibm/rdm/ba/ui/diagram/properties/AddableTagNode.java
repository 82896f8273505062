/*
 * A selectable node holding one tag name entry. Clicking its add figure passes the entry's current
 * text to the enclosing TagsGroup as a new removable node, then resets the entry for the next tag.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;

public class AddableTagNode extends AddableNode {
	
	String entryName;
	TagNameEntry tagNameEntry;

	protected AddableTagNode(String name) {
		super(name);
		entryName = name;
		tagNameEntry = new TagNameEntry(entryName);
		add(tagNameEntry);

	}

	@Override
	protected IFigure createPresentation() {
		AddRemoveNodeFigure figure = new AddRemoveNodeFigure(AddRemoveNodeFigure.ADD);
		figure.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				// The name is read before the reset below, so the new node gets the text the user
				// typed.
				addNewRemovableNode(tagNameEntry.getName());
				
				entryName = Messages.AddableTagNode_0;
				tagNameEntry.setName(entryName);
			}
		});
		return figure;
	}

	@Override
	void addNewRemovableNode(String name) {
		TagsGroup group = getAdapter(TagsGroup.class);
		group.addRemovableNode(name);
		
	}

}
