/*
 * Lets the user create a new requirement from the edited artifact and link the artifact to it. The
 * editor is adapted lazily to a requirement source, and that source supplies the links helper. run
 * opens a requirement dialog prefilled from the source and, on OK, builds a link option map
 * (target href, description as title, relation "reqArtifact") that the helper turns into a link.
 * Whether the action is enabled is worked out once and then cached.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class CreateArtifactRequirementAction extends Action {
	
	private IEditorPart part;
	private AbstractLinksHelper linksHelper;
	private IRequirementSource source;
	/**
	 * Null means not yet computed; the shown code never resets it, so later changes to editability
	 * do not change the cached answer.
	 */
	private Boolean enabled;
	
	public CreateArtifactRequirementAction(IWorkbenchPart part) {
		// The assert only runs when assertions are enabled; otherwise a part that is not an editor
		// fails at the cast with ClassCastException.
		assert (part instanceof IEditorPart);
		this.part = (IEditorPart) part;		
	}
	
	private AbstractLinksHelper getLinksHelper() {
		// While the source or helper is still null, each call repeats the adapter lookup; only a
		// non-null helper is kept.
		if (this.linksHelper == null && getRequirementSource() != null) {
			this.linksHelper = getRequirementSource().getAbstractLinksHelper();
		}	
		return this.linksHelper;
	}
	
	private IRequirementSource getRequirementSource() {
		if (this.source == null) {
			this.source = part.getAdapter(IRequirementSource.class);
		}
		return this.source;
	}

	public void run() {
		if (getLinksHelper() != null) {
			URL sourceURL = getLinksHelper().getSourceURL();
			// The repository holding the source URL becomes the dialog's default repository.
			Repository defaultRepo = RepositoryList.getInstance().findRepositoryForResource(sourceURL);
			CreateRequirementDialog dialog = new CreateRequirementDialog(part.getSite().getShell(),
					getRequirementSource().getDescription(),
					getRequirementSource().getTitle(),
					getRequirementSource().getURI(),
					defaultRepo, 
					CreateLinkDialog.LinkCreateType.NEW,
					null, false, true);
			
			if (dialog.open() == Window.OK) {
				CreateRequirementDialog.FinalStateInfo finalStateInfo = dialog.getFinalStateInfo();
				//No info so get out. 
				if (finalStateInfo == null) {
					return;
				}
				URI targetURI = finalStateInfo.requirementURI;
				String linkDescription = null;
				
				// A description the user typed wins; otherwise the dialog's generated text becomes
				// the link title.
				if (dialog.isLinkDescriptionDefined()) {
					linkDescription = dialog.getLinkDescription();
				}
				else {
					linkDescription = dialog.getGeneratedLinkDescription();
				}
				
				Map<Object, Object> options = new HashMap<Object, Object>();
				options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
				options.put(RichtextPackage.Literals.LINK__TITLE, linkDescription);
				options.put(RichtextPackage.Literals.LINK__RELATION, "reqArtifact"); //$NON-NLS-1$
				getLinksHelper().createLink(options);
			}
		}
	}
	
	public boolean isEnabled() {
		if (enabled == null) {
			//if there is no createble link path we can't do it. 
			if (getLinksHelper() == null) {
				enabled = Boolean.FALSE;
			}
			else {
				// With a helper present, the action is enabled only when the URI of the editor
				// input is editable.
				enabled = EditorUtil.calculateEditable(EditorInputHelper
						.getURI(part.getEditorInput()));
			}
		}
		return enabled;
	}
}
