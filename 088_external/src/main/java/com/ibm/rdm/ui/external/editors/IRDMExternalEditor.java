/*
 * Contract for an editor part that shows repository content through a temporary file. It exposes
 * its GEF edit domain, temp-file input and repository resource, and lets callers mark it dirty. It
 * also accepts fragment, links-helper and requirement-source adapters, which
 * ExternalEditorHeaderEditPart supplies each time it activates.
 */
package com.ibm.rdm.ui.external.editors;

import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.utils.TempFileEditorInput;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.ui.IEditorPart;

public interface IRDMExternalEditor extends IEditorPart
{
	public DefaultEditDomain getEditDomain() ;
	
	public TempFileEditorInput getTempFileEditorInput() ;
	
	public Resource getRepositoryResource();
	
	public void setDirty(boolean bool);
	
	public void setIFragmentAdapter(IFragment fragment);
	
	public void setAbstractLinksHelperAdapter(AbstractLinksHelper linkHelper);
	
	public void setIRequirementSourceAdapter(IRequirementSource requirementSource);
}
