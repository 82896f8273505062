/*
 * Drop target listeners that turn dropped files or URLs into a LazyURLDropRequest and, for files,
 * upload them before the editor sees the drop. updateTargetRequest fills the request from the
 * transfer data through the subclass's getData and createURI. preExecute then converts the
 * request's URLs to URIs, runs UploadOperation in a progress dialog, and rebuilds the request from
 * the non-file URIs the upload reports. The upload result travels through the shared uploadedURIs
 * field, and a base URI given to setBaseURI serves one upload only. The URL subclass skips the
 * upload and keeps the dropped URLs, and content types are resolved lazily through the
 * ContentTypeGetter methods.
 */
package com.ibm.rdm.ui.dnd;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.base.facade.FileUploadDropTargetListenerFacade;
import com.ibm.rdm.ui.base.facade.UIFacade;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Base class for drop target listeners that upload the dropped items to the server.
 * If files were uploaded, the request is rebuilt out of the uploaded items
 * so that the editor gets URL objects and not files
 * it can't do anything with.
 * 
 *  The subclasses are FileUploadDropTargetListener and URLDropTargetListener.
 * 
 */
public abstract class UploadDropTargetListener extends com.ibm.rdm.ui.gef.dnd.URLDropTargetListener implements ContentTypeGetter {

	static final String FAILURE_URLTRANSFER_CLASS = "Failure occurred getting URLTransfer instance."; //$NON-NLS-1$
	static final String FAILURE_NATIVETOJAVA_CALL = "Failure occurred invoking nativeToJava method."; //$NON-NLS-1$
	
	/**
	 * Holds the URIs reported by the latest upload; preExecute reads it after the progress dialog
	 * returns.
	 */
	List<URI> uploadedURIs = null;
	
	/**
	 * Runs inside the progress dialog; status starts as OK and ends as CANCEL_STATUS when the
	 * target has no URL, otherwise as whatever syncUpload returns.
	 */
	private class UploadOperation extends Object implements IRunnableWithProgress {
		List<URI> uris = null;
		IStatus status = Status.OK_STATUS;
		
		public UploadOperation(List<URI> uris) {
			super();
			this.uris = uris;
		}

		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			monitor.beginTask(RDMUIMessages.UploadDropTargetListener_Uploading, IProgressMonitor.UNKNOWN);
			
			// A fresh list each run, so syncUpload fills only this upload's results into the field
			// that preExecute reads.
			uploadedURIs = new ArrayList<URI>();
			
			// Determine the content types
		    List<String> contentTypes = new ArrayList<String>();
		    for (int i = 0; i < uris.size(); i++) {
		    	contentTypes.add(getContentType(((URI)uris.get(i))));
		    }

			// Determine the destination for the upload
		    URL destination = (URL)getTargetEditPart().getAdapter(URL.class);
		    // A target edit part that does not adapt to URL gives no destination, so the drop is
		    // treated as cancelled rather than as an error.
		    if (destination == null) {
				status = Status.CANCEL_STATUS;
		        return;
		    }
			URI targetURI = URI.createURI(destination.toString());
			URI base = null;
			if (baseURI != null)
				base = URI.createURI(baseURI);
			// Cleared once read, so a base URI applies to a single upload and later drops start
			// without one.
			baseURI = null;

			// Perform the upload
			status= UIFacade.getInstance().syncUpload(uris, contentTypes, targetURI, base, monitor, uploadedURIs);
		}
		
	}
	/**
	 * The file drop target listener supports files and folders.
	 * Unless archives are supported (a flag in the constructor), the facade decides
	 * which dropped files may be uploaded.
	 * 
	 */
	public static class FileUploadDropTargetListener extends UploadDropTargetListener {

		/**
		 * Each listener asks the current UIFacade for its own facade, which then handles URI
		 * creation, sub-file expansion, request updates and the upload filter.
		 */
		private FileUploadDropTargetListenerFacade facade = 
        UIFacade.getInstance().createFileUploadDropTargetListenerFacade(this);
		private boolean supportArchives = false;
		public FileUploadDropTargetListener(EditPartViewer viewer,
                boolean supportArchives) {
			super(viewer, FileTransfer.getInstance());			
			this.supportArchives = supportArchives;
		}

		protected URI[] createURI(String string) {
			return facade.createURI(string);			
		}
		
		
		public void addSubFiles(File file, List<URI> uris) {
		    facade.addSubFiles(file, uris);
		}
		
		public String getContentType(URI uri) {
            // Folders get the folder mime type
            File f = new File(uri.toFileString());
            // A directory is typed as a folder before the facade is asked, so dropped folders
            // never depend on the facade's file lookup.
            if (f.isDirectory()){
                return MimeTypeRegistry.FOLDER.getMimeType();
            }
		    return super.getContentType(uri);
		}
		
		protected String[] getData(Transfer xfer, TransferData data) {
			FileTransfer ft = (FileTransfer)xfer ;
			String[] files = (String[])ft.nativeToJava(data);
			// FileTransfer gives null when there is no file data; no entries are returned then.
			return files != null ? files : new String[0];
		}
		protected void updateTargetRequest() {
			facade.updateTargetRequest();
		}
		
		/**
		 * With archive support on, every URI is accepted without asking the facade.
		 */
		private boolean shouldUpload(URI uri){
			if (supportArchives){
				return true;
			} else {
				return facade.shouldUpload(uri);
			}
			
		}
		
		/**
		 * One refused URI disables the whole drop: for example, dropping two files where the
		 * facade refuses the second returns false before the superclass check runs.
		 */
		public boolean isEnabled(DropTargetEvent event) {
			
			for (TransferData dataType : event.dataTypes) {
				if ( getTransfer().isSupportedType(dataType)) {
					for (String file : getData(getTransfer(), dataType)) {
						URI[] uris = createURI(file);
						for (int i = 0; i < uris.length; i++) {
							if (!shouldUpload(uris[i])){
								return false;
							}
						}
					}
				}
			}
			return super.isEnabled(event);
		}
        /**
         * Exposes the getTargetRequest method of the super class publicly.
         */
        public org.eclipse.gef.Request doGetTargetRequest(){
            return getTargetRequest();
        }
        /**
         * Exposes the getDropLocation method of the super class publicly.
         */
        public org.eclipse.draw2d.geometry.Point doGetDropLocation() {
            return getDropLocation();
        }
        /**
         * Exposes the getData method of the super class publicly.
         */
        public String[] doGetData(Transfer xfer, TransferData currentDataType) {
            return getData(xfer, currentDataType);
        }
	}
	
	/**
	 * Drop target listener for dropped URLs; the URLs are used as they are
	 * and not uploaded.
	 *
	 */
	public static class URLDropTargetListener extends UploadDropTargetListener {

		/**
		 * Captured once per listener; later changes to UIFacade.getInstance() do not reach this
		 * listener.
		 */
		private UIFacade facade = UIFacade.getInstance();
		public URLDropTargetListener(EditPartViewer viewer) {
			super(viewer, URLTransfer.getInstance());			
		}

		protected URI[] createURI(String string) {
			// One dropped string always maps to exactly one URI.
			return new URI[] { URI.createURI(string, true)};
			
		}

		protected String[] getData(Transfer xfer, TransferData dataType) {
			
			if (URLTransfer.getInstance().isSupportedType(dataType)) {
				String s = (String) URLTransfer.getInstance().nativeToJava(dataType);
				return Pattern.compile("|", Pattern.LITERAL).split(s); //$NON-NLS-1$
			} 
			else 
				return new String[]{};			
		}
	    /* Dropped URLs need no upload
	     */
        @Override
        protected boolean preExecute() {
            return true;
        }
		/**
		 * Shared by all URL listeners and keyed by the URI's string form, so repeated drops of the
		 * same URL skip the facade lookup.
		 */
		private static DefaultCache<String, String> CONTENT_TYPES_CACHE = new DefaultCache<String, String>(5);

		public String getContentType(URI url) {
		    
		    String uri = url.toString();
		    String contentType = (String)CONTENT_TYPES_CACHE.get(uri);
		    if (contentType == null){
		        contentType = facade.primGetContentType(url);
		        CONTENT_TYPES_CACHE.put(uri, contentType);
		    }
			
			return contentType;
		}


	}
	
	public UploadDropTargetListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
	}
	
	/**
	 * Selecting the target first makes the drop land on a selected part; the request was built by
	 * createTargetRequest, hence the cast.
	 */
	protected boolean preExecute() {
		
		getTargetEditPart().getViewer().select(getTargetEditPart());
		LazyURLDropRequest newReq = (LazyURLDropRequest) getTargetRequest();
    	
		// Upload
		List<URI> uris = convertURLsToURIs(newReq.getURLs());
		uploadedURIs = new ArrayList<URI>();
 		IStatus status = upload(uris, getTargetEditPart());

 		// Handle the error case
		if (status.getSeverity() == IStatus.ERROR) {
			// Errors show a dialog and abort the drop; cancellation is detected by identity with
			// Status.CANCEL_STATUS, which UploadOperation and upload both return as that same
			// constant.
			MessageDialog.openError(Display.getDefault().getActiveShell(), 
					RDMUIMessages.UploadDropTargetListener_error,
					status.getMessage());
			return false;
		}
		else if (status == Status.CANCEL_STATUS)
			return false;
		
		// Save the type of the original request				
		final String contentType = newReq.getFirstContentType();

		// Blow away the original drop request as dropRequest
		newReq.getURLs().clear();
		
		// Cut out before build the URL's to protect against bad uploadedFiles values
		if (uploadedURIs.size() == 0)
			return false;

		// Transform the uploaded URIs that are not files into URLs of the request
		for (java.util.Iterator<URI> iter = uploadedURIs.iterator(); iter.hasNext(); ) {
			URI uplURI = (URI) iter.next();			
			// Uploaded entries that are still local files are skipped, so the rebuilt request
			// holds only non-file URLs.
			if (!uplURI.isFile()) {												
				try {
					newReq.add(new URL(uplURI.toString()));
					// The replacement getter answers the saved original type for any URL.
					newReq.setContentTypeGetter(new Stub(){									
						public String getContentType(URL ignored_url) {
							return contentType;
						}});
					
				} catch (MalformedURLException e) {
					return false;
				}
			}
		}
        return true;
	}
	
	@Override
    protected Request createTargetRequest() {
	    // The request uses this listener as its ContentTypeGetter, so content types come from the
	    // getContentType overrides only when asked for.
	    return new LazyURLDropRequest(this);
	}
	
	private List<URI> convertURLsToURIs(List<URL> urls) {
		
		List<URI> uris = new ArrayList<URI>();
        for (java.util.Iterator<URL> iter = urls.iterator(); iter.hasNext(); ) {
	        URL url = (URL) iter.next();
	        uris.add(URI.createURI(url.toString()));
        }
        return uris;	
	}
	
	/**
	 * The operation runs forked and cancellable; a failure inside it is logged and returned as an
	 * ERROR status, and an interrupt becomes CANCEL_STATUS.
	 */
	protected IStatus upload(List<URI> uris, EditPart targetEditPart) {		
		setTargetEditPart(targetEditPart);
        
		Shell s = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		final ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(s);
		try {
			UploadOperation uploadOperation = new UploadOperation(uris);
			progressMonitorDialog.run(true, true, uploadOperation);
			
			return uploadOperation.status;
			
		} catch (InvocationTargetException e) {
			IStatus status = new Status(IStatus.ERROR, "com.ibm.rdm.ui.base", //$NON-NLS-1$
					RDMUIMessages.UploadDropTargetListener_upload_failed, e.getTargetException());

			RDMPlatform.log("com.ibm.rdm.ui.base", e.getTargetException());  //$NON-NLS-1$
			return status;
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		}
	}

	/**
	 * Returning null makes LazyURLDropRequest fall back to the URI overload for every URL.
	 */
	public String getContentType(URL imageURL) {
		return null;
	}
	
	public String getContentType(URI imageURI) {
	    return UIFacade.getInstance().getContentType(imageURI);
	}
	
	    protected void updateTargetRequest() {
	        LazyURLDropRequest req = (LazyURLDropRequest)getTargetRequest();
	        // A request already marked DROP_NONE forces the event to no-drop; otherwise the
	        // request follows the operation the user chose on the event.
	        if (req.getDetail() == DND.DROP_NONE){
	            getCurrentEvent().detail = req.getDetail();
	        } else {
	            req.setDetail(getCurrentEvent().detail);
	        }
	        Transfer xfer = getTransfer();
	        req.setLocation(getDropLocation());
	        // URLs are extracted only while the request has none, so repeated drag-over events do
	        // not add the same items twice; the file subclass overrides this method and hands it
	        // to its facade instead.
	        if (req.getURLs().isEmpty() && xfer.isSupportedType(getCurrentEvent().currentDataType)) {
	            // Extract file name
	            for (String str : getData(xfer, getCurrentEvent().currentDataType)) {
	                if (str != null){
	                    URI[] uris = createURI(str);		
	                    if (uris != null){
	                        for (int i = 0; i < uris.length; i++){
	                            try {
	                                // A string that cannot become a URL is logged and skipped, and
	                                // the remaining ones are still added.
	                                req.add(new URL(uris[i].toString()));
	                            } catch (MalformedURLException e) {
	                                RDMPlatform.log("com.ibm.rdm.ui.gef.base", e); //$NON-NLS-1$
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        
	    }
	    
	    protected abstract String[] getData(Transfer xfer, TransferData data);


	    protected boolean needsUpload(URI targetURI, URI loc) {
	    	if ( targetURI != null && loc != null ) {
					boolean sameScheme = targetURI.scheme().equals( loc.scheme() );	

					// null hosts match each other only
					boolean sameHost = targetURI.host() == null
					       ? loc.host() == null
					       : targetURI.host().equals( loc.host() );

					// null ports match each other only
					boolean samePort = targetURI.port() == null
					       ? loc.port() == null
					       : targetURI.port().equals( loc.port() );

					if ( samePort && sameHost && sameScheme )
						return false;
					else 
						return true;
			    } 
	    	return false;
	    }
	    
	    protected URI getTargetURI() {
	    	EditPart part = getTargetEditPart();
	    	if (part == null) {
	    		return null;
	    	}
	    	URL destURL = (URL)part.getAdapter(URL.class);
	    	// A target part that does not adapt to URL fails this assertion rather than returning
	    	// null.
	    	Assert.isNotNull(destURL);

	    	return URI.createURI(destURL.toString());
	    	
	    }
	    
		protected abstract URI[] createURI(String string);
		
		/**
		 * Read and cleared by the next UploadOperation run.
		 */
		private String baseURI = null;
		public void setBaseURI(String baseURI) {
			this.baseURI = baseURI;
		}
}
