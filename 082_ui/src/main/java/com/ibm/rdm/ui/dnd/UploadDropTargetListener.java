/*
 * Uploads items dropped on a GEF viewer to the repository location of the target edit part, then
 * lets the drop go on with the uploaded resources. updateTargetRequest reads the transfer through
 * getData and expands each entry with createURI. It adds the results as URLs to a
 * LazyURLDropRequest. preExecute turns those URLs into URIs and uploads them under a progress
 * dialog, then refills the request with the non-file URIs the upload produced. uploadedURIs is
 * filled during the upload and read afterwards. baseURI is set when a folder is expanded and
 * cleared by the next upload. Two nested subclasses handle URL transfers and desktop file
 * transfers.
 */
package com.ibm.rdm.ui.dnd;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.upload.UploadHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Subclasses supply getData and createURI; the listener is also its own ContentTypeGetter,
 * resolving URI types through UploadHelper unless a subclass overrides that.
 */
public abstract class UploadDropTargetListener extends com.ibm.rdm.ui.gef.dnd.URLDropTargetListener implements ContentTypeGetter {


	static final String FAILURE_NATIVETOJAVA_CALL = "Failure occurred invoking nativeToJava method."; //$NON-NLS-1$
	static final String FAILURE_URLTRANSFER_CLASS = "Failure occurred getting URLTransfer instance."; //$NON-NLS-1$
	/**
	 * Written by UploadOperation.run through syncUpload and read by preExecute after the dialog
	 * returns; it is null until the first preExecute.
	 */
	List<URI> uploadedURIs = null;
	


	/**
	 * Allow for the listener to be created taking a Transfer other than
	 * just URLTransfer
	 */
	public UploadDropTargetListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
	}

	protected boolean preExecute() {
		getTargetEditPart().getViewer().select(getTargetEditPart());
		
		// The cast holds because createTargetRequest always builds a LazyURLDropRequest.
		final LazyURLDropRequest newReq = (LazyURLDropRequest)getTargetRequest();
		
		List<URI> uris = convertURLsToURIs(newReq.getURLs());
		uploadedURIs = new ArrayList<URI>();
		
		
		// block here while user sees the progress monitor. 
		// the status is a resolution of final upload status.
		IStatus status = upload(uris, getTargetEditPart());

		// An error is shown with its message and the drop stops.
		if(status.getSeverity() == IStatus.ERROR){
    		MessageDialog.openError(Display.getDefault().getActiveShell(), RDMUIMessages.UploadDropTargetListener_error, status.getMessage());
    		return false;
    	}

		// cancel command
		if(status == Status.CANCEL_STATUS){
			return false;
		}
		
		// Captured once here and reused by the stub below, so every uploaded URL reports the first
		// dropped item's content type.
		final String contentType = newReq.getFirstContentType();
		
		// The dropped URLs are replaced by the repository URLs the upload reported.
		newReq.getURLs().clear();
		if(uploadedURIs.size() == 0) // no new resources to add to this request
			return false;
		
		// File-scheme URIs are skipped; one malformed URL ends the drop with false, even if
		// earlier URLs were already added.
		for (URI uri : uploadedURIs) {
			if(!uri.isFile()){
				try {
					newReq.add(new URL(uri.toString()));

					newReq.setContentTypeGetter(new Stub(){
						public String getContentType(URL arg0) {
							return contentType;
						}});

				} catch (MalformedURLException e) {
					return false;
				} 
			}
		}
		return true;
	}

	protected Request createTargetRequest(){
		// preExecute and updateTargetRequest both cast the target request to this type.
		return new LazyURLDropRequest(this);
	}

	private List<URI> convertURLsToURIs(List<URL> urls) {
		List<URI> uris = new ArrayList<URI>();
		
		for (URL url : urls) {
			uris.add(URI.createURI(url.toString()));
		}
		
		return uris;
	}

	protected IStatus upload(List<URI> uris, EditPart targetEditPart) {
		// Stored as target so UploadOperation, which reads getTargetEditPart, uploads to this
		// part.
		setTargetEditPart(targetEditPart);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);

		try {
			UploadOperation op = new UploadOperation(uris);
			// Forked and cancelable, so the upload runs off the UI thread; an InterruptedException
			// from the operation is returned as CANCEL_STATUS.
			dialog.run(true, true, op );
			return op.status;
		} catch (InvocationTargetException e) {
			// Failures inside the operation arrive wrapped; the cause is logged and carried in an
			// ERROR status that preExecute shows.
			IStatus status = new Status(IStatus.ERROR, "com.ibm.rdm.ui", //$NON-NLS-1$
					RDMUIMessages.UploadDropTargetListener_upload_failed, e.getTargetException());
			RDMPlatform.log("com.ibm.rdm.ui", e.getTargetException()); //$NON-NLS-1$
			return status;
		} catch (InterruptedException e) {
			// cancelled by user
			return Status.CANCEL_STATUS;
		}
	}
	
	/**
	 * Returns the dropped entries as strings, read from the given transfer data.
	 * @param transfer The transfer being dropped, known as a pre-requisite by the caller.
	 */
	protected abstract String[] getData(Transfer transfer, TransferData data);

	/**
	 * URL lookups answer null here; preExecute installs a stub that supplies a type for uploaded
	 * URLs.
	 */
	public String getContentType(URL uri) {
		return null;
	}
	
	/**
	 * Used by UploadOperation to build a content type for each URI before uploading.
	 */
	public String getContentType(URI uri) {
		return UploadHelper.getInstance().getContentType(uri);
	}

	/**
	 * Prepare the DropTargetRequest using the information from the
	 * Transfer and the current event
	 */
	protected void updateTargetRequest() {
		LazyURLDropRequest req = (LazyURLDropRequest) getTargetRequest();
		// When the request's detail is 0 (DND.DROP_NONE), the event detail is forced to 0 as well;
		// otherwise the request takes the event's current detail.
		if(req.getDetail() == 0)
			getCurrentEvent().detail = req.getDetail();
		else
			req.setDetail(getCurrentEvent().detail);

		Transfer transfer = getTransfer();
		req.setLocation(getDropLocation());
		// Data is read only while the request holds no URLs, so repeated drag events fill it once;
		// null entries are skipped and malformed URLs are logged and left out.
		if (req.getURLs().isEmpty() && transfer.isSupportedType(getCurrentEvent().currentDataType)) {
			String[] files = getData(transfer, getCurrentEvent().currentDataType);

			for (String file : files) {
				if(file != null) {
					URI[] uris = createURI(file);
					if(uris != null) {
						for (int i = 0; i < uris.length; i++) {
							try {
								req.add(new URL(uris[i].toString()));
							} catch (MalformedURLException e) {
								RDMPlatform.log("com.ibm.rdm.ui.gef", e); //$NON-NLS-1$
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Runs inside the progress dialog; it resets uploadedURIs and writes status, which upload
	 * reads after run returns.
	 */
	private class UploadOperation implements IRunnableWithProgress{
		List<URI> uris = null;
		IStatus status = Status.OK_STATUS;

		public UploadOperation(List<URI> uris) {
			this.uris = uris;
		}
		public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
			monitor.beginTask(RDMUIMessages.UploadDropTargetListener_Uploading, IProgressMonitor.UNKNOWN);
			
			uploadedURIs = new ArrayList<URI>();
			
			// contentTypes is index-aligned with uris: entry i is the type of uris.get(i).
			List<String> contentTypes = new ArrayList<String>();
			for (int i = 0; i < uris.size(); i++) {
				contentTypes.add(getContentType(uris.get(i)));
			}
			
			URL url = UploadDropTargetListener.this.getTargetEditPart().getAdapter(URL.class);
			// Without a URL adapter there is no upload target, so the operation ends as cancelled
			// rather than as an error.
			if(url == null) {
				status = Status.CANCEL_STATUS;
				return;
			} 
			
			URI targetURI = URI.createURI(url.toString());
			
		
			// The base is read and then cleared before syncUpload, so a folder base applies to
			// this upload only.
			URI base = null;
			if(baseURI != null){
				base = URI.createURI(baseURI);
			}
			
			setBaseURI(null);
			
			status = ResourceImporter.getInstance().syncUpload(uris, contentTypes, targetURI, base, monitor, uploadedURIs);
		}


	}

	protected boolean needsUpload(URI hostURI, URI uri) {
		if(hostURI == null || uri == null) return false;
		boolean schemeEquals = hostURI.scheme().equals(uri.scheme());
		boolean hostEqual = (hostURI.host() == null) ? uri.host() == null : hostURI.host().equals(uri.host());
		boolean portEqual = (hostURI.port() == null) ? uri.port() == null : hostURI.port().equals(uri.port());
		

		if(portEqual && hostEqual && schemeEquals) 
			return false;

		return true;
	}
	
	protected URI getTargetURI() {
		EditPart part = getTargetEditPart();
		// Returns null without a target part; a part without a URL adapter fails the assertion.
		if(part == null) return null;
		URL url = part.getAdapter(URL.class);
		Assert.isNotNull(url);
		return URI.createURI(url.toString());

	}
	protected abstract URI[] createURI(String string);


	/**
	 * Its preExecute returns true without uploading, so dropped URLs go on to the drop unchanged.
	 */
	public static class URLDropTargetListener extends UploadDropTargetListener {
		public URLDropTargetListener(EditPartViewer viewer) {
			super(viewer, URLTransfer.getInstance());
		}

		/**
		 * Creates a single URI from the given string.
		 */
		protected URI[] createURI(String string){
			return new URI[] {URI.createURI(string, true)};
		}


		protected String[] getData(Transfer transfer, TransferData dataType) {
			if (URLTransfer.getInstance().isSupportedType(dataType)){
				//split the transferred text on the "|" character into separate URLs
				String result = (String)URLTransfer.getInstance().nativeToJava(dataType);
				return Pattern.compile("|", Pattern.LITERAL).split(result); //$NON-NLS-1$
			} 
			else {
			   return new String[0];
			}
		}
		protected boolean preExecute() {
			return true;
		}
		
	
		
		/**
		 * Static, so one cache keyed by URI string serves every instance.
		 */
		private static DefaultCache<String, String> CONTENT_TYPES_CACHE = new DefaultCache<String, String>(5);
		
		public String getContentType(URI uri) {
			String uriString =  uri.toString();
			String contentType = CONTENT_TYPES_CACHE.get(uriString);
			// Lookup order is the cache, then the MIME type of a cached entry, then a content-type
			// fetch; the result is cached. A malformed URL is logged and null is returned
			// uncached.
			if(contentType == null){
				try {
					Entry cachedEntry = DragAndDropUtility.getInstance().getCachedEntry(new URL(uri.toString()));
					if(cachedEntry != null)
						contentType = cachedEntry.getProperty(ResourceProperties.MIME_TYPE);
					
					if(contentType == null) {
						Entry entry = FetchProperties.fetch(new URL(uri.toString()), null, new QueryProperty[] {ResourceProperties.CONTENT_TYPE});
						contentType = entry.getMimeType();
					}
					
					CONTENT_TYPES_CACHE.put(uriString, contentType);
					
				} catch (MalformedURLException e) {
					RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
				}
			}
			return contentType;
		}
		
	}


	/**
	 * This listener is responsible for dropping a folder/file from the desktop to the Studio
	 */
	public static class FileUploadDropTargetListener extends UploadDropTargetListener {

		/**
		 * When false, isEnabled rejects any drag that contains an archive.
		 */
		private boolean supportArchives = false;
		
		public FileUploadDropTargetListener(EditPartViewer viewer, boolean supportArchives) {
			super(viewer,FileTransfer.getInstance());
			this.supportArchives = supportArchives;
		}

		
		/**
		 * A folder that is not an archive yields itself plus every descendant and becomes the
		 * base; anything else yields one URI. Dropping /d holding a.txt gives [/d, /d/a.txt] with
		 * base file:/d.
		 */
		protected URI[] createURI(String string) {
			List<URI> uris = new ArrayList<URI>();
			
			File file = new File(string);
			URI uri = URI.createFileURI(string);
			
			if (file.isDirectory() && !UploadHelper.getInstance().isArchive(uri)) {
				setBaseURI(URI.createFileURI(string).toString());
				addSubFiles(file, uris);
				URI[] result = new URI[uris.size()];
				return uris.toArray(result);
			} else {
				return new URI[] {uri};
			}
		}

		protected void addSubFiles(File file, List<URI> uris) {
			URI uri = URI.createFileURI(file.toString());
			// META-INF directories are neither added nor descended into, but a plain file named
			// META-INF is added; archives are added but never descended into.
			if(!file.isDirectory() || !file.getName().equals("META-INF")) //$NON-NLS-1$
				uris.add(uri);
			if (file.isDirectory() && !UploadHelper.getInstance().isArchive(uri) && !file.getName().equals("META-INF")) { //$NON-NLS-1$
				// listFiles may return null for an unreadable directory, which is then skipped.
				File[] children = file.listFiles();
				if (children != null)
					for (File child : children)
						addSubFiles(child, uris);
			}
		}
		
		
		
		public String getContentType(URI uri) {
			File file = new File(uri.toFileString());
			// Folders get the registry folder MIME type; everything else falls back to
			// UploadHelper.
			if (file.isDirectory()) {
				return MimeTypeRegistry.FOLDER.getMimeType();
			}
			return super.getContentType(uri);
		}

		protected String[] getData(Transfer transfer, TransferData dataType) {
			FileTransfer fileTransfer = ((FileTransfer)transfer);
			String[] result = (String[]) fileTransfer.nativeToJava(dataType);
			// FileTransfer gives null when there is no file data; no entries are returned then.
			return result != null ? result : new String[0];
		}

		/**
		 * Prepare the DropTargetRequest using the information from the
		 * Transfer and the lastEvent
		 */
		protected void updateTargetRequest() {
			LazyURLDropRequest req = (LazyURLDropRequest) getTargetRequest();

			Transfer transfer = getTransfer();
			req.setLocation(getDropLocation());
	        // Unlike the base method, the drop detail is left alone here; when several folders are
	        // dropped, the last one expanded sets the base.
	        if (req.getURLs().isEmpty() && transfer.isSupportedType(getCurrentEvent().currentDataType)) {
	        	// A new request drops any base left by an earlier drag; a dropped folder sets it again.
	        	setBaseURI(null);
	        	String[] files = getData(transfer, getCurrentEvent().currentDataType);
	        	
	        	for (String file : files) {
					new File(file);
						Manifest manifest = null;
						
	        			ContentTypeGetter typeGetter;
	        			if(manifest != null) typeGetter = new UploadHelperContentTypeGetter(manifest);
	        			else typeGetter = this;
						
						
	        			req.setContentTypeGetter(typeGetter);
	        			URI[] uris = createURI(file);
	        			
	        			if(uris != null) {
	        				for (URI uri : uris) {
	        					try {
	        						req.add(new URL(uri.toString()));
	        					} catch (MalformedURLException e) {
	        						RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
	        					}
	        				}
	        			}
	        	}
	        }
		}

		private boolean shouldUpload(URI uri) {
			// With supportArchives false any archive URI is refused; otherwise every URI passes.
			if(!supportArchives && UploadHelper.getInstance().isArchive(uri)) {
				return false;
			}
			return true;
		}

		public boolean isEnabled(DropTargetEvent event) {
			// Every supported data type is read and expanded, whole folder trees included, and one
			// refused URI disables the drop; createURI may set the base as a side effect. Only
			// then does the superclass decide.
			for (TransferData dataType : event.dataTypes) {
				if (getTransfer().isSupportedType(dataType)) {
					String[] transferData = getData(getTransfer(), dataType);
					for (String element : transferData) {
						URI[] uris = createURI(element);
						for (int k = 0; k < uris.length; k++) {
							if(!shouldUpload(uris[k]))
								return false;
						}
					}
				}
			}

			return super.isEnabled(event);
		}
	}

	/**
	 * Resolves content types through the UploadHelper, using the given manifest.
	 */
	private static class UploadHelperContentTypeGetter extends Stub{
		/**
		 * Passed with each URI to UploadHelper when resolving its type.
		 */
		private Manifest manifest;
		
		public UploadHelperContentTypeGetter(Manifest manifest){
			this.manifest = manifest;
		}
		public String getContentType(URI uri) {
			return UploadHelper.getInstance().getContentType(uri, manifest);
		}
	}
	
	/**
	 * Set by folder expansion in createURI, cleared at the start of a file request, and read then
	 * cleared by UploadOperation.
	 */
	private String baseURI = null;
	
	/**
	 * Sets the URI for the base of the folder that contains the files to be
	 * uploaded. The base is passed to the resource importer on the next upload
	 * and cleared afterwards.
	 * @param uri to the folder containing the content to be uploaded, or <b>null</b>.
	 */
	protected void setBaseURI(String uri) {
		this.baseURI = uri;
	}
}
