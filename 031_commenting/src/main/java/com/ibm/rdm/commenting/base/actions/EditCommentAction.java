/*
 * Selection-driven editor action for commenting on a single selected fragment, also shown as a
 * small icon through IMiniAction. init sets its id, texts and icons; calculateEnabled decides from
 * the selection whether it may run; run in this class only checks that a fragment location id
 * exists, and AddCommentAction builds on it.
 */
package com.ibm.rdm.commenting.base.actions;

import com.ibm.rdm.ui.gef.actions.IMiniAction;
import com.ibm.rdm.ui.gef.actions.SingleSelectionAction;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IFragment2;
import com.ibm.rdm.ui.gef.highlight.Highlight;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class EditCommentAction extends SingleSelectionAction implements IMiniAction {

	/**
	 * Comes from the comment highlight, and init uses it as both the action id and the command
	 * definition id.
	 */
	static public String ID = Highlight.COMMENT.getActionId();

	public ImageDescriptor miniIcon;
	
	public EditCommentAction(IWorkbenchPart workbenchPart, EditPartViewer viewer) {
		super(workbenchPart);
		setSelectionProvider(viewer);
	}

	protected void init() {
		
		setId(ID);
		setActionDefinitionId(ID);

		setText(Messages.EditCommentAction_Add);
		setToolTipText(Messages.EditCommentAction_AddTooltip); 

		setImageDescriptor(ImageDescriptor.createFromFile(EditCommentAction.class, "add_comment.gif")); //$NON-NLS-1$
		// A second descriptor is built from the same file, so the mini icon and the main image
		// show the same picture.
		setMiniIcon(ImageDescriptor.createFromFile(EditCommentAction.class, "add_comment.gif")); //$NON-NLS-1$

	}


	/**
	 * Enabled only when exactly one object is selected, the edit part does not opt out through
	 * IFragment2, and a fragment with a non-null location id is found.
	 */
	protected boolean calculateEnabled(EditPart editpart) {

		if (getSelectedObjects().size() != 1) {
			return false;
		}
		
		/**
		 * Don't trigger if the selected element doesn't allow commenting
		 */
		if (editpart instanceof IFragment2 && !((IFragment2)editpart).allowCommenting()) {
			return false;
		}
		
		if (getSelectedFragmentId() != null){
			return true;
		}
		
		return false;
	}


	public ImageDescriptor getMiniIcon() {
		return miniIcon;
	}

	public void run() {

		String id = getSelectedFragmentId();
		if(id == null) {
			return;
		}
		
		// Nothing else to do here; subclasses add the actual behavior.
	}


	/**
	 * Return the location ID of the selected fragment, or null if none.
	 */
	protected String getSelectedFragmentId() {

		IFragment fragment = getFragment();
		if(fragment != null) {
			return fragment.getLocationId();	
		}
		return null;
		
	}
	
	/**
	 * Compares by identity and then notifies under the "image" property, the same name JFace uses
	 * for the main image, so image listeners hear this change as well.
	 */
	private void setMiniIcon(ImageDescriptor imageDesc) {
		if (imageDesc == miniIcon)
			return;
		
		miniIcon = imageDesc;
		firePropertyChange("image", null, miniIcon); //$NON-NLS-1$
	}
}
