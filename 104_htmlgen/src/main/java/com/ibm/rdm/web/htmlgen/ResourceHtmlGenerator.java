package com.ibm.rdm.web.htmlgen;

import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.baseline.ui.BaselineURLRedirectorFactory;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.review.ui.ReviewLoader;
import com.ibm.rdm.review.ui.ReviewURLRedirectorFactory;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.rdm.web.htmlgen.cache.AbstractArtifactModel;
import com.ibm.rdm.web.htmlgen.cache.GEFBasedArtifactModel;
import com.ibm.rdm.web.htmlgen.cache.GEFBasedArtifactModelManager;
import com.ibm.rdm.web.htmlgen.cache.IGraphicalViewerHandleFactory;
import com.ibm.rdm.web.htmlgen.cache.SimpleArtifactModelManager;
import com.ibm.rdm.web.htmlgen.templates.ResourceDiagramPageTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Class that is able to generate HTML and image files associated with a diagram resource.
 * 
 */
public abstract class ResourceHtmlGenerator implements IGraphicalViewerHandleFactory {
	
	/** Full path identifying the directory where all cached web pages and content are stored */
	protected String cacheDirectoryName;
	
	/** URI representing the RDM resource to be converted */
	protected URI uri;
	
	/** ETag of the RDM resource to be converted; indicates whether the version of the RDM resource
	 * changed or not since the last time it was used to create the HTML and image files */
	protected String eTag;
	
	/** RDM string identifying the type/contents of the RDM resource to be converted */
	protected String contentType;
	
	/** The RDM identifier for the review (if the resource to be converted is under review in RDM),
	 * null otherwise */
	protected String reviewId;
	
	/** The review revision number referencing through a historical (non-HEAD) reference the review
	 * containing the content to be converted, null otherwise */
	protected String reviewRevision;
	
	/** The project URL (in JFS format) associated with the review referenced by the reviewId
	 * member, null otherwise */
	protected String projectURL;
	
	/** The RDM identifier for a baseline of the RDM resource to be converted, null if no baseline
	 * is referenced */
	protected String baselineId;
	
	/** Redirector generator for a specific uri, or null */
	protected URLRedirector urlRedirector;

	protected BaselineLoader baselineLoader;

	protected ReviewLoader reviewLoader;
	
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
	public ResourceHtmlGenerator(URI uri, String eTag, String docType, String reviewId,
			String reviewRevision, String projectURL, String baselineId) {
		this.uri = uri;
		this.eTag = eTag;
		this.contentType = docType;
		this.reviewId = reviewId;
		this.reviewRevision = reviewRevision;
		this.projectURL = projectURL;
		this.baselineId = baselineId;
	}
	
	/**
	 * Method to generate the image and HTML files associated with a resource.
	 * 
	 * 
	 * @param credentials authentication credentials to access The RDM System
	 * @param htmlFilename generated html file name
	 * @param imageFilename generated png file name
	 * @param propertiesFilename 
	 * @param size Dimension to be used for specifying the maximum height and width of the converted
	 * resource, which can add up to the size
	 * @param doSuppressCommentingDivCreation True if comments are not to be provided, false
	 * otherwise
	 * @throws Exception if HTML and image files could not be generated successfully
	 */
    public void generateFiles(ConverterCredentials credentials, String htmlFilename, String imageFilename, String propertiesFilename, Dimension size, boolean doSuppressCommentingDivCreation) throws Exception {
    	
    	// Taken before any model lookup, so a model rebuilt during this request has a last-updated
    	// time later than this stamp and always forces regeneration.
    	long requestStartTime = System.currentTimeMillis();
    	
    	// Must run before the cache lookups below, because they receive baselineLoader and
    	// reviewLoader, which this call sets only for review or baseline requests.
    	createURLRedirectorAndAssociatedBaselineOrSnapshotLoader();
    	
		// Determines whether the HTML and image files need to be generated.  Will be true if  caching is not enabled or
    	// a cache is enabled but the cached models are not up to date, and will be false otherwise.
    	boolean isFileUnavailable = true;
    	
    	GraphicalViewerHandle handle = null;
    	GEFBasedArtifactModel gefBasedArtifactModel = null;
    	SimpleArtifactModelManager.ModelHandleContainer container = null;
    	
		// Check if caching for artifact models is enabled.
		if(Activator.ComposerWebProperties.getProperty("com.ibm.rdm.web.converter.enablecache").equals("true")){

			// Check if caching for model handles is enabled.
			boolean cachingModels = Activator.ComposerWebProperties.getProperty("com.ibm.rdm.web.converter.cachemodels").equals("true");
			AbstractArtifactModel diagramModel = null;
			
			// Retrieves an up-to-date GEFBasedArtifactModel from the cache if model handle caching is enabled, otherwise retrieves a SimpleArtifactModel if
			// the cache is enabled but model handle caching is not enabled.
			if(cachingModels) {
			
				// Gets the model associated with the resource.  The model will either be retrieved from the cache or be created anew and
				// cached.  In the end, the model that will be used will have the same contents as the resource.
				 gefBasedArtifactModel = 
	            		GEFBasedArtifactModelManager.getInstance().getUpToDateGEFBasedArtifactModel(new URL(uri.toString()), eTag, baselineLoader, baselineId, reviewLoader, reviewId, this, getFrameIndex(), credentials);
				 diagramModel = gefBasedArtifactModel;

	            // Gets the handle to the model.
	            handle = gefBasedArtifactModel.getGraphicalViewerHandle();
	            
	            
	        // The cache is enabled, but model handle caching is not enabled, so use a SimpleArtifactModel and the handle that comes with it
			} else {
				container = 
	            		SimpleArtifactModelManager.getInstance().getUpToDateSimpleArtifactModel(new URL(uri.toString()), eTag, baselineLoader, baselineId, reviewLoader, reviewId, this, getFrameIndex(), size, credentials);
		    	diagramModel = container.getSimpleArtifactModel();
		    	
		    	handle = container.getGraphicalViewerHandle();
			}
			// Checks if the HTML and image files need to be re-generated based on the their last generation time and whether files with the same
			// name as the ones to be generated already exist in the cache.
			long lastUpdatedTimeInMilliseconds = diagramModel.getLastUpdatedTimeInMilliseconds();
			// Files are reused only when both exist and were written strictly after the model's
			// last update; an equal timestamp counts as stale.
			isFileUnavailable = (lastUpdatedTimeInMilliseconds > requestStartTime || !updatedFileExists(htmlFilename, lastUpdatedTimeInMilliseconds) ||
									!updatedFileExists(imageFilename, lastUpdatedTimeInMilliseconds)  
								);
	    // Create a temporary handle to the model to generate an HTML and image files that are not stored in the cache.
		}else{
        	// With caching off, no handle is taken from a cache: a temporary one is built and
        	// loaded below on every call, and the files are always regenerated.
			isFileUnavailable = true;
		}
	
        // Creates the HTML and image files if a caching is not enabled or if the they are enabled and existing HTML and image files are outdated
        if(isFileUnavailable) {
        	
        	// If no handle was obtained, a temporary handle must be created.
    		GraphicalViewerHandle tempHandle = null;
        	// This is the handle of every call with caching off, and guards against the cache
        	// paths returning no handle; only a handle created here is disposed at the end of this
        	// block.
        	if(handle == null) {
        		handle = createGraphicalViewerHandle();
        		initGraphicalViewerHandle(handle);
        		tempHandle = handle;
        	}  
	
			ImageProvider imageProvider = createImageProvider();
			
	        // get file name from path
		    String pathlessImageFilename = getPathlessFilename(imageFilename);
		    
	        ImageData imageData = generateImageData(imageProvider, handle, size);
        	generateImageFile(imageData, imageFilename);
	        
	        // The page refers to the image by a relative path, so the HTML and image files are
	        // expected to sit in the same directory.
	        String imagePathFilename = "./" + pathlessImageFilename;
	        
	        generateHtmlFile(handle, htmlFilename, imagePathFilename,
	        			imageData.width, imageData.height, doSuppressCommentingDivCreation);
	        
	        // If a temporary handle was used, then the handle needs to be disposed.
	        if(tempHandle!=null) {
	        	tempHandle.dispose();
	        }
        }
    	// Disposes the extracted model.
		if(container!=null){			
			// Runs whether or not files were regenerated; handles from the model-handle cache are
			// left alone because the cache keeps them.
			container.disposeGraphicalViewerHandle();
		}
	}
    
    /**
     * Gets the name of the file without a path
     * @param filename
     * @return
     */
    private String getPathlessFilename(String filename){
    	 // get file name from path
	    int index = filename.lastIndexOf('/');
	    String pathlessImageFilename;
	    // Only '/' is treated as a separator; "a/b/c.png" yields "c.png", and a name with no '/'
	    // is returned unchanged.
	    if (index >= 0) {
	    	pathlessImageFilename = filename.substring(index + 1);
	    } else {
	    	pathlessImageFilename = filename;
	    }
    	return pathlessImageFilename;
    }
    
    /**
     * If applicable, gets the index of the frame to be shown on the cover page.
     * @return
     */
    protected int getFrameIndex() {
    	// -1 means no frame is selected; subclasses that show a frame override this.
    	return -1;
    }
    
    /**
     * Checks if an updated file with the given name exists. 
     * @param filename
     * @param lastUpdatedTimeInMilliseconds
     * @return
     */
    private boolean updatedFileExists(String filename, long lastUpdatedTimeInMilliseconds) {
    	boolean updatedFileExists = false;
    	
    	File file = new File(filename); 
    	// Strictly newer: a file whose modification time equals the model's update time is treated
    	// as out of date.
    	if(file.exists() && file.lastModified()>lastUpdatedTimeInMilliseconds) {
    		updatedFileExists = true;
    	}    	
    	return updatedFileExists;
    }
    
    /**
     * Creates a new GraphicalViewerHandle. 
     * @return A new GraphicalViewerHandle or null if no GraphicalViewerHandle can be created.
     */
    public abstract GraphicalViewerHandle createGraphicalViewerHandle();
    
    /**
     * Initializes the graphicalViewerHandle by loading the model into the handle, from which an image and HTML file can be created.
     * @param graphicalViewerHandle
     */
    public abstract void initGraphicalViewerHandle(GraphicalViewerHandle graphicalViewerHandle);
    
    /**
     * Creates a new image provider
     * @return a new image provider or null if no image provider exists 
     */
    protected abstract ImageProvider createImageProvider();
    
    /**
     * Generates Image Data
     * @param imageProvider
     * @param handle
     * @param size
     */
    protected abstract ImageData generateImageData(ImageProvider imageProvider, GraphicalViewerHandle handle, Dimension size);
    
    /**
     * Generates the image for a resource
     * @param imageData
     * @param imageFilename
     * @throws IOException
     */
    protected void generateImageFile(ImageData imageData, String imageFilename) throws IOException {
    	File outputFile = new File(imageFilename);
    	// The descriptor is rebuilt from imageData here; saveImageFile reads the data back from it
    	// before writing.
    	saveImageFile(outputFile, ImageDescriptor.createFromImageData(imageData), SWT.IMAGE_PNG);
    }
    
    protected void generateHtmlFile(GraphicalViewerHandle handle, String htmlFilename,
    		String imagePathFilename, int imageWidth, int imageHeight, boolean doSuppressCommentingDivCreation) throws IOException {
    	// The page is built from the handle's current contents, so the handle must already be
    	// loaded.
    	ResourceDiagramPageTemplate resourceDiagram = ResourceDiagramPageTemplate.create(null);
        resourceDiagram.setImageFilename(imagePathFilename);
        resourceDiagram.setImageDimensions(imageWidth, imageHeight);
        resourceDiagram.setSuppressCommeningDivCreation(doSuppressCommentingDivCreation);
        String htmlContent = resourceDiagram.generate(handle);
        saveHtmlFile(htmlFilename, htmlContent);    	
    }
    
	 /**
     * Creates a URLRedirector appropriate for the type of review or object being converted and upon that URLRedirector, creates an associated baseline or snapshot loader.
     */
    protected void createURLRedirectorAndAssociatedBaselineOrSnapshotLoader(){
         URLRedirector urlredirector = null;
        // Review handling needs all three of reviewId, reviewRevision and projectURL; if any is
        // null the baseline branch is tried instead, and review takes precedence when both are
        // present.
        if (reviewId != null && reviewRevision != null && projectURL != null) {
        	
        	// Creates a ReviewLoader. 
        	String url = uri.toString()+"&rrc:review="+reviewId;
        	// The review id is appended with '&', which assumes the URI already carries a query
        	// string.
        	ReviewLoader reviewLoader = new ReviewLoader(reviewId, url);
        	
        	// Creates a project required by the ReviewLoader.
        	class ConverterProject extends Project{
 	   		 	/**
 	   		 	 * The four nulls leave the project's other attributes unset; only the repository
 	   		 	 * and project URL are supplied.
 	   		 	 */
 	   		 	ConverterProject(Repository repo, String projectURL){
	   		 		super(repo, projectURL, null, null, null, null);
	   		 	}
   	 		}
   	 		ConverterProject project = new ConverterProject(RepositoryList.getInstance().getDefaultRepository().getJFSRepository(), projectURL);

   	 		reviewLoader.setProject(project);
   	 		
   	 		// Creates a ReviewURLRedirectorFactory that requires a ReviewLoader used to create a URLRedirector.
   	 		ReviewURLRedirectorFactory reviewURLRedirectorFactory = new ReviewURLRedirectorFactory(reviewLoader);
   	
            try {
        		
        		// Creates a URLRedirector using the ReviewURLRedirectorFactory.
    	 		urlredirector = reviewURLRedirectorFactory.create(new URL(url)); 
    	 		// The loader is kept only if a redirector was created; on a malformed URL it is
    	 		// logged and the generator carries on with no redirector and no review loader.
    	 		this.reviewLoader = reviewLoader;
            }
            catch(MalformedURLException e) {
            	Activator.log(e);
            }          
        }
        else if (baselineId!=null) {
        	
    	 	// Creates a BaselineLoader. 
        	String URL = uri.toString()+"&rrc:baseline="+baselineId;        	
        	// Like the review URL, this appends with '&', so the URI is expected to have a query
        	// already.
        	BaselineLoader baselineLoader = new BaselineLoader(baselineId, URI.createURI(URL));
        	
            // Creates a BaselineURLRedirectorFactory that requires a BaselineLoader used to create a URLRedirector.
    	 	BaselineURLRedirectorFactory baselineURLRedirectorFactory = new BaselineURLRedirectorFactory(baselineLoader);
    	
            try {
        		
        		// Creates a URLRedirector.
    	 		urlredirector = baselineURLRedirectorFactory.create(new URL(URL)); 
    	 		// As in the review branch, the loader is stored only after the redirector is
    	 		// created.
    	 		this.baselineLoader = baselineLoader;
            }
            catch(MalformedURLException e) {
            	Activator.log(e);
            }
        }
        
    	// Left null when neither a review nor a baseline applies, or when creating the redirector
    	// failed.
    	this.urlRedirector = urlredirector;
    }
    
    /**
     * This method checks whether a file is in the cache directory.
     * @param file
     * @return
     * @throws IOException
     */
    private boolean isFileInCacheDirectory(File file) throws IOException {
    	
		// Resolved on first use and then cached in the field; it is relative to the process's
		// working directory.
		if(cacheDirectoryName==null) {
			File cacheDirectoryFile =  new File(System.getProperty("user.dir")+File.separator+Activator.ComposerWebProperties.getProperty("com.ibm.rdm.web.converter.cachedir")); 
			cacheDirectoryName = cacheDirectoryFile.getCanonicalPath();
		}
		String filePath = file.getCanonicalPath();
		// A prefix match on canonical paths; a sibling directory whose name starts with the cache
		// directory's name also passes.
		if(filePath.indexOf(cacheDirectoryName)==0) {
			return true;
		}
		else {
			return false;
		}    	

    }


	/**
     * This method writes the generated HTML content as produced by the page template.
     * Saves the given HTML contents to a file.
     * 
     * @param htmlFilename name of html file.
     * @param htmlContent text to write to the file.
     * @throws IOException
     */
    private void saveHtmlFile(String htmlFilename, String htmlContent) throws IOException {
    	
    	File file = new File(htmlFilename);
    	// Outside the cache directory nothing is written and no error is raised.
    	if(isFileInCacheDirectory(file)) {
	        FileWriter output = new FileWriter(htmlFilename, false);
	        // The generated page is written as produced by the template.
	        output.write(htmlContent);
	        output.close();
    	}
    }
    
    /**
     * Saves the given image descriptor as an image (PNG or GIF) to the specified file.
     * 
     * @param file name of image file
     * @param descriptor image descriptor of image 
     * @param type type of image format to save.
     * @throws IOException
     */
    private void saveImageFile(File file, ImageDescriptor descriptor, int type)
    throws IOException {
    	ImageData data = descriptor != null ? descriptor.getImageData() : null;
    	
    	// check if the file is in the cache directory
    	if((data!=null) && (isFileInCacheDirectory(file))) {
    		ImageLoader loader = new ImageLoader();
    		loader.data = new ImageData[] { data };
    		// The logical screen size is set to the image size, which matters for formats such as
    		// GIF.
    		loader.logicalScreenWidth = data.width;
    		loader.logicalScreenHeight = data.height;
    		FileOutputStream fos = null;
    		try {
    			fos = new FileOutputStream(file);
    			loader.save(fos, type);
    		} finally {
    			if (fos != null)
    				fos.close();
    	    }    		
    	}
    }
}
