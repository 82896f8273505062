/*
 * Builds a header strip for a merge, holding a Save button and a Cancel button that run JFace
 * actions when clicked. Save asks the workbench page to save the currently active editor, while
 * Cancel tells the IResourceSaveable passed to the constructor that the merge has ended. The part
 * installs no edit policies, so GEF requests sent to it produce no commands and it only shows
 * these controls.
 */
package com.ibm.rdm.ui.gef.editparts;

import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.figures.MergeHeaderFigure;
import com.ibm.rdm.ui.gef.operations.IResourceSaveHandler;
import com.ibm.rdm.ui.gef.operations.IResourceSaveable;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class MergeHeaderEditPart extends AbstractGraphicalEditPart {

IResourceSaveable editModel;
IResourceSaveHandler saveHandler;

public MergeHeaderEditPart(IResourceSaveable input, IResourceSaveHandler saveHandler){
	super();
	this.editModel = input;
	this.saveHandler = saveHandler;
}
	
	@Override
	protected void createEditPolicies() {
			// We purposefully don't install any editpolicies on this editpart
	}

	@Override
	protected IFigure createFigure() {
		// The figure field is set directly as well as returned. The buttons sit in a horizontal
		// ToolbarLayout panel, centred on the minor axis with 5 pixels between them, and the panel
		// is added under the BorderLayout.RIGHT constraint.
		figure = new MergeHeaderFigure();
		IFigure cancelOkComponent = new Figure();
		ToolbarLayout cancelOkLayout = new ToolbarLayout(true);
		cancelOkComponent.setLayoutManager(cancelOkLayout);
		cancelOkLayout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		cancelOkLayout.setSpacing(5);
		figure.add(cancelOkComponent,BorderLayout.RIGHT);
				
		IFigure actionFigure; 
		// Save is added before Cancel, so it appears to the left.
		actionFigure = createSaveFigure();
		cancelOkComponent.add(actionFigure);
		
		actionFigure = createCancelFigure();
		cancelOkComponent.add(actionFigure);
		
		return figure;
	}

	protected IFigure createCancelFigure() {
		
		final Action action = new Action(Messages.MergeHeaderEditPart_CancelButton) {
			 public void run() {
				 editModel.notifyMergeEnd();
			}
		};

		Button actionFigure = new Button (action.getText()) {
			@Override
			protected void fireActionPerformed() {
				// The button's listeners are notified first, then the action runs.
				super.fireActionPerformed();
				action.run();
			}			
			public Dimension getPreferredSize(int wHint, int hHint) {
				// A hidden button reports 0 by 0, so the toolbar layout reserves no space for it.
				if (!isVisible()) {
					return new Dimension(0,0);
				}
				return super.getPreferredSize(wHint, hHint);
			}
		};
		Border border = actionFigure.getBorder();
		border.getInsets(actionFigure).left += 2;
		border.getInsets(actionFigure).right += 2;
		actionFigure.setToolTip(new Label(Messages.MergeHeaderEditPart_CancelButton_Tooltip));
		
		return actionFigure;
	}


	protected IFigure createSaveFigure() {

		final Action action = new Action(Messages.MergeHeaderEditPart_SaveButton) {
			 public void run() {
				 	IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
				 	if(editor != null){
				 		IWorkbenchPage page = editor.getSite().getPage();
				 		// Passing false saves without asking the user to confirm; when no editor
				 		// is active, nothing is saved.
				 		page.saveEditor(editor, false);
				 	}
			}
		};

		Button actionFigure = new Button (action.getText()) {
			@Override
			protected void fireActionPerformed() {
				super.fireActionPerformed();
				action.run();
			}
			public Dimension getPreferredSize(int wHint, int hHint) {
				if (!isVisible()) {
					return new Dimension(0,0);
				}
				return super.getPreferredSize(wHint, hHint);
			}
		};
		actionFigure.setToolTip(new Label(Messages.MergeHeaderEditPart_SaveButton_Tooltip));
		
		return actionFigure;
	}
	

}
