/*
 * Builds a list item as a BlockFlow with a bullet border, or a numbered border when the item's
 * container is an OrderedList. The border's nesting depth counts ListEntity containers from the
 * item's own container up to the root. refreshVisuals gives numbered items their position among
 * the ListItem siblings in their container.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.BlockFlow;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.ui.richtext.figures.BulletBorder;
import com.ibm.rdm.ui.richtext.figures.NumberedBorder;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;

/**
 * An edit part representing a listitem in the model.
 * 
 * 
 */
public class ListItemEditPart extends BlockContainerPart<ListItem> {
	
	public ListItemEditPart(EObject model) {
		super(model);
		
	}
	
	protected IFigure createFigure() {
		return createFig(getModel());
	}
	
	protected static BlockFlow createFig(ListItem model) {
		BlockFlow fig = new BlockFlow();
		
		int nesting = 0;
		FlowContainer container = model.getParent(); 
		FlowContainer parent = container;
		// Each ListEntity on the chain from the item's own container upward adds one. For example,
		// two ListEntity containers on the chain give nesting 2.
		for (;parent != null; parent = parent.getParent()) {
			if (parent instanceof ListEntity)
				nesting++;
		}
		if (container instanceof OrderedList)
			fig.setBorder(new NumberedBorder(nesting));
		else
			fig.setBorder(new BulletBorder(nesting));
		
		return fig;
	}
	
	public static void refreshVisuals(BlockFlow figure, ListItem model) {
		if (figure.getBorder() instanceof NumberedBorder) {
			// The number is the 1-based count of ListItem siblings up to and including this item,
			// skipping other children. For children [ListItem a, other, ListItem b], b gets 2.
			List siblings = model.getParent().getChildren();
			
			int number = 0;;
			for (int i = 0; i < siblings.size(); i++) {
				Object child = siblings.get(i);
				if (child instanceof ListItem)
					number++;
				if (child == model)
					break;
			}
			((NumberedBorder)figure.getBorder()).setNumber(number, figure);
		}		
	}
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshVisuals(getFigure(), getModel());
	}
	
}
