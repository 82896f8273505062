/*
 * Action that opens the description popup for the single selected diagram part. It is enabled only
 * when the part adapts to both ElementDescriptionHelper and Element, and its tooltip reads edit or
 * create depending on whether a description exists. Running it hands the part's helper to a
 * DecorationControlManager installed on the viewer's control and shows the popup.
 */
package com.ibm.rdm.ba.ui.diagram.decoration;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.ui.DecorationControlManager;
import com.ibm.rdm.ui.gef.actions.IMiniAction;
import com.ibm.rdm.ui.gef.actions.SingleSelectionAction;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class EditElementDescriptionAction extends SingleSelectionAction implements IMiniAction {

	public static final String EDIT_DESCRIPTION = "com.ibm.rdm.base.description"; //$NON-NLS-1$

	private DecorationControlManager decorationManager;

	public ImageDescriptor miniIcon;

	public EditElementDescriptionAction(IWorkbenchPart part, EditPartViewer viewer) {
		super(part);
		setSelectionProvider(viewer);
		setId(EDIT_DESCRIPTION);
		setActionDefinitionId(EDIT_DESCRIPTION);
		setText(Messages.EditElementDescriptionAction_ActionText);
		setImageDescriptor(Icons.EDIT_ANNOTATION);
		setToolTipText(Messages.EditElementDescriptionAction_EditTooltip);
		
		miniIcon = Icons.EDIT_ANNOTATION;
	}

	/**
	 * Both adapters are needed: the helper drives the popup and the Element supplies the
	 * description checked in refresh.
	 */
	protected boolean calculateEnabled(EditPart editpart) {
		ElementDescriptionHelper helper = editpart
				.getAdapter(ElementDescriptionHelper.class);
		if (helper == null)
			return false;

		Element semanticObject = editpart.getAdapter(Element.class);
		if (semanticObject != null)
			return true;
		return false;
	}
	
	public ImageDescriptor getMiniIcon(){	
		return miniIcon;
	}

    protected void refresh() {
        super.refresh();
        // The edit tooltip is kept only when the enabled selection already has a description;
        // otherwise the create tooltip is set.
        if (isEnabled()) {
            Element semanticObject = getSelectedPart().getAdapter(Element.class);
            if (semanticObject.getDescription() != null) {
                setToolTipText(Messages.EditElementDescriptionAction_EditTooltip);
                return;
            }
        }
        setToolTipText(Messages.EditElementDescriptionAction_CreateTooltip);
    }

	public void run() {
		ElementDescriptionHelper helper = getSelectedPart().getAdapter(
				ElementDescriptionHelper.class);

		// the decoration manager is created lazily and bound to the viewer's control
		if (decorationManager == null) {
			 decorationManager = new DecorationControlManager();
			 decorationManager
			 .install(getSelectedPart().getViewer().getControl());
		}
		decorationManager.setDecorationPart(helper);
		decorationManager.showInformation();
	}

	public void dispose() {
		super.dispose();
		// The manager exists only after the first run, so it may still be null here.
		if (decorationManager != null) {
			decorationManager.dispose();
		}

		miniIcon = null;
	}
}
