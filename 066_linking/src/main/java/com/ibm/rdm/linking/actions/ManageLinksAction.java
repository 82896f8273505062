/*
 * Opens a decoration control over the selected edit part's viewer, where that part's links can be
 * managed. It is enabled only when the part adapts to AbstractLinksHelper and is not an IFragment2
 * that refuses linking. One DecorationControlManager is created lazily on the first run and
 * installed on the viewer's control. It is reused by later runs and disposed with the action.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.ui.DecorationControlManager;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.ui.gef.actions.SingleSelectionAction;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IFragment2;
import com.ibm.rdm.ui.gef.highlight.Highlight;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Add and remove links
 */
public class ManageLinksAction extends SingleSelectionAction {

	/**
	 * Null until the first run; owned by this action and released in dispose.
	 */
	private DecorationControlManager decorationManager;

	public static String MANAGE_LINKS = Highlight.LINK
			.getActionId();
	
	public ManageLinksAction(IWorkbenchPart part, EditPartViewer viewer) {
		super(part);

		setSelectionProvider(viewer);
	}

	protected void init() {
		setId(MANAGE_LINKS); 
		setActionDefinitionId(MANAGE_LINKS);
		setText(Messages.ManageLinksAction_ManageLinks);
		setToolTipText(Messages.ManageLinksAction_LinkToArtifacts);
		setImageDescriptor(ImageDescriptor.createFromFile(
				AddLinkAction.class, "add_link.gif")); //$NON-NLS-1$
	}

	protected boolean calculateEnabled(EditPart editpart) {
		if(editpart instanceof IFragment2 && !((IFragment2)editpart).allowLinking())
		{
			return false;
		}

		AbstractLinksHelper helper = editpart.getAdapter(AbstractLinksHelper.class);
		if (helper != null)
			return true;
		return false;
	}

	public void run() {
		// The helper is non-null only if calculateEnabled passed, so run relies on being called
		// while the action is enabled.
		AbstractLinksHelper helper = getSelectedPart().getAdapter(AbstractLinksHelper.class);
		
		// Installation happens once, on the control of the viewer selected at the first run; later
		// runs only swap the helper being shown.
		if (decorationManager == null) {
			decorationManager = new DecorationControlManager();
			decorationManager.install(getSelectedPart().getViewer().getControl());
		}
		
		decorationManager.setDecorationPart(helper);
		decorationManager.takesFocusWhenVisible(true);
		decorationManager.showInformation();
	}
	
	/**
	 * The single selected edit part; valid while the action is enabled.
	 */
	public EditPart getSelectedPart() {
		return super.getSelectedPart();
	}

	/**
	 * The fragment of the selected edit part (the part itself or its adapter), or null.
	 */
	public IFragment getSelectedFragment() {
		return getFragment();
	}

	@Override
	public void dispose() {
		super.dispose();
		// Guards the case where run was never called.
		if (decorationManager != null)
			decorationManager.dispose();
	}
}
