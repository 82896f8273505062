package com.ibm.rdm.ui.image;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.forms.DisplayService;
import com.ibm.rdm.ui.forms.ThreadSafeResourceManager;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.DeferredUpdateManager;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract utility class for managing GEF graphical viewers.
 * <p>
 * This class provides generic infrastructure for initializing GEF
 * graphical viewers from arbitrary sources.
 */
public abstract class GraphicalViewerHandle {
	/**
	 * Mutex that prevents multiple viewers from painting at the same time.
	 */
	public static final Object DRAW2D_MUTEX = new Object();

	/**
	 * Completely offscreen lightweight system implementation
	 */
	protected class OffscreenLightweightSystem extends LightweightSystem {
		public OffscreenLightweightSystem() {
			super();
		}

		@Override
		protected void init() {		
			// Install an update manager that never sends update requests,
			// since there is no on-screen component to update.
			setUpdateManager(new DeferredUpdateManager() {
				@Override
				protected void sendUpdateRequest() {
					// Offscreen: no update requests are sent
				}
			});
			// The update manager must be installed before super.init() so the base class wires it
			// to the root figure instead of an on-screen one.
			super.init();
		}
		
		@Override
		protected RootFigure createRootFigure() {			
			// Create a root figure that always renders shapes and text the same
			// direction:
			OffscreenRootFigure result = new OffscreenRootFigure();
			result.setBackgroundColor(ColorConstants.listBackground);
			result.setForegroundColor(ColorConstants.listForeground);
			result.setFont(DisplayService.getSystemFont());			
			return result;
		}
		
		/**
		 * Root figure for the offscreen lightweight system
		 */
		class OffscreenRootFigure extends RootFigure {
			OffscreenRootFigure() {
				super();
			}	
			
			// Never mirrored, so the image is the same regardless of display orientation.
			public boolean isMirrored() {
				return false;
			}
		}
	}
	
	/**
	 * Resource manager for this viewer.
	 */
	protected final ResourceManager manager = new LocalResourceManager(
			ThreadSafeResourceManager.instance());
	
	/**
	 * Current underlying resource URI;
	 */
	protected URI currentURI;

	/**
	 * Graphical viewer for the particular object shown in this control.
	 */
	protected GraphicalViewer graphicalViewer;
	
	/**
	 * Allow subclasses to create custom viewer instances.
	 * 
	 * @return the new viewer
	 */
	protected GraphicalViewer createGraphicalViewer() {
		return new GraphicalViewerImpl() {
			public ResourceManager getResourceManager() {
				return manager;
			}

			/**
			 * Creates an offscreen lightweight system.
			 */
			protected LightweightSystem createLightweightSystem() {
				return new OffscreenLightweightSystem();
			}

			/**
			 * Synchronize all redraw and update events.
			 * 
			 * @see com.ibm.rdm.ui.image.GraphicalViewerHandle#DRAW2D_MUTEX
			 */
			@Override
			public void flush() {
				// Shares the lock with ImageProvider.createFullSizeImage, so a viewer's flush and
				// another viewer's paint never run at the same time.
				synchronized (DRAW2D_MUTEX) {
					super.flush();
				}
			}
		};
	}
	
    /**
     * Disposes of the control.
     */
	public void dispose() {
		// Fails if init was never called or dispose already ran, since dispose sets the viewer to
		// null.
		Assert.isNotNull(graphicalViewer);
		// Clearing contents before the edit domain lets edit parts deactivate while the domain is
		// still set; the resource manager is disposed last, after nothing can still use it.
		Control control = graphicalViewer.getControl();
		graphicalViewer.setContents(null);
		graphicalViewer.setEditDomain(null);
		graphicalViewer = null;
		if (control != null && !control.isDisposed())
			control.getShell().dispose();
		manager.dispose();
	}
	
	/**
	 * Return the current URI being shown by this viewer.
	 */
	public URI getCurrentURI() {
		return currentURI;
	}

	/**
	 * @return the graphicalViewer
	 */
	public GraphicalViewer getGraphicalViewer() {
		return graphicalViewer;
	}

	/**
	 * @return the rootEditPart
	 */
	public RootEditPart getRootEditPart() {
		return getGraphicalViewer().getRootEditPart();
	}

	/**
	 * Initialize this viewer to show the specified resource.
	 * 
	 * @param uri URI of the resource to show
	 */
	public void init(URI uri) {
		init(uri, null);
	}
	
	/**
	 * Initialize this viewer to show the specified resource.
	 * 
	 * @param redirector URL redirector to use when loading resource
	 */
	public void init(URI uri, URLRedirector redirector) {
		Resource resource = this.getResource(uri, redirector);
		init(resource, redirector);

	}
	
	/**
	 * Initialize this viewer to show the specified resource.
	 * 
	 * @param resource resource to show
	 */
	public void init(Resource resource) {
		init(resource, null);
	}
	
	/**
	 * Initialize this viewer to show the specified resource.
	 * 
	 * @param resource resource to show
	 */
	public void init(Resource resource, URLRedirector redirector) {
		// A null resource throws here, before any viewer is created, and graphicalViewer keeps its
		// old value.
		currentURI = resource.getURI();
		
		GraphicalViewer viewer = createGraphicalViewer();
		// The viewer gets its control on a hidden shell of its own, so handles can configure it
		// (e.g. its background) as they would an editor's viewer; dispose closes the shell.
		viewer.createControl(new Shell(DisplayService.getDisplay()));
		try {
			configureViewer(viewer, resource, redirector);
			// Failures in configureViewer or the layer lookup are only logged; the half-configured
			// viewer is still flushed and stored, so callers get a viewer even when setup failed.
			LayerManager lm = (LayerManager)viewer.getEditPartRegistry().get(LayerManager.ID);
			IFigure pl = lm.getLayer(LayerConstants.PRINTABLE_LAYERS);
			// Setting the layer's own font back onto it makes it store that font locally.
			pl.setFont(pl.getFont());
		
		} catch (Exception e) {
			RDMPlatform.log(ImagePlugin.PLUGIN_ID,e);
		}
		// Flushing before publishing the viewer means layout has run by the time callers paint it.
		viewer.flush();
		graphicalViewer = viewer;
	}

	/**
	 * Configure the viewer by setting the initial contents and installing
	 * any necessary edit parts and contribution items that are necessary
	 * for viewer customization.
	 * 
	 * @param viewer viewer to configure
	 * @param redirector URL redirector
	 */
	protected abstract void configureViewer(GraphicalViewer viewer,
			Resource resource, URLRedirector redirector);

	/**
	 * Return a resource for the specified URI.
	 * 
	 * @param uri URI to load
	 * @param redirector URL redirector (may be null)
	 */
	protected abstract Resource getResource(URI uri, URLRedirector redirector);
}
