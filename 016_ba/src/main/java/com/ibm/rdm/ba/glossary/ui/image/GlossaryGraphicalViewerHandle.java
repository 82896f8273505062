/*
 * Sets up a GEF graphical viewer that renders the glossary held in an EMF resource as term edit
 * parts, which the image provider uses. configureViewer wraps an anonymous EMFGlossaryEditor in
 * the edit domain and hands it to the part factory. That editor answers adapter requests for the
 * action registry and the glossary model. The registry is created lazily on the first request and
 * filled with the glossary actions. The viewer's contents are the term URIs taken from the
 * resource's root Glossary.
 */
package com.ibm.rdm.ba.glossary.ui.image;

import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.ui.actions.AToZAction;
import com.ibm.rdm.ba.glossary.ui.actions.DeprecatedAction;
import com.ibm.rdm.ba.glossary.ui.actions.DraftAction;
import com.ibm.rdm.ba.glossary.ui.actions.FindTermAction;
import com.ibm.rdm.ba.glossary.ui.actions.HighlightAllAction;
import com.ibm.rdm.ba.glossary.ui.actions.LookInAllAction;
import com.ibm.rdm.ba.glossary.ui.actions.PublishedAction;
import com.ibm.rdm.ba.glossary.ui.actions.SearchAction;
import com.ibm.rdm.ba.glossary.ui.actions.SearchNextAction;
import com.ibm.rdm.ba.glossary.ui.actions.SearchPreviousAction;
import com.ibm.rdm.ba.glossary.ui.actions.ShowDefinition;
import com.ibm.rdm.ba.glossary.ui.actions.ShowDetails;
import com.ibm.rdm.ba.glossary.ui.actions.ShowStatus;
import com.ibm.rdm.ba.glossary.ui.actions.TermEditWrapupAction;
import com.ibm.rdm.ba.glossary.ui.actions.ZtoAAction;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.factories.EMFTermsPartFactory;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.Action;

/**
 * Plugs glossary-specific viewer setup, model lookup and resource loading into the
 * GraphicalViewerHandle base.
 */
public class GlossaryGraphicalViewerHandle extends GraphicalViewerHandle {

	/**
	 * Configures the GraphicalViewer to show the terms of the glossary in the given resource
	 */
	@Override
	protected void configureViewer(GraphicalViewer viewer, final Resource resource, URLRedirector redirector) {
		// Checked only when assertions are enabled; otherwise any resource is accepted.
		assert resource instanceof DocumentResource;
		final EMFGlossaryEditor editor = new EMFGlossaryEditor() {
			// Holds the registry once it has been built, so every later request for it returns the
			// same instance.
			private ActionRegistry registry;
			
			@Override
			public Object getAdapter(Class type) {
				if (type == ActionRegistry.class)
					return getActionRegistry();
				
				// Requests for Element are answered with the glossary root of the resource, read
				// again by getModel on each call.
				if (type == Element.class) 
					return GlossaryGraphicalViewerHandle.this.getModel(resource);
				
				return super.getAdapter(type);
			}
			
			@Override
			protected ActionRegistry getActionRegistry() {
				// Lazy creation means the actions are built only when something first asks for the
				// registry, and they are registered once per editor.
				if (registry == null) {
					registry = new ActionRegistry();
					GlossaryGraphicalViewerHandle.this.initializeRegistry(registry);
				}
				
				return registry;
			}						
		};        	  
		viewer.setEditDomain(new DefaultEditDomain(editor));
        viewer.setRootEditPart(new ScalableRootEditPart());        

        viewer.setEditPartFactory( new EMFTermsPartFactory( editor ) );
        viewer.getControl().setBackground(ColorConstants.listBackground);
        // Contents are the term URIs, not the Glossary object, so EMFTermsPartFactory builds the
        // parts from those URIs.
        viewer.setContents(GlossaryUtil.getGlossaryTermURIs(getModel(resource)));                
	}

	/**
	 * Returns the first root object only if it is a Glossary; an empty resource or a different
	 * root gives null.
	 */
	public Glossary getModel(Resource resource) {
		EList<EObject> contents = resource.getContents();
		if (!contents.isEmpty() && contents.get(0) instanceof Glossary)
			return (Glossary)contents.get(0);
		
		return null;
	}

	@Override
	protected Resource getResource(URI uri, URLRedirector redirector) {
		// Each call creates a new resource set and loads the URI on demand, so separate calls do
		// not share loaded resources.
		return new CommonResourceSetImpl().getResource(uri, true);
	}		
	
    /**
     * Registers the glossary actions with the given ActionRegistry
     * @param registry the ActionRegistry
     */
	private void initializeRegistry(ActionRegistry registry) {
        // Registers new instances of fifteen actions, one after another, reusing the same local
        // variable for each.
        Action action = new AToZAction( );
        registry.registerAction(action);
        action = new DraftAction( );
        registry.registerAction(action);
        action = new PublishedAction( );
        registry.registerAction(action);        
        action = new DeprecatedAction( );
        registry.registerAction(action);
        action = new ShowDetails( );
        registry.registerAction(action);
        action = new ShowDefinition( );
        registry.registerAction(action);
        action = new ShowStatus( );
        registry.registerAction(action);        
        action = new ZtoAAction( );
        registry.registerAction(action);          
        action = new SearchAction( );
        registry.registerAction(action);
        action = new SearchNextAction( );
        registry.registerAction(action);        
        action = new SearchPreviousAction( );
        registry.registerAction(action);
        action = new LookInAllAction( );
        registry.registerAction(action);        
        action = new HighlightAllAction( );
        registry.registerAction(action);                
        action = new TermEditWrapupAction( );
        registry.registerAction(action);        
        
        action = new FindTermAction( );
        registry.registerAction(action);        
	}
}
