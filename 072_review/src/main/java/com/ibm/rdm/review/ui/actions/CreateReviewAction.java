/*
 * A GEF selection action that opens the new-review wizard and seeds it with the artifacts in the
 * current selection. Enablement is judged mainly from the first selected object. That object must
 * adapt to a URL that is not a revision, and its project must grant the save-review permission. In
 * addition, no selected entry may be a collection. On run, the wizard is built for the first
 * object's project, and each selected entry or URL is added as an artifact. The wizard is then
 * initialized with the workbench and selection and opened in a dialog on the active window's
 * shell. Subclasses change the wizard, artifact gathering, project and URL lookup through the
 * protected methods.
 */
package com.ibm.rdm.review.ui.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.wizards.NewReviewWizard;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

public class CreateReviewAction extends SelectionAction {

	public static final String ID = "com.ibm.rdm.review.ui.CreateReview"; //$NON-NLS-1$

	public CreateReviewAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(Messages.CreateReviewAction_Create_Review);
		setId(ID);
		setSelectionProvider(provider);
		setImageDescriptor(Icons.ADD_TO_REVIEW);
	}

	protected NewReviewWizard getReviewWizard() {
		return new NewReviewWizard(getProject());
	}

	protected void launchWizard() {
		NewReviewWizard wizard = getReviewWizard();
		// artifacts are added before the wizard is initialized
		addArtifactsToReview(wizard);
		// The cast requires the provider's selection to be structured; any other selection type
		// throws ClassCastException here.
		wizard.init(ReviewUIPlugin.getDefault().getWorkbench(),
				(IStructuredSelection) getSelection());
		WizardDialog dialog = new WizardDialog(ReviewUIPlugin.getDefault()
				.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.open();
	}

	/**
	 * For each selected object, an adapted Entry is preferred over an adapted URL. Objects that
	 * adapt to neither, or are not IAdaptable, are skipped. So two selected entries and one plain
	 * file give two artifacts, in selection order.
	 */
	protected void addArtifactsToReview(NewReviewWizard wizard) {
		List selection = getSelectedObjects();
		for (int i = 0; i < selection.size(); i++) {
			Object object = selection.get(i);
			if (object instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable) object;
				Entry entry = adaptable.getAdapter(Entry.class);
				if (entry != null)
					wizard.addArtifactToReview(entry.getUrl());
				else {
					URL url = adaptable.getAdapter(URL.class);
					if (url != null) 
						wizard.addArtifactToReview(url);
				}
			}
		}
	}

	/**
	 * Returns true as soon as any selected object adapts to an Entry whose MIME type equals the
	 * collection MIME type. It returns false for an empty selection or when no entry matches.
	 */
	protected boolean hasCollectionSelected() {
		List selection = getSelectedObjects();
		if (selection.size() == 0)
			return false;

		for (Iterator i = selection.iterator(); i.hasNext();) {
			Object selected = i.next();
			Entry entry = null;	
			if (selected instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable) selected;
				entry = adaptable.getAdapter(Entry.class);
			}
			if (entry != null && entry.getMimeType().equals(MimeTypeRegistry.COLLECTION.getMimeType()))
				return true;
		}
		return false;
	}

	/*
	 * Reviews cannot be created on revisions or on collections.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#calculateEnabled()
	 */
	@Override
	protected boolean calculateEnabled() {
		// getURL looks only at the first selected object, so in a multi-selection the revision
		// test applies to that element alone.
		URL url = getURL();
		if (url == null) {
			return false;
		}

		// This flag is true when the URL is not a revision. The null test always passes here
		// because of the return above.
		boolean revision = url != null
				&& !ResourceUtil.isRevision(url.toString());

		boolean canCreateReview = false;
		Project project = getProject();
		if (project != null) {
			// Without a project the permission stays false and the action is disabled.
			canCreateReview = project
					.getPermission("com.ibm.rrs.saveReview").getIsAllowed(); //$NON-NLS-1$
		}
		
		boolean isSelectionCollection = hasCollectionSelected();
		
		// All three conditions must hold. For example, a non-revision document in a project with
		// the save-review permission, with no collection selected, enables the action.
		if (revision && canCreateReview && !isSelectionCollection) {
			return true;
		}

		return false;
	}

	/**
	 * With an empty selection the ternary yields the boxed Integer 0, which is not IAdaptable, so
	 * the method returns null.
	 */
	protected URL getURL() {
		URL url = null;
		Object object = getSelectedObjects().isEmpty() ? 0
				: getSelectedObjects().get(0);
		if (object instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable) object;
			url = adaptable.getAdapter(URL.class);
		}
		return url;
	}

	/**
	 * get(0) requires a non-empty selection. calculateEnabled reaches this call only after getURL
	 * has returned non-null, which implies at least one selected object. Lookup order is: an
	 * adapted Project, then an Entry's own project (or its URL when that is null), then an adapted
	 * URL.
	 */
	protected Project getProject() {
		Object object = getSelectedObjects().get(0);
		if (object instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable) object;
			Project project = adaptable.getAdapter(Project.class);
			if (project != null)
				return project;
			Entry entry = adaptable.getAdapter(Entry.class);
			if (entry != null) {
				com.ibm.rdm.client.api.Project projectApiModel = entry
						.getProject();
				if (projectApiModel != null) {
					// The API-model project carried by the entry is converted to the
					// repository-client Project through ProjectUtil.
					return ProjectUtil.getInstance().getProject(projectApiModel);
				} else {
					return ProjectUtil.getInstance().getProject(entry.getUrl());
				}
			}
			URL url = adaptable.getAdapter(URL.class);
			if (url != null)
				return ProjectUtil.getInstance().getProject(url);
		}
		return null;
	}

	public void run() {
		launchWizard();
	}
}
