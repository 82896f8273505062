/*
 * Defines the operations for loading, reading, creating, linking and saving requirement resources.
 * Callers reach the implementation through the shared INSTANCE rather than constructing one, and
 * compare link relations against REQ_ARTIFACT to recognise requirement links.
 */
package com.ibm.rdm.linking.requirements;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Interface for operations on Requirements.
 */
public interface IRequirementHelper
{
	/**
	 * Relation value carried by requirement links; ManageRequirementsControl filters its table by
	 * it and HighlightCountProvider counts links with it.
	 */
	public static final String REQ_ARTIFACT = "reqArtifact"; //$NON-NLS-1$
	
    /**
     * Resolved once, when the interface is initialised, by asking the Eclipse adapter manager for
     * an adapter registered for the requirement MIME type; loadAdapter returns null when no such
     * adapter exists, so INSTANCE can be null.
     */
    IRequirementHelper INSTANCE = (IRequirementHelper) Platform.getAdapterManager().loadAdapter(MimeTypeRegistry.REQUIREMENT, IRequirementHelper.class.getName());
 
    public Resource loadResource(URI reqURI);
    
    public ResourceSet getResourceSet();
    
    public String getRichText(Resource reqRes);
    
    public boolean handleNewRequirement(URI selectedArtifactURI, URI targetFolderUri, String name, String docName, String reqType);
    
    public boolean handleExistingRequirement(URI selectedRequirementURI, URI targetFolderUri, String descString);

    public String getDefaultLinkDescription(String marker);
    
    public void saveResource(Resource resource, Map<?,?> options) throws IOException;
}
