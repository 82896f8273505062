/*
 * Root text context for a requirement editor, whose input must be a RequirementEditModel. It
 * creates the header context from the editor's IHeaderCustomization. It builds the outgoing-links
 * helper from the workbench part and the requirement, and reads the rich-text body from the edit
 * model's requirement. Saving runs the inherited save first, then hands the requirement's EMF
 * resource to each save participant that RequirementUtil lists.
 */
package com.ibm.rdm.requirement.ui.contexts;

import com.ibm.rdm.linking.requirements.IRequirementSaveParticipant;
import com.ibm.rdm.requirement.ui.editmodel.RequirementEditModel;
import com.ibm.rdm.requirement.ui.linking.RequirementOutgoingHelper;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.richtext.ex.parts.RichTextLinksOutgoingHelper;
import com.ibm.rdm.ui.richtext.ex.parts.RootTextContext;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class RequirementRootContext extends RootTextContext {
	public RequirementRootContext(IEditorPart editor) {
		super(editor);
	}

	protected UIContext createHeaderContext() {
		// Stores the new context in the inherited headerContext field as well as returning it; the
		// customization is looked up through EditorUtil for this context.
		headerContext = new RequirementHeaderContext(EditorUtil.getEditorCustomization(this, IHeaderCustomization.class));
		return headerContext;
	}

    @Override
    protected RichTextLinksOutgoingHelper createOutgoingLinksHelper() {
	    // The input must already be set, because the requirement comes from the input edit model.
	    return new RequirementOutgoingHelper(findAdapter(IWorkbenchPart.class),  getRequirementEditModel().getRequirement()  );
    }

	private RequirementEditModel getRequirementEditModel() {
    	// The cast throws ClassCastException if the input is any other kind of edit model.
    	return (RequirementEditModel)getInput();
    }
	
    protected Body getBody(EditModel input) {
    	// For any other input type the Eclipse assertion throws AssertionFailedException before
    	// the cast is reached.
    	Assert.isTrue(input instanceof RequirementEditModel);
        return ((RequirementEditModel)input).getRequirement().getRichTextBody();
    }
    
    @Override
    protected String getHelpContextId() {
		return "com.ibm.rdm.requirement.ui.req0100";
    }
    
    @Override
    public void doSave(IProgressMonitor monitor) {
		super.doSave(monitor);
		// Participants run only after the base save has returned. An exception from one
		// participant stops the ones after it.
		handleSave();
    }
    
    private void handleSave() {
		for (IRequirementSaveParticipant participant:RequirementUtil.getInstance().getRequirementSaveParticipants()) {
			participant.save(getRequirementEditModel().getRequirement().eResource());
		}
	}
}
