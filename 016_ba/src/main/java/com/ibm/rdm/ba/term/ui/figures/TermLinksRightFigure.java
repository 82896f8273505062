/*
 * Term version of the right-hand links figure that hides the version-history button and supplies
 * its own comment button. The constructor gets the ActionService from the viewer's UI context.
 * Clicking the comment button selects the parent edit part, then runs the edit-comment action from
 * that service if one exists.
 */
package com.ibm.rdm.ba.term.ui.figures;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.common.LinksFigure;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.commenting.ui.EditCommentAction;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.IAction;

public class TermLinksRightFigure extends LinksFigure  {

	private ActionService service;
	
	public TermLinksRightFigure(GraphicalEditPart parentEP, Term term, 
			IFigure parentTermFigure, ResourceSet resourceSet) {
		super(parentEP, term, true, resourceSet);
		
		EditPartViewer viewer = parentEP.getViewer();
		UIContext context = GraphicalViewerContext.contextFor(viewer);

		// Kept only for the comment button's click handler, which looks up the edit-comment action
		// through it.
		service = (ActionService)context.getService(ActionService.class);
		
	}

	@Override
	protected ToolbarButton getVersionHistoryButton() {
		return null;//Don't show version history
	}
	
	@Override
	protected IFigure getCommentButton() {
		// The button is built once and cached, so later calls return the same figure and its count
		// label keeps the value read when it was built.
		if (commentButton ==null) {
			commentButton = new ToolbarButton();
			commentButton.setIcon(commentImage);
			commentButton.setUnderline(false);

			Label cLabel = new Label(Messages.TermLinksRightFigure_0);
			cLabel.setBorder(new MarginBorder(1,  2, 1, 2));
			commentButton.setToolTip(cLabel);
					
			commentButton.setLabel( RDMConstants.OPEN_PAREN + getCommentCount() + RDMConstants.CLOSE_PAREN);
			commentButton.getButtonLabel().setForegroundColor(commentCountColor);

            commentButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Selecting comes before the lookup so the action runs with the parent edit
                    // part selected; with no action under that ID, the click only selects.
                    parentEditPart.getViewer().select(parentEditPart);
                	IAction action = service.findAction( EditCommentAction.ID ); 
            		if(action!=null)
            			action.run();
                }
            });
         }
		
		return commentButton;
	}


    @Override
    protected Term getTerm() {
        return term;
    }

}
