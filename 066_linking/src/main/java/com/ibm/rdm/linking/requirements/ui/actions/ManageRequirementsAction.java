/*
 * Editor action that pops up a requirements decoration control near the mouse cursor for the
 * single selected edit part. calculateEnabled accepts a part only if it adapts to
 * IRequirementSource and AbstractLinksHelper and, when it is an IFragment2, allows linking. run()
 * takes the helper from the requirement source and creates one DecorationControlManager on the
 * first run, installing it on the viewer's control. Later runs reuse that manager, pointing it at
 * the current helper and the current cursor position.
 */
package com.ibm.rdm.linking.requirements.ui.actions;

import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.DecorationControlManager;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.ui.gef.actions.IMiniAction;
import com.ibm.rdm.ui.gef.actions.SingleSelectionAction;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IFragment2;
import com.ibm.rdm.ui.gef.highlight.Highlight;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

public class ManageRequirementsAction extends SingleSelectionAction implements IMiniAction{

	/**
	 * Taken from the REQUIREMENT highlight, so this action's id matches the id that highlight
	 * uses.
	 */
	public static String ID = Highlight.REQUIREMENT.getActionId();
	
	private static final ImageDescriptor IMAGE_DESCR =  ImageDescriptor.createFromFile(ManageRequirementsAction.class, "add_requirement.gif"); //$NON-NLS-1$

	private boolean addMode = false;
	private DecorationControlManager decorationManager;
	
	/**
	 * This variant always uses addMode false and reads its selection from the given provider
	 * instead of the part.
	 */
	public ManageRequirementsAction(IWorkbenchPart part, ISelectionProvider provider) {
		this(part, false);
		setSelectionProvider(provider);
	}
	
	public ManageRequirementsAction(IWorkbenchPart part, boolean addMode) {
		super(part);

		// Enablement is calculated immediately when the selection is set rather than deferred
		setLazyEnablementCalculation(false);
				
		this.addMode = addMode;
	}

	protected void init() {	
		setId(ID);		
		setText(Messages.ManageRequirementsAction_MarkReq); 
		setToolTipText(Messages.ManageRequirementsAction_ShowReqs);
		setImageDescriptor(IMAGE_DESCR);
	}
	
	protected boolean calculateEnabled(EditPart editpart){
	
		if( editpart.getAdapter(IRequirementSource.class) == null )
			return false;
			
		// Check if we have a helper
		AbstractLinksHelper helper = editpart.getAdapter(AbstractLinksHelper.class);
		// Checked before the helper result so that fragments which refuse linking stay disabled
		// even when a helper exists.
		if( editpart instanceof IFragment2 && !((IFragment2) editpart).allowLinking() )
			return false;
		
		if( helper != null )
			return true;
		else
			return false;
	}

	public ImageDescriptor getMiniIcon(){
		return IMAGE_DESCR;
	}
	
	/**
	 * Redeclared here so classes in this package, such as the object action delegate, can push a
	 * selection in.
	 */
	protected void setSelection(ISelection selection) {
		super.setSelection(selection);
	}
	
	
	/**
	 * This performs the action by showing the requirements popup near the cursor.
	 */
	public void run(){

		// Show the input box
		IRequirementSource source = getSelectedPart().getAdapter(IRequirementSource.class);
		
		// The decoration manager is created once and reused for later runs
		if( decorationManager == null ) {
			decorationManager = new DecorationControlManager();
			decorationManager.install(getSelectedPart().getViewer().getControl());
		}
		
		AbstractLinksHelper helper = source.getAbstractLinksHelper();
		
		// Each run points the shared manager at the current part's helper before showing it.
		decorationManager.setDecorationPart(helper);
		decorationManager.takesFocusWhenVisible(true);
		decorationManager.setReferenceLocation(getPopupLocation());
		decorationManager.showInformation();
			
	}

	protected Point getPopupLocation(){
		
		Point pt = Display.getCurrent().getCursorLocation();
		
		// convert to control coordinates
		Point relPt = getSelectedPart().getViewer().getControl().toControl(pt);
		// The point sits 280 pixels left of and 35 below the cursor; a cursor at control point
		// (400, 100) gives (120, 135).
		return new Point(relPt.x - 280, relPt.y+35); 	// Hard coded width of context box
	}
	

	public EditPart getSelectedPart(){
		// Assumes at least one selected object, and that the first one is an EditPart.
		return (EditPart) getSelectedObjects().get(0);
	}

	public IFragment getSelectedFragment(){
		IFragment fragment = null;
		EditPart editpart = getSelectedPart();
		
		if( editpart == null ) {
			return null;
		}
		
		// Uses the part itself when it is a fragment, otherwise its adapter, which can be null.
		if (editpart instanceof IFragment ){
			fragment = (IFragment)editpart;
		} else {
			fragment = editpart.getAdapter(IFragment.class);
		}	

		return fragment;
	}
	
}
