package com.ibm.rdm.ba.term.ui;

import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.term.util.TermResource;
import com.ibm.rdm.ba.ui.util.CommonResourceUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class TermResourceUtil extends CommonResourceUtil {
	private static ResourceContentInitializer resourceContentInitializer;
	/**
	 * Creates a contents initializer that will create a default Term resource
	 *
	 * @return ResourceContentInitializer for a new Term resource
	 */
    protected static ResourceContentInitializer getResourceContentInitializer() {
    	// Lazily created and shared by every call; not synchronized, so concurrent first calls may
    	// each create one.
    	if (resourceContentInitializer == null){
    		resourceContentInitializer = new ResourceContentInitializer() {
	    		public void initializeContents(Resource resource) {
	    			Term root = TermFactory.eINSTANCE.createTerm();
	    			TermResourceUtil.initializeContents(resource, root, getResourceName());
	    		};
	    	};
    	}
	    		
    	return resourceContentInitializer;
    }
    
    /**
     * Creates a contents initializer that will create a default Term resource based on the given term
     * 
     * @param term the Term to be initialized with
     * @return ResourceContentInitializer for the given Term
     */
    protected static ResourceContentInitializer getResourceContentInitializer(final Term term) {
    	// A fresh initializer per call, because each captures its own term.
    	return new ResourceContentInitializer() {
    		public void initializeContents(Resource resource) {
    			TermResourceUtil.initializeContents(resource, term, getResourceName());
    		};
    	};
    }
    
    
    /**
     * Creates a resource for an empty term
     * 
     * @param editingDomain the editing domain the resource will be added to
     * @param fileURI the URI of underlying file to be created
     * @param name the name of the term
     * @return resource to be added to the editor
     */
    public static Resource createResource(TransactionalEditingDomainImpl editingDomain, URI fileURI, String name) {
    	// Empty terms use DocumentResource.Factory, so initializeContents takes the
    	// DocumentResource branch.
    	return createResource(editingDomain, fileURI, name, DocumentResource.Factory.INSTANCE, getResourceContentInitializer());
    }
    
    /**
     * Creates a resource for an actual term, where the term is already populated
     * 
     * @param editingDomain the editing domain the resource will be added to
     * @param fileURI the URI of underlying file to be created
     * @param term the populated term
     * @return resource to be added to the editor
     */
    public static Resource createResource(TransactionalEditingDomainImpl editingDomain, URI fileURI, Term term) {
    	// Populated terms use TermResource.Factory, so their term is added as the plain root.
    	return createResource(editingDomain, fileURI, term.getName(), TermResource.Factory.INSTANCE, getResourceContentInitializer(term));
    }

    /**
     * Initialize the given resource with the given root
     * 
     * @param resource
     * @param root
     * @param rootName
     */
	public static void initializeContents(Resource resource, Term root, String rootName) {
		// The name is set on the root even when the resource is neither kind and the root is never
		// added.
		root.setName(rootName);
		if (resource instanceof TermResource){
			resource.getContents().add(root);
		}else if (resource instanceof DocumentResource){
			DocumentResource documentResource = (DocumentResource) resource;
			// Autonaming is turned off, so the name given here is not replaced.
			documentResource.setAutonameHelper(null);
			String mediaType = MimeTypeRegistry.TERM.getMimeType();
			documentResource.setMediaType(mediaType);
			// The media type is also put in the default save options so it is written out when the
			// resource is saved.
			documentResource.getDefaultSaveOptions().put("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE", mediaType); //$NON-NLS-1$
			documentResource.getContents().add(root);
		}
	}
}
