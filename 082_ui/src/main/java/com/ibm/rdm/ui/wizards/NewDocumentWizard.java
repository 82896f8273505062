/*
 * Base wizard that creates a new repository artifact, either from a template or through a
 * subclass's createDocument, then files it in a folder, applies default tags and opens an editor
 * for it. performFinish reads its inputs from the starting page, which has to be a
 * NewDocumentWizardPage. It does all the work in a forked, non-cancellable runnable that switches
 * to the UI thread for dialogs. The shared finishAccepted flag carries each step's verdict back
 * out and becomes performFinish's result. Resource change events are queued while the artifact is
 * built and released in a finally block, and again on dispose or cancel.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.NewDocumentUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.ResourceCreationException;
import com.ibm.rdm.repository.client.impl.RepositoryImpl;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.template.util.TemplateUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public abstract class NewDocumentWizard extends Wizard implements INewWizard {
	protected IStructuredSelection selection;
	protected IWorkbench workbench;
	/**
	 * Either set by a subclass inside createDocument or filled from the new URI by performFinish;
	 * callers read it through getCreatedURI.
	 */
	protected URI createdURI = null;
	/**
	 * When false, performFinish stops after filing the artifact and skips the editor; a failed
	 * createDocument also clears it.
	 */
	protected boolean openEditor = true;

	protected FolderTag defaultFolder;
	protected List<Tag> defaultTags = new ArrayList<Tag>();
	protected Project defaultProject;
	protected String defaultResourceName;
	protected URL templateURL;
	/**
	 * Starts true and is reset to true at each finish; the runnable sets it false to keep the
	 * wizard open.
	 */
	private boolean finishAccepted = true;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
		setNeedsProgressMonitor(true);
		// The repository check dialog is shown from init, before the wizard's pages are created.
		RepositoryDialogChecker.showRepositoryDialog(getShell());

	}

	public final URI getCreatedURI() {
		return createdURI;
	}

	/**
	 * Checks the first root object, then that root's first child, and returns the first one that
	 * is an Element, or null. The resource needs at least one root, and a root that is not an
	 * Element needs a child, or get(0) throws.
	 */
	protected Element getElement(Resource resource) {
		EObject eObject = null;

		eObject = resource.getContents().get(0);

		if (eObject instanceof Element)
			return (Element) eObject;

		eObject = eObject.eContents().get(0);

		if (eObject instanceof Element)
			return (Element) eObject;

		return null;
	}


	public final boolean performFinish() {
		setFinishAccepted(true);
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// Every input comes from the starting page, so this cast fails if a subclass puts
				// a different page first.
				final NewDocumentWizardPage page = (NewDocumentWizardPage) getStartingPage();
				Repository repository = page.getSelectedRepository();
				final Project project = page.getProject();
				String projectName = page.getSelectedProjectName();
				String resourceName = page.getResourceName();
				String contentType = page.getContentType();
				templateURL = page.getTemplateURL();
				// A folder set through setDefaultFolder wins; otherwise the artifact goes into the
				// project's root folder.
				final FolderTag folder = defaultFolder != null ? defaultFolder
						: FolderUtil.getRootProjectFolder(project);
				// Four units in all: validation, content, folder filing and editor opening each
				// report one.
				monitor.beginTask(NLS.bind(
								RDMUIMessages.NewDocumentWizard_Creating_New_Artifact,
								resourceName), 4);

				monitor.subTask(RDMUIMessages.NewDocumentWizard_Validating_Data);
				
				// Without save permission, the user is told on the UI thread and the finish is
				// rejected before any repository call.
				UserOperationsUtil.Permission permission = project.getPermission("com.ibm.rrs.saveResource"); //$NON-NLS-1$
				if (!permission.getIsAllowed()){
					Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog
										.openError(
												getShell(),
												RDMUIMessages.NewDocumentWizard_not_allowed,
												RDMUIMessages.NewDocumentWizard_no_perms);
							}

						});
					setFinishAccepted( false );
					return;
				}
				// When safeRun returns false the runnable rejects the finish and exits.
				if (project != null && !RepositoryConnectionFailedDialog.safeRun(
						repository, new RepositoryConnectionFailedDialog.Runnable() {
							public void run() throws IOException {
								// A duplicate name asks the user on the UI thread: yes leaves
								// finishAccepted true and creation goes on with the same name,
								// while no rejects the finish.
								if (!FolderUtil.isArtifactNameUniqueWithException(
										project, folder, page.getResourceName())) {
									setFinishAccepted( runInUIThread(new FutureTask<Boolean>(
											new Callable<Boolean>() {
												public Boolean call() {
													return MessageDialog
															.openQuestion(
																	getShell(),
																	RDMUIMessages.Warning,
																	RDMUIMessages.NewDocumentWizard_Document_Already_Exists_Msg);
												}
											}), true) );
								}
							}
						})) {
					setFinishAccepted(false);
					return;
				}
				
				// Catches a no to the duplicate-name question, which does not by itself end the
				// runnable.
				if ( !isFinishAccepted() )
					return;
				
				monitor.worked(1);
				// Events raised while creating, filing and tagging are held back; the finally
				// below releases them on every path out.
				ResourceChangeNotifier.getInstance().queueEvents();
				try {
					monitor.subTask(RDMUIMessages.NewDocumentWizard_Initializing_Content);
					URI uri = null;
					boolean result = false;
					if (templateURL != null) {
						try {
							// Template path: the template service creates the resource itself, so
							// createDocument is not called; any failure is logged and rejects the
							// finish.
							URL resourceUrl = TemplateUtil.getInstance().createResourceFromTemplate(project,templateURL, resourceName);
							uri = URI.createURI(resourceUrl.toString());
							result = true;
						} catch (Exception e) {
							RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
							setFinishAccepted(false);
							return;
						}
					} else {
						// Plain path: a fresh document URI is generated for the project, checked
						// for a supported scheme and handed to the subclass.
						uri = NewDocumentUtil
								.newDocumentURI(((RepositoryImpl) repository)
										.getJFSRepository(), projectName);
						assert (uri != null);
						assert (contentType != null);
						if (!DocumentUtil.isSupportedScheme(uri)) {
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									page.setErrorMessage(RDMUIMessages.NewDocumentWizard_SchemeNotSupported);
								}

							});
							setFinishAccepted(false);
							return;
						}

						try {
							result = createDocument(uri, resourceName);
						} catch (ResourceCreationException e) {
							// A creation exception leaves result false and stops the editor from
							// opening, so the !openEditor branch below rejects the finish.
							openEditor = false;
							
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									MessageDialog.openError(
											workbench.getActiveWorkbenchWindow().getShell(),
											RDMUIMessages.DocumentUtil_Error_title,
											NLS.bind(RDMUIMessages.NewDocumentWizard_no_perms, null));
								}
							});
						}
						
						// If the subclass stored its own URI, the locally cached name is updated
						// and later steps use that URI instead of the generated one.
						if (createdURI != null) {
							FetchProperties.updateLocal(Entry.class,
									repository.getJFSRepository(), createdURI.toString(),
									new QueryProperty[] { ResourceProperties.NAME },
									new Object[] { resourceName });
							uri = createdURI;
						}
					}
					// Runs on both paths; uri is the template's URL, the subclass's URI or the
					// generated one.
					ProjectUtil.getInstance().primeCache(uri.toString(),
							project.getName(), contentType);
					monitor.worked(1);
					monitor.subTask(RDMUIMessages.NewDocumentWizard_Adding_Artifacts_To_Folder);						
						// Folder and tag failures are only printed and do not reject the finish.
						try {
							URL temp = new URL(uri.toString());
							FolderUtil.addResourcesToFolder(project, folder, new URL[] {temp});
							if (!defaultTags.isEmpty()) {
								TagUtil.getInstance().addTagsToResources(project, defaultTags, Arrays.asList(new URL[]{temp}));
							}
						}
						catch ( Exception e ) {
							e.printStackTrace();
						}
					
					monitor.worked(1);

					// With no editor to open, the finish verdict is simply whether the document
					// was created.
					if ( !openEditor ) {
						if (result && createdURI == null) {
							createdURI = uri;
						}
						setFinishAccepted( result );
						return;
					}
					
					monitor.subTask(RDMUIMessages.NewDocumentWizard_Opening_Editor);
					if (result) {
						if (createdURI == null) {
							createdURI = uri;
						}
						IContentTypeManager contentTypeManager = Platform
								.getContentTypeManager();
						IContentType type = contentTypeManager
								.getContentType(contentType);
						assert type != null;

						IEditorDescriptor editorDescriptor;
						
						// Find the default editor for the content type
						boolean isEditorAvailable = false;
						IEditorRegistry registry = workbench.getEditorRegistry();
						// The editor is looked up first by content type and, failing that, by file
						// name; for example, a last segment of notes.txt matches editors
						// registered for .txt.
						editorDescriptor = registry.getDefaultEditor(null, type);
						if (editorDescriptor == null) {
							// If we don't have an editor, use the filename to 
							// find one.
							editorDescriptor = registry.getDefaultEditor(createdURI.lastSegment());
						}
						
						
						if(editorDescriptor != null)
						{
							isEditorAvailable = true;
						}
							

						final IEditorDescriptor test = editorDescriptor;
						if (isEditorAvailable)
						{
							// With sync false the open is posted through asyncExec, but
							// runInUIThread still waits on the task, so the worker blocks until
							// the editor has opened; a null editor result rejects the finish.
							boolean bool = runInUIThread(new FutureTask<Boolean>(new Callable<Boolean>() {
	
										public Boolean call() {
											Object result = EditorInputHelper.openEditor(
													createdURI, test.getId(), 
													FetchProperties.getLocal(Entry.class, createdURI.toString()));
											if (result != null)
												return true;
											else
												return false;
										}
	
									}), false);
							setFinishAccepted(bool);
						}
						else
						{
							// No editor was found: the URI is reported and the wizard stays open.
							Display.getDefault().syncExec(new Runnable() {

								public void run() {
									MessageDialog.openError(
											workbench.getActiveWorkbenchWindow().getShell(), 
											RDMUIMessages.DocumentUtil_Error_title,
                                            NLS.bind(RDMUIMessages.DocumentUtil_WARN_No_Editor, new Object [] {createdURI.toString()}));
								}
							});
							setFinishAccepted(false);
						}
					}
					monitor.worked(1);
				}
				finally {
					// Releases the queued events on every exit from the try, the early returns
					// included.
					ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
				}
			}
		};
		try {
			// Not cancellable. A failure in the runnable is printed and rejects the finish;
			// otherwise the return value depends on finishAccepted as the runnable left it.
			getContainer().run(true, false, op);
		} catch (InvocationTargetException e) {
			setFinishAccepted(false);
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return finishAccepted;
	}
	
	/**
	 * Runs the task on the UI thread through syncExec or asyncExec, as sync selects, then waits on
	 * get() either way, so the caller always receives the answer. It must not be called on the UI
	 * thread with sync false, because get would wait for a task that thread has not run yet. Any
	 * failure, including an exception from the task, is logged and yields false.
	 */
	protected boolean runInUIThread(FutureTask<Boolean> confirm, final boolean sync) {
		Executor executor = new Executor() {
			public void execute(Runnable command) {
				if (sync) {
					Display.getDefault().syncExec(command);
					return;
				}
				Display.getDefault().asyncExec(command);
			}
		};
		try {
			executor.execute(confirm);
			
			return confirm.get().booleanValue();
		} catch (Exception e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
			return false;
		}
	}
	
	/**
	 * Subclass hook that builds the document at uri with the given name and returns whether it
	 * succeeded. It may set createdURI to a different URI, and a ResourceCreationException it
	 * throws is reported as a permission error.
	 */
	protected abstract boolean createDocument(URI uri, String resourceName);

	public void setDefaultResourceName(String resourceName) {
		this.defaultResourceName = resourceName;
	}

	public void setDefaultFolder(FolderTag folder) {
		this.defaultFolder = folder;
	}

	public void setDefaultProject(Project project) {
		this.defaultProject = project;
	}

	public Project getDefaultProject() {
		return defaultProject;
	}

	public void setDefaultTags(List<Tag> tags) {
		this.defaultTags = tags;
	}

	public void setOpenEditor(boolean openEditor) {
		this.openEditor = openEditor;
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		
		// Flushes any events still queued, for example when the wizard closes without a finish
		// having run.
		ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
	}
	
	@Override
	public boolean performCancel()
	{
		boolean performCancel = super.performCancel();
		
		// A cancel also releases the queued events before the wizard closes.
		ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
		return performCancel;
	}

	public URL getTemplateURL() {
		return templateURL;
	}
	
	/**
	 * Public, so code outside the runnable can veto or restore the finish; the last value set
	 * before performFinish returns is the one returned.
	 */
	public void setFinishAccepted( boolean finishAccepted ) {
		this.finishAccepted = finishAccepted;
	}

	public boolean isFinishAccepted() {
		return finishAccepted;
	}
}
