/*
 * Text viewer that selects an embedded rich-text part as a text range instead of as a separate
 * object. The range runs from the end of the leaf before the part to the start of the leaf after
 * it, so the part sits inside an ordinary text selection; all other parts use the inherited
 * selection.
 */
package com.ibm.rdm.ui.richtext.ex.viewer;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.ui.richtext.ex.editparts.EmbeddedRichtextEditPart;

import org.eclipse.gef.EditPart;

public class RPCGraphicalTextViewer extends GraphicalTextViewer{

	@Override
	public void select(EditPart editpart) {
		if (editpart instanceof EmbeddedRichtextEditPart){
			// Focus held by a different part is cleared before the new range is set.
			if (focusPart != editpart)
				setFocus(null);				
			
			TextEditPart textPart = (TextEditPart)editpart;
			TextEditPart begin = textPart.getPrecedingLeafNode(false, true);
			TextEditPart end = textPart.getFollowingLeafNode(false, true);
			// Without a neighbouring leaf on both sides, no selection range is set.
			if (begin != null && end != null) {
				setSelectionRange(new SelectionRange(
						new TextLocation(begin,begin.getLength()), 
						new TextLocation(end,0),
						true, 
						true));				 
			}				
		}
		else{
		    super.select(editpart);
		}
	}	
	
}
