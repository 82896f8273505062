/*
 * Base for Eclipse new-document wizards, which hand most of their state and finish work to a
 * facade obtained from UIFacade. The workbench calls init first, which stores the workbench and
 * selection, turns on the progress monitor and passes both to the facade. On finish, the facade's
 * runnable runs in the wizard container with a progress monitor. That runnable can report back
 * through setFinishAccepted, setCreatedURI and runInUIThread. Disposing or cancelling the wizard
 * flushes the queued resource-change events.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.IProject;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.tag.base.facade.IFolderTag;
import com.ibm.rdm.ui.RDMUIBasePlugin;
import com.ibm.rdm.ui.base.facade.INewDocumentWizardFacade;
import com.ibm.rdm.ui.base.facade.UIFacade;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Base class for wizards that create a new document.
 */

abstract public class NewDocumentWizard extends Wizard implements
		INewWizard {

	protected IStructuredSelection selection;
	/**
	 * Stays null until setCreatedURI is called, so getCreatedURI returns null before a document
	 * has been created.
	 */
	protected URI createdURI = null;
	protected IWorkbench workbench;
	protected boolean openEditor = true;
	/**
	 * Starts true and is reset to true at each finish; a facade call to
	 * setFinishAccepted(false) during the run, or a failure of the run, makes performFinish return false.
	 */
	private boolean finishAccepted = true;

	/**
	 * Holds the default project, folder, resource name and template URL, so the getters and
	 * setters below read and write the facade rather than fields here.
	 */
	private INewDocumentWizardFacade facade;

	public NewDocumentWizard() {
		super();
		// The facade receives this wizard, which lets it call back into it, for example through
		// setFinishAccepted or setCreatedURI.
		facade = UIFacade.getInstance().createNewDocumentWizardFacade(this);
		
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
		// Must be set before the wizard container is built, because performFinish relies on the
		// container being able to run with a progress monitor.
		setNeedsProgressMonitor(true);
		facade.init(workbench, selection);
	}

	/**
	 * create resource
	 * 
	 * @param template
	 * @param name
	 * @return
	 */
	abstract public boolean createDocument(URI template, String name); 

	/**
	 * @return the URI that points to the new file in the Storage Layer.
	 */
	public final URI getCreatedURI() {
		return createdURI;
	}


	/**
	 * Returns the first root object of the resource if it is an Element, otherwise that root's
	 * first child if it is an Element, otherwise null; an empty contents list, or a root with no
	 * children, makes get(0) throw IndexOutOfBoundsException.
	 */
	protected Element getElement(Resource resource) {
		EObject eObject = null;

		eObject = (EObject) resource.getContents().get(0);
		if (eObject instanceof Element) {
			return (Element) eObject;
		}
		eObject = (EObject) eObject.eContents().get(0);
		if (eObject instanceof Element) {
			return (Element) eObject;
		}
		return null;
	}

	public final boolean performFinish() {
		// Resets the flag, so a rejection left over from an earlier finish attempt cannot carry
		// into this one.
		setFinishAccepted(true);
		IRunnableWithProgress  op = new IRunnableWithProgress () {
			public void run(IProgressMonitor monitor) throws InvocationTargetException,
					InterruptedException {
				facade.performFinishRunnable(monitor);
			}
		};
		try {
			// Runs the runnable on a forked thread (fork true) without a cancel button (cancelable
			// false), blocking until it returns.
			getContainer().run(true, false, op );
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
			setFinishAccepted(false);
		} catch (InterruptedException e1) {
			// An interruption is only printed and leaves finishAccepted unchanged.
			e1.printStackTrace();
		}
		// A failure in the runnable rejects the finish; otherwise the result reflects whatever
		// finishAccepted held when the run ended.
		return finishAccepted;
	}

	/**
	 * Runs the task on the SWT display thread and blocks in get() until it completes, returning
	 * its Boolean result. With sync false the caller must not be the display thread, since get()
	 * would then wait on a task that cannot start. Any failure is logged and gives false,
	 * including a null result, whose unboxing throws inside the try.
	 */
	public boolean runInUIThread(final FutureTask<Boolean> confirm,
			final boolean sync) {
		Executor executor = new Executor() {
			public void execute(Runnable command) {
				if (sync) {
					Display.getDefault().syncExec(command);
				} else {
					Display.getDefault().asyncExec(command);
				}

			}
		};
		try {
			executor.execute(confirm);
			return confirm.get();
		} catch (Exception e) {
			RDMPlatform.log(RDMUIBasePlugin.getPluginId(), e);
		}
		return false;
	}

	public void setDefaultResourceName(String resourceName) {
		facade.setDefaultResourceName(resourceName);
	}

	/**
	 * Sets the default folder to create resource in
	 */

	public void setDefaultFolder(IFolderTag folder) {
		facade.setDefaultFolder(folder);
	}
	
	public void setDefaultProject(IProject project){
		facade.setDefaultProject(project);
	}
	
	public IProject getDefaultProject(){
		return facade.getDefaultProject();
	}

	protected String getDefaultResourceName() {
		return facade.getDefaultResourceName();
	}
	
	
	protected IFolderTag getDefaultFolder() {
		return facade.getDefaultFolder();
	}
	

	public void setOpenEditor(boolean openEditor){
		this.openEditor = openEditor;
	}
	
	public boolean openEditor(){
		return openEditor;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Flushes resource-change events queued while the wizard was open, so that listeners are
		// notified once the wizard closes.
		ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
	}

	@Override
	public boolean performCancel() {
		boolean performCancel = super.performCancel();
		// Flushes the queued events on cancel as well, whatever super returns.
		ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
		return performCancel;
	}


	public URL getTemplateURL() {
		return facade.getTemplateURL();
	}

	public void setFinishAccepted(boolean finishAccepted){
		this.finishAccepted = finishAccepted;
	}

	public boolean isFinishAccepted(){
		return finishAccepted;
	}

	public void setCreatedURI(URI uri) {
		this.createdURI = uri;
	}

	public IWorkbench getWorkbench() {
		return workbench;
	}

}
