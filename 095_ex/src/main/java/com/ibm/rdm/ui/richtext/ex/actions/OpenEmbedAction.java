/*
 * Action that opens the first embedded richtext part found in the current text selection.
 * Enablement and run share one scan of the selection's leaf parts, so the action is enabled
 * exactly when run would find a target. init supplies its id, icon, tooltip and label.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.palette.PaletteUtil;
import com.ibm.rdm.ui.richtext.actions.SelectionRangeAction;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.ex.editparts.EmbeddedRichtextEditPart;

import java.util.Iterator;

import org.eclipse.ui.IEditorPart;

/**
 * The action for opening an embedded artifact
 * 
 */
public class OpenEmbedAction extends SelectionRangeAction{

	public OpenEmbedAction(IEditorPart part) {
		super(part);
	}

	@Override
	protected boolean calculateEnabled() {
		// Enabled only when the selection contains at least one embedded part.
		if(getFirstRichtextPart() != null) return true;
		return false;
	}

	/**
	 * returns the first EmbeddedRichtextEditPart editpart in the selection
	 */
	protected EmbeddedRichtextEditPart getFirstRichtextPart(){
		EmbeddedRichtextEditPart retVal = null;
		SelectionRange range = getSelectionRange();
		if(range != null){
			// Leaf parts are visited in selection order and the first match wins; a null range
			// yields null.
			for(Iterator iterator = range.getLeafParts().iterator(); iterator.hasNext();){
				TextEditPart part = (TextEditPart)iterator.next();
				if(part.getModel() instanceof EmbeddedRichtext){
					// Assumes any part whose model is EmbeddedRichtext is an
					// EmbeddedRichtextEditPart.
					retVal = (EmbeddedRichtextEditPart)part;
					break;
				}
					
			}
		}
		return retVal;
	}
	
	public void run() {
		// Scans again instead of caching, so the target reflects the selection at run time.
		EmbeddedRichtextEditPart part = getFirstRichtextPart();
		if(part != null)
			part.performOpen();
	}

	protected IEditorPart getEditorPart() {
		// Assumes the workbench part given to the constructor is an editor.
		return (IEditorPart)getWorkbenchPart();
	}
	
	@Override
	protected void init() {
		setId("com.ibm.rdm.ui.richtext.ex.openembed"); //$NON-NLS-1$
		setImageDescriptor(PaletteUtil.loadImage(RDMUIPlugin.getDefault().getBundle(), "icons/full/dlcl16/", "open")); //$NON-NLS-1$ //$NON-NLS-2$
	    setToolTipText(Messages.OpenEmbedAction_OpenEmbeddedArtifact);
	    setText(Messages.OpenEmbedAction_InsertArtifactWithAccelerator);
	}
	
	
}
