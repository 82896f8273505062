/*
 * Wizard that creates a collection. The init overloads chain downward: the review-date and
 * snapshot variants store their extra value, the four-argument variant stores the created-from URI
 * and label, and the base init sets the page image. addPages copies these stored values into a
 * NewCollectionWizardPage and then adds the attribute group page. The single
 * CreateCollectionOperation made in the constructor collects the review snapshot details and the
 * helper in addPages, and createDocument fills in the rest and runs it. init must therefore run
 * before addPages for the stored values to reach the page.
 */
package com.ibm.rdm.collection.ui.wizards;

import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.CollectionUIPlugin;
import com.ibm.rdm.collection.ui.actions.CreateCollectionOperation;
import com.ibm.rdm.collection.ui.dialogs.AssociateProjectSnapshotDialog;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.wizards.AttributeGroupStyleSelectionPage;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class NewCollectionWizard extends NewDocumentWizard implements INewWizard {

	/**
	 * Preselected snapshot, set only by the snapshot-URI init overload.
	 */
	private URI defaultSnapshot;

	private URI createdFromUri;

	private String createdFromLabel;
	
	/**
	 * Review start date, set only by the review-date init overload; the page uses it to match or
	 * name a snapshot.
	 */
	private Date reviewStart;

	private CreateCollectionOperation operation;
	
	public NewCollectionWizard() {
		setWindowTitle(CollectionUIMessages.NewCollectionWizard_NewCollection);
		operation = new CreateCollectionOperation();
	}
	
	/**
	 * This overload leaves defaultSnapshot null, and the snapshot overload leaves reviewStart
	 * null, so a wizard gets at most one of the two.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection,
			URI createdFromUri, String createdFromLabel, Date reviewDate) {
		reviewStart = reviewDate;
		init(workbench, selection, createdFromUri, createdFromLabel);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection,
			URI snapshotURI, URI createdFromUri, String createdFromLabel) {
		this.defaultSnapshot = snapshotURI;
		init(workbench, selection, createdFromUri, createdFromLabel);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection,
			URI createdFromUri, String createdFromLabel) {
		this.createdFromUri = createdFromUri;
		this.createdFromLabel = createdFromLabel;
		init(workbench, selection);
	}
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		setDefaultPageImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(
				CollectionUIPlugin.getDefault().getBundle().getSymbolicName(), 
						"icons/full/wizard/collection_wizard.png")); //$NON-NLS-1$
	}

	protected String getContentType() {
		return MimeTypeRegistry.COLLECTION.getMimeType();
	}

	public void addPages() {
		
		// Add page to configure Collection name.	
		NewCollectionWizardPage docWizardPage = new NewCollectionWizardPage(CollectionUIMessages.NewCollectionWizard_Collection);
		// A created-from source means the page gets the review start date and hides its template
		// field.
		if (createdFromUri != null) {
			docWizardPage.setStartDate(reviewStart);
			docWizardPage.setShowTemplateField(false);
		}
		if (createdFromLabel != null) {
			docWizardPage.setCreatedFromLabel(createdFromLabel);
		}
		addPage(docWizardPage); 
		docWizardPage.init(selection);
		docWizardPage.setDefaultFolder(defaultFolder);
		docWizardPage.setDefaultProject(defaultProject);
		// Project choice is locked when a default project exists and the first selected element is
		// a repository Entry.
		if (defaultProject != null && selection != null && selection.getFirstElement() instanceof Entry) {
			docWizardPage.setProjectSelectionEnablement(false);
		} else {
			docWizardPage.setProjectSelectionEnablement(true);
		}
		docWizardPage.setDefaultTags(defaultTags);
		docWizardPage.setDefaultResourceName(defaultResourceName);
		
		// The page returns the title it will display; identity comparison with the FROM_REVIEW
		// sentinel tells whether a snapshot is to be made from the review.
		String snapshotTitle = docWizardPage.setDefaultSnapshot(defaultSnapshot, defaultProject);
		if (docWizardPage.getSnapshotURI() == AssociateProjectSnapshotDialog.FROM_REVIEW) {
			// Cuts the title just before the last " (", for example "Name (x)" becomes "Name", and
			// passes it on as the new snapshot's title.
			snapshotTitle = snapshotTitle.substring(0, snapshotTitle.lastIndexOf("(") - 1); //$NON-NLS-1$
			operation.setReviewSnapshotDetails(reviewStart, snapshotTitle, defaultProject.getJFSProject());
		}
		AttributeGroupStyleSelectionPage attributeGroupStyleSelectionPage = new AttributeGroupStyleSelectionPage();
		// The operation takes its helper from the attribute page, so the choices made on that page
		// feed the creation.
		operation.setHelper(attributeGroupStyleSelectionPage.getCreateResourceOperationHelper());

		addPage(attributeGroupStyleSelectionPage);
		attributeGroupStyleSelectionPage.init();		
	}
	
	/**
	 * The collection name is read from the starting page rather than from the name argument.
	 */
	protected boolean createDocument(URI uri, String name) {
		
		// Create a new Collection.
		NewCollectionWizardPage page = (NewCollectionWizardPage) getStartingPage();
		
		String theName = page.getResourceName();

		String description = RDMConstants.SPACE;
		
		// entries stays null without a selection; otherwise it keeps only the Entry elements, in
		// selection order.
		List<Entry> entries = null;
		if (selection != null) {
			entries = new LinkedList<Entry>();
			Iterator i = selection.iterator();
			while (i.hasNext()) {
				Object o = i.next();
				if (o instanceof Entry) {
					entries.add((Entry)o);
				}
			}
		}
		operation.setDescription(description);
		operation.setEntries(entries);
		// This is null for live artifacts, the FROM_REVIEW sentinel, or a baseline URI.
		operation.setSnapshotURI(page.getSnapshotURI());
		operation.setURI(uri);
		operation.setName(theName);
		if (createdFromUri != null) {
			operation.setCreatedFrom(createdFromUri, createdFromLabel);
		}
		try {
			// Runs on the calling thread without progress reporting; on success its result becomes
			// createdURI, and on either exception the failure is logged and false is returned.
			operation.run(new NullProgressMonitor());
			createdURI = operation.getResult();
			return true;
		} catch (InvocationTargetException e) {
			RDMPlatform.log("com.ibm.rdm.collection.ui", e); //$NON-NLS-1$
		} catch (InterruptedException e) {
			RDMPlatform.log("com.ibm.rdm.collection.ui", e); //$NON-NLS-1$
		}
		return false;
	}

}
