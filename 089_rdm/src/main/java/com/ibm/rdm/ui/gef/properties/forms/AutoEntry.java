/*
 * A color entry labelled as automatic whose colour list holds one null entry. Choosing it makes
 * the parent ColorGroup apply no colour instead of an RGB value. It is never selectable and draws
 * as an EntryFigure of its name and content.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.ui.forms.figures.EntryFigure;
import com.ibm.rdm.ui.gef.Messages;

import java.util.Vector;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.RGB;

@SuppressWarnings("restriction")
public class AutoEntry extends RecentColorEntry
{
	boolean isSelected;
	String styleID;
	Vector<RGB> colors;
	
	public AutoEntry(String id)
	{
		super(id, Messages.AutoEntry_Automatic);
		styleID = id;
		colors = new Vector<RGB>();
		// The lone null stands for "no explicit colour" and is what getColors returns.
		colors.add(null);
	}
	
	protected Vector<RGB> getColors()
	{
		return colors;
	}

	@Override
	protected void handleSelectionChanged(Object eobject, boolean value)
	{
		// The superclass handles selection first. The parent must be a ColorGroup or the cast
		// throws.
		super.handleSelectionChanged(eobject, value);
		//apply a null color
		((ColorGroup)getParent()).applyValue(null);
	}

	protected IFigure createPresentation()
	{
		setContent(createContent());
		return new EntryFigure(getName(), getContent());
	}
	
	protected boolean isSelectable() {
		return false;
	}

}
