package com.ibm.rdm.web.htmlgen;

import com.ibm.rdm.client.sid.xmi.RepoSketchingEditModel;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.ui.screenflow.ScreenFlowImageProvider;
import com.ibm.sid.ui.screenflow.ScreenFlowViewerHandle;
import com.ibm.sid.ui.sketch.ComponentViewerHandle;
import com.ibm.sid.ui.sketch.SketchImageProvider;
import com.ibm.sid.ui.sketch.SketchViewerHandle;
import com.ibm.sid.ui.sketch.editparts.SketchRootEditPart;
import com.ibm.sid.ui.storyboard.StoryboardImageProvider;
import com.ibm.sid.ui.storyboard.editparts.StoryboardEditPartFactory;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Class that is able to generate HTML and image files associated with a diagram resource
 * under Sketching domain.
 * 
 */
public class SketchDomainHtmlGenerator extends ResourceHtmlGenerator {
	
	/**
	 * -1 means not set; keep it in range [0, numberOfFrames - 1] before a storyboard is loaded.
	 */
	private int storyboardFrameIndex = -1;
	
	/**
	 * Constructs an instance that is able to generate HTML and image files associated with
	 * a diagram resource.  
	 * 
	 * @param uri The URL associated with the resource that is to be used for generating the HTML
	 * and image files. If the resource that is under review, the referenced resource will be the
	 * one under review if the download disambiguation parameter was requested, otherwise it will
	 * be the HEAD revision of the resource.
	 * @param eTag HTTP ETag associated with the referenced resource
	 * @param docType Identifier specifying the document type/content of the referenced resource
	 * being converted
	 * @param reviewId The RDM identifier for the review, if the resource to be converted is under
	 * review, null otherwise
	 * @param reviewRevision The review revision number referencing through a historical (non-HEAD)
	 * reference the review containing the content to be converted, null otherwise
	 * @param projectURL The project URL (in JFS format) associated with the review referenced by
	 * reviewId, null otherwise
	 * @param baselineId The RDM identifier for a baseline of the RDM resource to be converted,
	 * null if no baseline is referenced
	 */
	public SketchDomainHtmlGenerator(URI uri, String eTag, String docType, String reviewId,
			String reviewRevision, String projectURL, String baselineId) {
		super(uri, eTag, docType, reviewId, reviewRevision, projectURL, baselineId);
	}
	
	/**
	 * Sets the index of the frame of the storyboard to be represented on the cover page.
	 * @param storyboardFrameIndex Index in the range [0, numberOfFrames - 1]
	 */
	public void setStoryboardFrameIndex(int storyboardFrameIndex) {
		this.storyboardFrameIndex = storyboardFrameIndex;
	}

	/**
	 * Gets the index of the current frame shown on the cover page.
	 */
	protected int getFrameIndex() {
		return storyboardFrameIndex;
	}

    private class WebStoryboardViewerHandle extends SketchViewerHandle {
    	
    	/** The frame of the storyboard to be represented on the cover page. */
    	private int initialFrameIndexToUse;
    	
    	/** The currently selected frame of the storyboard. */
    	private Frame currentFrame;
    	
    	/** The storyboard object that defines the frames displayed. */
    	private Storyboard story;
    	    	
    	/**
    	 * Sets the index of the storyboard frame that is shown when the viewer is configured.
    	 * 	   
    	 * @param initialFrameIndexToUse index of the frame in the associated storyboard.
    	 */
		public void setInitialFrameIndexToUse(int initialFrameIndexToUse) {
			this.initialFrameIndexToUse = initialFrameIndexToUse;
		}

		/**
         * Configures the viewer for storyboards and shows the initial frame.
         */
        protected void configureViewer(GraphicalViewer viewer, Resource resource, URLRedirector urlredirector) {
        	viewer.setRootEditPart(new SketchRootEditPart());
            viewer.getControl().setBackground(ColorConstants.button);
            viewer.setEditPartFactory(new StoryboardEditPartFactory());
            
            // Assertions may be disabled at run time; if so, the cast below is the only check and
            // fails with ClassCastException.
            assert (resource instanceof SharedResource);
            SharedResource sharedResource = (SharedResource) resource;
            story = (Storyboard) sharedResource.getDocument();
            
            // initialFrameIndexToUse is not clamped here, so the default of -1 or any value past
            // the last frame throws when the viewer is configured.
            currentFrame = story.getFrames().get(initialFrameIndexToUse);
            
    		viewer.setContents(currentFrame);
        }
        
        /**
         * Returns the storyboard frame that is currently visible for a model.
         */
        public Frame getCurrentFrame(){
                return currentFrame;
        }

        /**
         * Returns the storyboard object associated with the model.
         */
        public Storyboard getStoryboard(){
                return story;
        }

		public UIDiagram getUIDiagram() {
			// Assumes the current frame is also a UIDiagram; otherwise this cast fails.
			return (UIDiagram)getCurrentFrame();
		}
        
        /**
         * Sets the current frame of the storyboard display.
         * @param newFrame the frame to use for the current storyboard.
         */
         public void setCurrentFrame(final Frame newFrame){

                 // Compared by identity, so passing the same frame again does not refresh the
                 // viewer.
                 if (newFrame != currentFrame){
                         currentFrame = newFrame;
                         Runnable runnable = new Runnable(){
                                 public void run()
                                 {
                                         // Changing contents is done under the handle's lock, so
                                         // it is serialised with other users of the viewer.
                                         synchronized (lock) {
                                                 getGraphicalViewer().setContents(newFrame);
                                                 getGraphicalViewer().flush();
                                         }
                                 }
                         };
                         Display display = null;
                         // Uses the workbench display when one is running, otherwise the current
                         // thread's display, otherwise the default display.
                         if (PlatformUI.isWorkbenchRunning())
                        	 display = PlatformUI.getWorkbench().getDisplay();
                         else
                         {
                        	 display = Display.getCurrent();
                        	 if (display == null)
                        		 display = Display.getDefault();
                         }
                         // syncExec blocks until the UI thread has run the update.
                         display.syncExec(runnable);
                         
                 }
         }
         
         
         public void setCurrentFrame(int index){
                 assert index >= 0;
                 // Indices past the end are clamped to the last frame; with 5 frames, index 9
                 // selects index 4. An empty storyboard gives -1 and fails.
                 if (index > story.getFrames().size() - 1) index = story.getFrames().size() - 1;
                 setCurrentFrame(story.getFrames().get(index));
         }
    }	
	
    /**
     * Creates a new GraphicalViewerHandle. 
     * @return A new GraphicalViewerHandle or null if no GraphicalViewerHandle can be created.
     */
    public GraphicalViewerHandle createGraphicalViewerHandle() {
    	// Stays null for an unlisted content type, so callers get null back; contentType must be
    	// non-null or the equals calls below throw.
    	Object handle = null;
    	
    	// Support all sketch artifact types here
    	 if (contentType.equals(MimeTypeRegistry.PART.getMimeType())) {
    		 handle = new ComponentViewerHandle();
    	}
    	 else if (contentType.equals(MimeTypeRegistry.SKETCH.getMimeType())) {
    		 handle = new SketchViewerHandle();
    	}
    	 else if (contentType.equals(MimeTypeRegistry.FLOW.getMimeType())) {
    		 handle = new ScreenFlowViewerHandle();
    	}
    	 else if (contentType.equals(MimeTypeRegistry.STORY.getMimeType())) {
    		 // The storyboard handle needs the frame index set before init;
    		 // initGraphicalViewerHandle does this.
    		 handle = new WebStoryboardViewerHandle();
    	}
    	
    	return (GraphicalViewerHandle) handle;
    }
    
    /**
     * Initializes the graphicalViewerHandle by loading the model into the handle, from which an image and HTML file can be created.
     * @param graphicalViewerHandle
     */
    public void initGraphicalViewerHandle(GraphicalViewerHandle graphicalViewerHandle) {
        // Load sketch artifacts
    	RepoSketchingEditModel model = new RepoSketchingEditModel(uri);
		// Set before getResource so loading goes through the review or baseline redirector, which
		// may be null.
		model.setURLRedirector(urlRedirector);
		SharedResource loadedSharedResource = model.getResource();
		
        // After resource has been loaded, save a few memory by getting rid of extra stuff
		model.dispose();
		// send artifact to handle
        if (contentType.equals(MimeTypeRegistry.STORY.getMimeType()))
        	((WebStoryboardViewerHandle)graphicalViewerHandle).setInitialFrameIndexToUse(storyboardFrameIndex);
		// For storyboards the frame index must be set before this call, because configuring the
		// viewer reads it.
		graphicalViewerHandle.init(loadedSharedResource);	
    }
	
    /**
     * Creates a new image provider
     * @return a new image provider or null if no image provider exists 
     */
    protected ImageProvider createImageProvider(){
        ImageProvider imageProvider = null;
        // get all sketch images
        if (contentType.equals(MimeTypeRegistry.PART.getMimeType())) {
            // Parts and sketches share the same image provider.
            imageProvider = new SketchImageProvider();
                } else if (contentType.equals(MimeTypeRegistry.SKETCH.getMimeType())) {
                        imageProvider = new SketchImageProvider();
                } else if (contentType.equals(MimeTypeRegistry.FLOW.getMimeType())) {
                        imageProvider = new ScreenFlowImageProvider();
                } else if (contentType.equals(MimeTypeRegistry.STORY.getMimeType())) {	
                        imageProvider = new StoryboardImageProvider();
                }
        
        return imageProvider;
    }
    
    @Override
    protected ImageData generateImageData(ImageProvider imageProvider, GraphicalViewerHandle handle, Dimension size) {
    	// imageProvider is null for unlisted content types, so this call would then throw.
    	return imageProvider.generateDiagramImageFor(handle, size);
    }
}
