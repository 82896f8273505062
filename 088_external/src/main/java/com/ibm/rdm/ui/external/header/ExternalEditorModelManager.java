/*
 * Manages the one edit model for an external editor whose artifact is backed in the repository by
 * a wrapper resource. On first use the wrapper's RDF is fetched over a repository connection and
 * parsed into a ReferenceElement. Its EMF resource holds a token with the ETag, and that
 * resource's URI keys the edit model. The inner model treats itself as dirty when either it or the
 * editor is dirty, and hands saving to the editor. After a save, editorSaved writes the wrapper
 * back as RDF, stores the new token and clears the dirty state on the display thread.
 */
package com.ibm.rdm.ui.external.header;

import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.reference.ReferenceElement;
import com.ibm.rdm.emf.reference.util.ReferenceElementUtil;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.WrapperResourceUtil;
import com.ibm.rdm.ui.external.editors.IRDMExternalEditor;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelListener;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;

public class ExternalEditorModelManager extends ModelManager {

	public class ExternalEditorEditModel extends EditModel {

		private URI origLoc;

		public ExternalEditorEditModel(URI uri, URI origLoc) {
			super(uri);
			this.origLoc = origLoc;
			// The compound assignment only adds flags: whatever read-only or revision state the
			// superclass constructor set is kept, and the original location can only turn these
			// flags on.
			isReadOnly |= calculateIsReadOnly(origLoc);
			isRevision |= calculateIsRevision(origLoc);
		}

		@Override
		public void removeDomainListener(DomainListener listener) {
			// Null listeners are ignored here rather than passed to the superclass.
			if (listener != null) {
				super.removeDomainListener(listener);
			}
		}

		@Override
		public void removePropertyListener(EditModelListener listener) {
			if (listener != null) {
				super.removePropertyListener(listener);
			}
		}

		protected boolean calculateIsReadOnly(URI uri) {
			return EditorUtil.calculateIsReadOnly(uri);
		}
		
		protected boolean calculateIsRevision(URI uri) {
			// A null original location counts as not a revision.
			if (uri == null)
				return false;
			return ResourceUtil.isRevision(uri.toString());

		}

		/**
		 * The editor saves its own content; the wrapper is written separately by editorSaved.
		 */
		public void doSave(IProgressMonitor monitor, ProgressMonitorDialog dialog) {
			getEditor().doSave(monitor);
		}

		public void editorSaved(IProgressMonitor monitor) {
			// writes the wrapper element back to the repository as RDF
			RepositoryConnectionRunner.execute(com.ibm.rdm.emf.Messages.CommonURIHandlerImpl_Saving_Resource_Job_Text, new RepositoryConnectionRunner.RepositoryRunnable.Stub<Object>() {
				protected Repository doGetRepository() {
					// The repository is looked up from the URI string of the wrapper element's
					// resource.
					return RepositoryList.getInstance().findRepositoryForResource(ExternalEditorEditModel.this.getResource().getURI().toString());
				} 
				
				public Object run() throws Exception {
					URL url = getWrapperRepositoryResource().getURL();
					Project project = ProjectUtil.getInstance().getProject(url);
					// When no project matches the wrapper URL, nothing is written and the model
					// keeps its dirty state.
					if(project != null) {
						RestMethodObject restMethodObject = new RestMethodObject();
						restMethodObject.setResourceContext(project.getJFSProject().getUrl());
						com.ibm.rdm.client.api.Repository jfs = getRepository().getJFSRepository();
						byte[] content = ReferenceElementUtil.convertToRDF(jfs.getUrlString(), getWrapperElement());
						
						// The ETag sent comes from the token set when the wrapper was read or last
						// saved; the response captured in restMethodObject then gives the
						// replacement token, so the next save sends the newer ETag.
						CachingRRCRestClient.INSTANCE.updateResource(url.toString(), new ByteArrayInputStream(content),
								content.length, MimeTypeRegistry.WRAPPER.getMimeType(), 
								((CommonResource)ExternalEditorEditModel.this.getResource()).getToken().getETag(), jfs, restMethodObject);
						((CommonResource)ExternalEditorEditModel.this.getResource()).setToken(Token.createForRestMethodObjectResponse(restMethodObject, url, MimeTypeRegistry.WRAPPER.getMimeType()));
											
						
						// The save-location mark and dirty reset are posted to the display thread,
						// and they run only after a successful update.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								getCommandStack().markSaveLocation();
								setDirty(false);
			
							}
						});
					}
						return null;
				}
				
				public void handleException(Exception e) {
					// Failures are only logged, so the token and the dirty state stay as they were
					// before the save.
					RDMPlatform.log("com.ibm.rdm.ui.external", e);	
				}
			});
	
			
	
		}
		
		@Override
		public boolean isDirty() {
			// For example, the editor may report dirty while the command stack is clean, and the
			// model still returns true.
			if (!super.isDirty() && !getEditor().isDirty()) {
				
				return false;
			}
			return true;
		}
		
		@Override
		protected void setDirty(boolean dirty) {
			// The editor is updated first so that it and the model agree on the flag.
			getEditor().setDirty(dirty);
			super.setDirty(dirty);
		}


		protected ResourceSet createResourceSet() {
			// The edit model reuses the manager's single resource set instead of creating one of
			// its own.
			return ExternalEditorModelManager.this.getResourceSet();
		}
		

		public ReferenceElement getWrapperElement() {
			return ExternalEditorModelManager.this.getWrapperElement();
		}

		public org.eclipse.emf.ecore.resource.Resource getResource() {
			// The model's resource is the wrapper element's resource, which also holds the token
			// used for saving.
			return getWrapperElement().eResource();
		}

	}

	private final IRDMExternalEditor editor;
	private final ResourceSet resourceSet;
	/**
	 * Created on the first checkout and reused after that.
	 */
	private ExternalEditorEditModel editModel;
	private ReferenceElement element;
	/**
	 * Derived once from the editor's repository resource and then cached.
	 */
	private com.ibm.rdm.repository.client.Resource wrapperRepositoryResource;

	protected IRDMExternalEditor getEditor() {
		return editor;
	}

	public ExternalEditorModelManager(IRDMExternalEditor editor) {
		this.editor = editor;
		resourceSet = new CommonResourceSetImpl();
	}

	protected ResourceSet getResourceSet() {
		return resourceSet;
	}

	protected EditModel createEditModel(URI uri) {
		// The read-only and revision flags are computed from the temp file input's original
		// location, not from the wrapper URI.
		return new ExternalEditorEditModel(uri, editor.getTempFileEditorInput()
				.getOriginalLocation());
	}

	@Override
	public synchronized void checkinEditModel(EditModel doc) {
		assert doc == editModel;
		editModel.dispose();
	}

	@Override
	public synchronized EditModel checkoutEditModel(IEditorInput input) {
		assert editor.getTempFileEditorInput() == input;
		
		if (editModel == null) { 
			// The first checkout triggers the wrapper fetch through getWrapperElementURI.
			editModel = (ExternalEditorEditModel) createEditModel(getWrapperElementURI());
		}
		
		return editModel;
	}

	private URI getWrapperElementURI() {
		return getWrapperElement().eResource().getURI();
	}

	public Resource getWrapperRepositoryResource() {
		if (wrapperRepositoryResource == null) {
			Resource wrappedRepositoryResource = getEditor().getRepositoryResource();
			wrapperRepositoryResource = WrapperResourceUtil.getWrapperResource(
					Factory.createProject(
							wrappedRepositoryResource.getRepository(),
							wrappedRepositoryResource.getProjectName()),
					wrappedRepositoryResource.getURL(),
					wrappedRepositoryResource.getMimeType());
		}
		return wrapperRepositoryResource;
	}
	
	public ReferenceElement getWrapperElement() {
		// The wrapper is fetched only once; if the RDF yields no resource, element stays null and
		// the next call retries the GET.
		if (element == null) { 
			final URL url = WrapperResourceUtil.getWrapperResourceURL(getEditor().getRepositoryResource().getURL());
			final String urlString = url.toString();
			RestResponse response = RepositoryConnectionRunner.execute(Messages.RootContext_Reading_Artifact, new RepositoryConnectionRunner.RepositoryRunnable.Stub<RestResponse>() {
				protected Repository doGetRepository() {
					return RepositoryList.getInstance().findRepositoryForResource(urlString);
				}

				@Override
				public RestResponse run() throws Exception {
					return CachingRRCRestClient.INSTANCE.performGet(getRepository().getJFSRepository(), urlString, Collections.EMPTY_MAP);
				}
			});
			// The base URI is the wrapped resource's URL without its query, so a URL ending in
			// ?revision=2 is parsed against the same URL without that suffix.
			org.eclipse.emf.ecore.resource.Resource wrapper = ReferenceElementUtil.convertFromRDF(response.getStream(), trimQuery(getEditor().getRepositoryResource().getURL().toString()));
			if(wrapper != null) {
				((CommonResource)wrapper).setToken(Token.createForResponse(response, url, MimeTypeRegistry.WRAPPER.getMimeType()));
				// The first root object of the parsed resource is taken as the wrapper element.
				element = (ReferenceElement) wrapper.getContents().get(0);
			}
		}
		return element;
	}
	
	private String trimQuery(String urlString) {
		return URI.createURI(urlString).trimQuery().toString();
	}

	/**
	 * The uri argument is not consulted; the result only reflects whether the single edit model
	 * exists and is dirty.
	 */
	public synchronized boolean isInUnsavedState(URI uri){
		if(editModel != null && editModel.isDirty())
			return true;
		return false;
	}

}
