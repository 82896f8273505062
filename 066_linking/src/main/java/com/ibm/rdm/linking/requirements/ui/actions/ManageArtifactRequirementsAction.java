/*
 * Opens a requirements popup for the artifact being edited. The action is enabled only when the
 * editor adapts to an IRequirementSource and an AbstractLinksHelper, and, if it is an IFragment2,
 * only when that fragment allows linking. run reaches the selected part through the requirement
 * source's links helper. It then creates a DecorationControlManager once, installs it on that
 * part's viewer control, points it at the links helper and shows it near the cursor. The manager
 * is kept between runs, so it stays installed on the control seen by the first run.
 */
package com.ibm.rdm.linking.requirements.ui.actions;

import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.DecorationControlManager;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.ui.gef.actions.SingleSelectionAction;
import com.ibm.rdm.ui.gef.editor.IFragment2;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

/**
 * Base implementation of a global action for adding and managing requirements
 * from a main artifact.
 */
public class ManageArtifactRequirementsAction extends SingleSelectionAction 
{
	private IEditorPart editorPart;
	private DecorationControlManager decorationManager;
	public static String ID = "com.ibm.rdm.linking.actions.manageartifactrequirements";
	
	/**
	 * @param editor parent editor part
	 */
	public ManageArtifactRequirementsAction(IEditorPart editor) 
	{
		super(editor);
		this.editorPart = editor;
	}

	protected void init() 
	{
		setId(ID);
		setText(Messages.ManageRequirementsAction_MarkReq);
	}

	
	@Override
	protected boolean calculateEnabled() 
	{
		// run and getSelectedPart both dereference the requirement source, so without one the
		// action must stay disabled.
		if (editorPart.getAdapter(IRequirementSource.class) == null)
			return false;
		
		// Enablement looks the links helper up on the editor itself, while run and getSelectedPart
		// ask the requirement source for it.
		AbstractLinksHelper linksHelper = editorPart.getAdapter(AbstractLinksHelper.class);
		if (editorPart instanceof IFragment2) {
			IFragment2 fragment2 = (IFragment2)editorPart;
			if (!fragment2.allowLinking())
				return false;
		}
		
		if (linksHelper != null) {
			return true;
		}
		
		return false;
	} 

	@Override
	protected boolean calculateEnabled(EditPart editpart) {

		// The edit part is ignored, so enablement depends only on the editor.
		return calculateEnabled();
	}
	
	/**
	 * Runs the action
	 */
	public void run() 
	{
		if (getSelectedPart() == null)
			return;

		IRequirementSource source = editorPart.getAdapter(IRequirementSource.class);
		AbstractLinksHelper linksHelper = source.getAbstractLinksHelper();
		
		// Created and installed only on the first run, against that run's viewer control; later
		// runs reuse it.
		if (decorationManager == null) {
			decorationManager = new DecorationControlManager();
			decorationManager.install(getSelectedPart().getViewer()
					.getControl());
		}
		
		decorationManager.setDecorationPart(linksHelper);
		decorationManager.takesFocusWhenVisible(true);		
		decorationManager.setReferenceLocation(getPopupLocation());
		decorationManager.showInformation();		
	}

	protected Point getPopupLocation() {
		Point pt = Display.getCurrent().getCursorLocation();
		GraphicalViewer viewer = editorPart.getAdapter(GraphicalViewer.class);
		Point relPt  = viewer.getControl().toControl(pt);		
		// Shifts the popup 100 pixels left and 25 up from the cursor; for example, a cursor at
		// control point (300, 200) gives a reference location of (200, 175).
		return new Point(relPt.x - 100, relPt.y - 25); 
	}

	@Override
	protected EditPart getSelectedPart() 
	{
		IRequirementSource source = editorPart.getAdapter(IRequirementSource.class);
		AbstractLinksHelper linksHelper = source.getAbstractLinksHelper();
		// A null here makes run return at once without showing anything.
		if (linksHelper == null)
			return null;

		return linksHelper.getPart();
	}
}
