/*
 * Reviews a whole collection instead of individually selected artifacts. The action is enabled
 * when the workbench part adapts to an ArtifactCollection, or when exactly one selected object is
 * a collection entry. It also needs a non-revision URL and the save-review permission. When the
 * selection yields no URL or project, both are taken from the part's Resource adapter. On run, the
 * artifacts added are the collection's members, and the wizard is an inner subclass whose page is
 * built from the collection.
 */
package com.ibm.rdm.review.ui.actions;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.ui.editmodel.CollectionEditModel;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.wizards.NewCollectionReviewWizardPage;
import com.ibm.rdm.review.ui.wizards.NewReviewWizard;
import com.ibm.rdm.review.ui.wizards.NewReviewWizardPage;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class CreateReviewFromCollectionAction extends CreateReviewAction {
	
	public static final String ID = "com.ibm.rdm.review.ui.actions.CreateReviewFromCollectionAction";

	public CreateReviewFromCollectionAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part, provider);
		setId(ID);
		setText(Messages.CreateReviewFromCollectionAction_CreateReviewOfCollection);
		setImageDescriptor(Icons.NEW_REVIEW);
	}
	
	@Override
	protected boolean calculateEnabled() {
		URL url = getURL();
		if (url == null) {
			return false;
		}

		boolean revision = url != null
				&& !ResourceUtil.isRevision(url.toString());

		boolean canCreateReview = false;
		Project project = getProject();
		if (project != null) {
			canCreateReview = project
					.getPermission("com.ibm.rrs.saveReview").getIsAllowed(); //$NON-NLS-1$
		}
		
		// Unlike the parent, a collection is required here rather than forbidden.
		return revision && canCreateReview && isCollectionSelectd();
	}
	
	private boolean isCollectionSelectd(){
		if (getCollection() != null){
			// we have a collection resource so enable the action
			return true;
		} else{
			// otherwise exactly one collection must be selected
			return getSelectedObjects().size() == 1 && hasCollectionSelected();
					
		}
	}
	
	private ArtifactCollection getCollection(){
		return getWorkbenchPart().getAdapter(ArtifactCollection.class);
		
	}

	@Override
	protected Project getProject() {
		// Checking the size first avoids the parent's get(0) on an empty selection. With nothing
		// selected, the project comes from the workbench part's Resource URL.
		if (getSelectedObjects().size() > 0){
			return super.getProject();
		} else{
			Resource resource = getWorkbenchPart().getAdapter(Resource.class);
			if (resource != null){
				return ProjectUtil.getInstance().getProject(resource.getURL());
			}
		}
		return null;
	}
	// collect all artifact from the collection and add them to the review
	@Override
	protected void addArtifactsToReview(NewReviewWizard wizard) {
		ArtifactCollection collection = getCollection();
		if (collection == null) {
			// collection editor is not opened so load it on demand.
			EditModel editModel = new CollectionEditModel(URI.createURI(getURL().toString()));
			// Assumes the loaded resource's first root object is a DocumentRoot. getURL is
			// non-null here because the action is enabled only when it is.
			DocumentRoot root = (DocumentRoot) editModel.getResource().getContents().get(0);
			collection = root.getRDF().getCollection();
		}
		if (collection != null) {
			// A malformed artifact URI ends the loop at that artifact and is logged. Artifacts
			// added before it stay in the wizard; later ones are skipped.
			try {
				for (Artifact artifact : collection.getArtifacts()) {
					wizard.addArtifactToReview(new URL(artifact.getUri()
							.toString()));
				}
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.review.ui", e); //$NON-NLS-1$
			}
		}
		// This runs after the artifacts are added, and launchWizard calls it before wizard.init.
		wizard.setCollection(collection);
	}
	@Override
	protected NewReviewWizard getReviewWizard() {
		// The wizard is built before addArtifactsToReview, so its collection field stays null
		// until setCollection is called there.
		return new CollectionReviewWizard(getProject());
	}
	
	class CollectionReviewWizard extends NewReviewWizard {
		/**
		 * Kept so getReviewWizardPage can build the collection-specific page.
		 */
		private ArtifactCollection collection;
		public CollectionReviewWizard(Project project) {
			super(project);
		}
		@Override
		public void setCollection(ArtifactCollection collection) {
			this.collection = collection;
			super.setCollection(collection);
		}
		@Override
		protected NewReviewWizardPage getReviewWizardPage() {
			return new NewCollectionReviewWizardPage(collection);
		}
	}
	
	@Override
	protected URL getURL() {
		// Falls back to the workbench part's Resource when the selection gives no URL, for example
		// when nothing is selected in an open collection editor.
		URL url = super.getURL();
		if (url == null) {
			Resource resource = getWorkbenchPart().getAdapter(Resource.class);
			if (resource != null){
				url = resource.getURL();
			}
		}
		return url;
	}
	
}
