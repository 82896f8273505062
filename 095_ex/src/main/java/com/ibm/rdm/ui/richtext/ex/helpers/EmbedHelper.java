package com.ibm.rdm.ui.richtext.ex.helpers;

import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class EmbedHelper {
	
	/**
	 * Determines whether an embedded resource contains an embed directly
	 * pointing to its "parent" or is nested somewhere else as part of 
	 * an embed hierarchy.
	 *  
	 * @param containerURI represents the URI of the parent richtext resource
	 * @param resourceToEmbedURI represents the URI of the resource that needs to be embedded
	 * @return true if the requested resource to be embedded contains
	 * an embed directly or indirectly.
	 */
	public static boolean isDeeplyNestedEmbed(URI containerURI, URI resourceToEmbedURI) {
		return isDeeplyNestedEmbed(containerURI, resourceToEmbedURI, new HashSet<URI>());
	}

	private static boolean isDeeplyNestedEmbed(URI containerURI, URI resourceToEmbedURI, Set<URI> visited) {
		
		boolean retVal = false;
		if (!visited.add(resourceToEmbedURI)) {
			return retVal;
		}
		
        // An editor that already has the resource open supplies its in-memory copy, so unsaved
        // embeds are seen too.
        Resource  resource = findOpenResourceFor(resourceToEmbedURI);

        if (resource == null) {
        	// Falls back to loading from the URI into a fresh resource set, which is not shared
        	// with any editor.
        	CommonResourceSetImpl resourceSet = new CommonResourceSetImpl();
        	resource = resourceSet.getResource(resourceToEmbedURI, true);
        }
        
        if (resource == null){
        	return retVal;
        }
		
        // Assumes the resource has at least one root object; an empty resource fails here.
        EObject root = resource.getContents().get(0);
        
        Body body = null;
        if (root instanceof IAdaptable){
        	body = ((IAdaptable)root).getAdapter(Body.class);
        }
        
        List<FlowType> flowTypes;
        
        // A top-level embedded richtext is unwrapped to its inner body, but a collection is
        // treated as a body itself.
        if (body instanceof EmbeddedRichtext && !(body instanceof EmbeddedCollection)) {
        	flowTypes = ((EmbeddedRichtext)body).getBody().getChildren();
        } else {
        	// If the root does not adapt to a Body, body is null and this throws.
        	flowTypes = body.getChildren();
        }

        // looking for an embed, which itself/ or through nested embeds contains 
        // an embed to the parent richtext resource.
        for (FlowType flowType : flowTypes) {
        	
        	if (flowType instanceof EmbeddedRichtext) {
        		
        		EmbeddedRichtext er = (EmbeddedRichtext) flowType;
        		if (er.getUri().equals(containerURI)) {
        			retVal = true;
        		} else {
        			URI embeddedResURI = er.getUri();
        			// Recursion follows each embed into its own resource; each resource is
        			// visited at most once.
        			retVal = isDeeplyNestedEmbed(containerURI, embeddedResURI, visited);
        		}
        		
        		// Stops at the first hit, so later embeds are not visited once a path to the
        		// container is found.
        		if (retVal == true)
        			break;
        	} 	
        }
		
		return retVal;
	}	
		
	/*
	 * Finds a resource, in the current editor list, for a given 
	 * URI
	 */
	private static Resource findOpenResourceFor(URI uri) {
		if (uri == null)
			return null;
		Resource res = null;
		// Needs an active workbench window; off the UI thread or with no window open, this chain
		// can fail before the page check.
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		PathEditorInput in = new PathEditorInput(uri);
		if (page != null) {
			IEditorPart editor = page.findEditor(in);
			if (editor != null) {
				// Only editors that adapt to Resource contribute; otherwise the caller loads from
				// the URI.
				res = editor.getAdapter(Resource.class);
			}
		}
		return res;
	}


}
