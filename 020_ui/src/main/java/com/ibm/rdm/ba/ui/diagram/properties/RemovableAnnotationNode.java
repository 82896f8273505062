/*
 * A selectable annotation row that holds a name entry and a value entry. Clicking its figure calls
 * removeSelf, which gets the enclosing TagsGroup through getAdapter and asks that group to drop
 * this row.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;

public class RemovableAnnotationNode extends RemovableNode {
	
	String entryName;
	
	protected RemovableAnnotationNode(String name)
	{
		// The row's label is a message prefix followed by the name, while entryName keeps the bare
		// name.
		super(Messages.RemovableAnnotationNode_0 + name);
		entryName = name;
		add(new AnnotationNameEntry());
		add(new AnnotationValueEntry());
	}
	
	@Override
	void removeSelf()
	{
		// Relies on TagsGroup answering its own adapter type; without an enclosing TagsGroup the
		// call fails on null.
		TagsGroup group = getAdapter(TagsGroup.class);
		group.removeRemovableNode(this);
	}
	
	@Override
	protected IFigure createPresentation()
	{
		AddRemoveNodeFigure figure = new AddRemoveNodeFigure(2);
		figure.addActionListener(new ActionListener()
			{
				
				public void actionPerformed(ActionEvent event)
				{
					removeSelf();
				}
			});
		return figure;
	}
}
