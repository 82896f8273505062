/*
 * Entry figure variant with a left-aligned title. When the value is a TextValue, the value shows
 * its hover state while the mouse is over the row and clears it on exit.
 */
package com.ibm.rdm.ui.forms.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;

public class LeftEntryFigure extends EntryFigure {

	public LeftEntryFigure(String title, IFigure value)
	{
		super(title, value);
	}
	
	@Override
	public void init(String title, IFigure value) {
		// Called from the EntryFigure constructor, so this replaces the right-aligned setup; the
		// value is still added after the title so the layout keeps the title first.
		setValue(value);
		
		setLayoutManager(new EntryLayout());
		
		if(value instanceof TextValue) {
			final TextValue textValue = (TextValue) value;
			addMouseMotionListener(new MouseMotionListener.Stub() {
				public void mouseEntered(MouseEvent me) {
					textValue.setState(TextValue.State.OVER);				
				}
				
				public void mouseExited(MouseEvent me) {
					textValue.setState(TextValue.State.NONE);
				}
			});
		}
		if(title != null)
		{
			Label label = new Label();
			label.setText(title);
			label.setForegroundColor(Resources.COLOR_ENTRY_TITLE);
			label.setLabelAlignment(PositionConstants.LEFT);
			add(label);
		}
		
		add(value);
		
		setBorder(SkinResources.BORDER_ENTRY);
	}
}
