/*
 * A selectable node holding annotation name and value entries. When its add-button figure is
 * clicked, it asks the enclosing AnnotationGroup for a new removable row named by entryName.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;

public class AddableAnnotationNode extends AddableNode {
	
	String entryName;

	protected AddableAnnotationNode() {
		super(Messages.AddableAnnotationNode_0);
		add(new AnnotationNameEntry());
		add(new AnnotationValueEntry());
	}
	
	void addNewRemovableNode(String name) {
		// AnnotationGroup answers this adapter request with itself.
		AnnotationGroup group = getAdapter(AnnotationGroup.class);
		group.addRemovableNode(name);
	}

	@Override
	protected IFigure createPresentation() {
		AddRemoveNodeFigure figure = new AddRemoveNodeFigure(AddRemoveNodeFigure.ADD);
		figure.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				addNewRemovableNode(entryName);
			}
		});
		return figure;
	}


}
