/*
 * Wizard that creates a review. Its first page collects the name, description and review type.
 * Then CreateReviewOperation runs in the wizard container, the new resource is registered locally,
 * and the review opens in its default editor. The constructor creates the operation, so
 * addArtifactToReview and setCollection can feed it before the wizard is finished. init must run
 * before performFinish, because it stores the workbench that performFinish uses to find and open
 * the editor. Resource change events are held back during finish and released in a finally block.
 */
package com.ibm.rdm.review.ui.wizards;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.NewDocumentUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RepositoryImpl;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewReviewWizard extends Wizard implements INewWizard {

	protected URI createdURI = null;
	protected String defaultResourceName;
	protected IStructuredSelection selection;
	protected CreateReviewOperation operation;
	protected Project defaultProject;

	private Project project;
	protected IWorkbench workbench;
	
	/**
	 * The operation exists from construction on, so artifacts and a collection can be added before
	 * any page is created.
	 */
	public NewReviewWizard(Project project){
		super();
		this.operation = new CreateReviewOperation(project);
		setWindowTitle(Messages.NewReviewWizard_New_Review);
		this.project = project;
		
	}
	
	public void addArtifactToReview(URL artifactToAdd) {
		operation.addArtifact(artifactToAdd);
	}

	public void setCollection(ArtifactCollection collection) {
		operation.setCollection(collection);}
	
	/**
	 * This is a hook: subclasses return a page of their own, such as the collection page, and
	 * addPages adds it as the starting page.
	 */
	protected NewReviewWizardPage getReviewWizardPage() {
		return new NewReviewWizardPage();
	}
	
	
	public void addPages() {
		final NewReviewWizardPage  reviewWizardPage = getReviewWizardPage(); 
		addPage(reviewWizardPage);
		reviewWizardPage.setProject(project);
	}
	
	
	/**
	 * This copies the starting page's description and formal flag into the operation, along with
	 * the given URI and name. It then runs the operation on a forked thread that cannot be
	 * cancelled. On success, createdURI is set from the URI the operation returns after saving.
	 * Any failure is logged and gives false.
	 */
	protected boolean createDocument(URI createURI, String localResourceName) {
		operation.setURI(createURI.toString());
		operation.setName(localResourceName);
		operation.setDescription(((NewReviewWizardPage) getStartingPage()).getArtifactDescription());
		operation.setFormal(((NewReviewWizardPage) getStartingPage()).isFormal());
		try {
			getContainer().run(true, false, operation);
			createdURI = URI.createURI(operation.getResult());
			return true;
		} catch (InvocationTargetException ex) {
			RDMPlatform.log("com.ibm.rdm.review.ui", ex); //$NON-NLS-1$
		}
		catch (InterruptedException e) {
			RDMPlatform.log("com.ibm.rdm.review.ui", e); //$NON-NLS-1$
		}
		return false;
	}
	
	/**
	 * Returns the URI of the created review, or null if none was created yet.
	 * @return the created URI
	 */
	public final URI getCreatedURI() {
		return createdURI;
	}
	

	/**
	 * Returns the defaultProject.
	 * @return Project
	 */
	public Project getDefaultProject() {
		return defaultProject;
	}

	/**
	 * The resource must have at least one root object. When that root is not an Element, it must
	 * have at least one child, or get(0) throws. Only the root and its first child are checked.
	 */
	protected Element getElement(Resource resource) {
		EObject eobj = null;

		eobj = resource.getContents().get(0);
		if (eobj instanceof Element)
			return (Element) eobj;

		// if model is not first object, then step through its children to
		// see if it is.
		eobj = eobj.eContents().get(0);
		if (eobj instanceof Element)
			return (Element) eobj;
		return null;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
		
		// The default project is taken by adapting the first selected element. It stays null when
		// there is no selection or the element is not adaptable.
		if (selection != null && selection.getFirstElement() instanceof IAdaptable) {
			IAdaptable obj = (IAdaptable) selection.getFirstElement();
			defaultProject = obj.getAdapter(Project.class);
		}		
		
		// A progress monitor is needed because createDocument runs the operation through the
		// container with progress.
		setNeedsProgressMonitor(true);
		
		RepositoryDialogChecker.showRepositoryDialog(getShell());
	}

	/**
	 * Creates the review and opens it in its default editor.
	 * 
	 * @return true if the editor was opened
	 */
	public final boolean performFinish() {
		try{
			// Events are queued from here on, so the review event raised inside the operation
			// reaches listeners only when the finally block releases it.
			ResourceChangeNotifier.getInstance().queueEvents();
			NewReviewWizardPage  reviewWizardPage = (NewReviewWizardPage ) getStartingPage();
			Repository repo = project.getRepository();
			String projectName = project.getName();
			String localResourceName=reviewWizardPage.getResourceName();
			String reviewMimeType = MimeTypeRegistry.REVIEW.getMimeType();
			URI baseURI = null;
			boolean answer = false;
	
			// The cast assumes the project's repository is a RepositoryImpl; the base URI is built
			// from its JFS repository and the project name.
			baseURI = NewDocumentUtil.newDocumentURI(((RepositoryImpl)repo).getJFSRepository(), projectName);
			assert baseURI != null;
			
			assert reviewMimeType != null;
			// An unsupported scheme is shown on the page and false is returned, so the wizard
			// stays open.
			if (!DocumentUtil.isSupportedScheme(baseURI)) {
				reviewWizardPage.setErrorMessage(RDMUIMessages.NewDocumentWizard_SchemeNotSupported);
				return false;
			}
	
			answer = createDocument(baseURI, localResourceName);
	
			// The URI returned by the operation takes the place of the base URI. If no URI was
			// recorded, createdURI falls back to the base URI below.
			if (createdURI != null)
				baseURI = createdURI;
	
			if (!answer)
				return false;
			if (createdURI == null)
				createdURI = baseURI;
			
			IContentTypeManager ctm = Platform.getContentTypeManager();
			IContentType contentType = ctm.getContentType(reviewMimeType);
	
			// The project, the review MIME type, the resource context id, the content type and the
			// name of the new resource are recorded locally before the editor opens it.
			ProjectUtil.getInstance().primeCache(createdURI.toString(), project.getName(), reviewMimeType);
	
			FetchProperties.updateLocal(Entry.class, project.getJFSProject().getRepository(), createdURI.toString(), 
					new QueryProperty[] { ResourceProperties.RESOURCE_CONTEXT_ID, ResourceProperties.CONTENT_TYPE, ResourceProperties.NAME }, 
					new Object[] { ProjectUtil.getInstance().getResourceContextId(project.getJFSProject()), "x-com.ibm.rdm.review/rdf+xml", localResourceName }); //$NON-NLS-1$
	
			assert contentType != null;
			boolean editorFound = false;
			IEditorRegistry registry = workbench.getEditorRegistry();
	
			// The default editor is looked up by content type alone, with no file name.
			IEditorDescriptor ed = registry.getDefaultEditor(null, contentType);
			if (ed != null)
				editorFound = true;
			// The review has already been saved at this point, so returning false here leaves it
			// in the repository with no editor open.
			if (!editorFound) {
				MessageDialog.openError(workbench.getActiveWorkbenchWindow()
						.getShell(), RDMUIMessages.DocumentUtil_Error_title,
						NLS.bind(RDMUIMessages.DocumentUtil_WARN_No_Editor,
								new Object[] { createdURI.toString() }));
				return false;
			}
	
			IEditorPart editor = EditorInputHelper.openEditor(createdURI, ed.getId());
			// Finish succeeds only when an editor part was actually opened.
			return editor != null;
	
		}
		// We want to always notify the listeners, if we tried to load the editor, regardless of the success
		finally{
			ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
		}
	}
	

	/**
	 * Sets the defaultProject.
	 * @param project The defaultProject to set
	 */
	public void setDefaultProject(Project project) {
		this.defaultProject = project;
	}
	
	/**
	 * Sets the defaultResourceName.
	 * @param defaultResourceName The defaultResourceName to set
	 */
	public void setDefaultResourceName(String defaultResourceName) {
		this.defaultResourceName = defaultResourceName;
	}

}
