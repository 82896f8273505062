package com.ibm.rdm.ba.ui.image;

import com.ibm.rdm.ba.infra.ui.editparts.DiagramRootEditPart;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BADiagramRootEditPart;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Class CommonGraphicalViewerHandle factors out the bits and pieces which are common to
 * diagram based GraphicalViewerHandle implementations.
 */
public abstract class CommonGraphicalViewerHandle extends GraphicalViewerHandle {
    /**
     * Holds the resource loaded by getResource, so dispose can find and dispose the editing domain
     * that owns it. Only the latest resource is kept.
     */
    protected Resource resource = null;

    /**
     * The resource must be a DocumentResource. The assert is checked only when assertions are
     * enabled; otherwise a wrong type fails at the cast.
     */
    protected void configureViewer(GraphicalViewer viewer, Resource resource, URLRedirector urlRedirector){ 
        assert resource instanceof DocumentResource;
        Diagram diagram = getDiagram((DocumentResource) resource);
        // commonly set up of viewer goes here
        DiagramRootEditPart root = new BADiagramRootEditPart(diagram.getMeasurementUnit());
        // The root and the factory are installed before setContents because setContents builds the
        // edit parts through the factory under this root.
        root.setPreferencesHint(getPreferencesHint());
        // The viewer must be a DiagramGraphicalViewer, which createGraphicalViewer provides.
        DiagramGraphicalViewer dgv = (DiagramGraphicalViewer)viewer;
        // getPrefStore builds a new store on each call, reading the file from disk if it exists.
        dgv.hookWorkspacePreferenceStore(getPrefStore());
        viewer.setRootEditPart(root);
        viewer.setEditPartFactory(getEditPartFactory());
        viewer.setContents(diagram);
    }
    
    /**
     * Overrides GraphicalViewerHandle. Creates a diagram graphical viewer that draws
     * into a new OffscreenLightweightSystem, and sets the edit domain to one which
     * is backed by an empty editor part.
     * 
     * @return configured GraphicalViewer
     */
    protected GraphicalViewer createGraphicalViewer() {
        GraphicalViewer viewer = new DiagramGraphicalViewer() {
            public ResourceManager getResourceManager() {
                return CommonGraphicalViewerHandle.this.manager;
            }

            // Painting goes to an offscreen lightweight system, so the viewer needs no on-screen
            // control.
            protected LightweightSystem createLightweightSystem() {
                return CommonGraphicalViewerHandle.this.new OffscreenLightweightSystem();
            }

            protected void setRootFigure(IFigure rootFigure) {
                super.setRootFigure(rootFigure);
                // The root figure is also made the lightweight system's contents, so that the
                // offscreen system paints the diagram.
                getLightweightSystem().setContents(rootFigure);
            }
        };
        // A GEF viewer needs an edit domain. The empty editor part only satisfies the domain's
        // constructor.
        viewer.setEditDomain(new DefaultEditDomain(new NullEditorPart()));
        return viewer;
    }
    
    /**
     * Methods that representation specific subclasses need to 
     * implement, if they are to be used by the CommonGraphicalViewerHandle.
     * @param document
     * @return diagram Diagram.
     */
    protected abstract Diagram getDiagram(DocumentResource document);
    protected abstract EditPartFactory getEditPartFactory();
    
    /**
     * Loads the resource through a new editing domain created by RDMEditingDomainFactory.
     */
    protected Resource getResource(URI resourceURI, URLRedirector urlRedirector) {
        // Each call creates a new editing domain. dispose releases only the domain of the resource
        // loaded last.
        RDMEditingDomainFactory factory = new RDMEditingDomainFactory();

        TransactionalEditingDomainImpl editingDomain = factory.createEditingDomain();
        ((RDMEditingDomainFactory.BAWResourceSet)editingDomain.getResourceSet()).setURLRedirector(urlRedirector);
        // With loadOnDemand true, EMF loads the resource if needed and throws a runtime exception
        // if loading fails.
        resource = editingDomain.getResourceSet().getResource(resourceURI, true);
        
        return resource;
    }

    /** 
     * Editor part that does nothing; it only backs the viewer's edit domain.
     */
    public static final class NullEditorPart extends EditorPart {
        public void createPartControl(Composite parent) { }

        public void doSave(IProgressMonitor monitor) { }

        public void doSaveAs() { }

        public void init(IEditorSite site, IEditorInput input) throws PartInitException { }

        public boolean isDirty() { return false; }

        public boolean isSaveAsAllowed() { return false; }

        public void setFocus() { }
    }
    
    /**
     * Get the preference store, from the state location, for use in creating the preferences hint.
     * @return store PreferenceStore.
     */
    public PreferenceStore getPrefStore() {
    		PreferenceStore store = null;
    		IPath location = getStateLocation();
    		String bundleName = getContributorId();
    		// For example, state location "/ws/state" and contributor "x" give "/ws/state/x".
    		String fileString = location.toString() + "/" + bundleName;
    		File prefsFile = new File(fileString);
    		store = new PreferenceStore(fileString);
    		// A missing file leaves the store empty, and any load failure leaves it empty as well.
    		if (prefsFile.exists()) {
    			try {
    				store.load();
    			} catch(Exception e) {
    			}
    		}

    		return store;
    }
    
    protected abstract PreferencesHint getPreferencesHint();
    protected abstract IPath getStateLocation();
    protected abstract String getContributorId();
    
    public void dispose() {
        // Any exception from disposing the domain is swallowed. resource is always cleared, so a
        // second dispose does nothing.
        super.dispose();
        
        if (resource != null) {
            try {
                TransactionalEditingDomainImpl editingDomain = TransactionUtil.getEditingDomain(resource);
                if (editingDomain != null) {
                    editingDomain.dispose();
                }
            }
            catch (Exception e) { }
            finally {
                resource = null;
            }
        }
    }

}
