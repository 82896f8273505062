/*
 * Builds a new collection resource by filling it with an RDF document whose collection holds one
 * artifact per given entry, plus an optional description, project snapshot and created-from link.
 * Callers set this data through the constructor or the setters before run. run opens a one-unit
 * progress task and hands off to the superclass, whose populateResource hook adds the built
 * document to the resource. When the snapshot URI is the review marker from
 * AssociateProjectSnapshotDialog, a new baseline is created first from the review details, so
 * setReviewSnapshotDetails must have been called beforehand. Baseline failures surface as
 * unchecked exceptions.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.baseline.ui.actions.CreateBaselineOperation;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionFactory;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.rdf.RDFType;
import com.ibm.rdm.collection.rdf.RdfFactory;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.dialogs.AssociateProjectSnapshotDialog;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.gef.operations.CreateResourceOperation;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class CreateCollectionOperation  extends CreateResourceOperation{
	private static final int TOTAL_WORK = 1;
	private String description;
	/**
	 * Entries whose URLs become the collection's artifacts; null gives a collection with no
	 * artifacts.
	 */
	private List<Entry> entries;
	/**
	 * Either a real snapshot URI or the dialog's FROM_REVIEW marker, which is compared by
	 * reference; null adds no snapshot.
	 */
	private URI snapshotURI;
	
	private URI createdFromUri;
	private String createdFromLabel;
	
	/**
	 * Title, date and project handed to the baseline that is created when the snapshot URI is the
	 * review marker.
	 */
	private String reviewSnapshotTitle;
	private Date reviewDate;
	private Project project;
	
	public CreateCollectionOperation(String description, List<Entry> entries, URI snapshotURI){
		// Chains to the no-argument constructor so the collection mime type is always passed to
		// the superclass.
		this();
		this.description = description;
		this.entries = entries;
		this.snapshotURI = snapshotURI;
		}
	
	public CreateCollectionOperation() {
		super(MimeTypeRegistry.COLLECTION.getMimeType());
	}

	public void setReviewSnapshotDetails(Date date, String title, Project project){
		this.reviewDate = date;
		this.reviewSnapshotTitle = title;
		this.project = project;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }
 
    public void setSnapshotURI(URI snapshotURI) {
		this.snapshotURI = snapshotURI;
	}
    
	public String getTitle() {
		return "";
	}

	public void setCreatedFrom(URI createdFromUri, String createdFromLabel){
		this.createdFromUri = createdFromUri;
		this.createdFromLabel = createdFromLabel;
	}
	@Override
	protected void populateResource(Resource resource, String name) {
		resource.getContents().add(createNewArtifactCollection(name));
	}

	private DocumentRoot createNewArtifactCollection(String name) {
		DocumentRoot rdfRoot = RdfFactory.eINSTANCE.createDocumentRoot();
		RDFType rdfType = RdfFactory.eINSTANCE.createRDFType();
        ArtifactCollection collection = CollectionFactory.eINSTANCE.createArtifactCollection();
        collection.setName(name);

        rdfType.setCollection(collection);
        rdfRoot.setRDF(rdfType);
        
        if (entries != null){
			for (Entry entry : entries) {
				Artifact artifact = CollectionFactory.eINSTANCE.createArtifact();
	            // The revision part of the URL is dropped, so the artifact points at the resource
	            // rather than at one fixed revision of it.
	            URI uri = URI.createURI(ResourceUtil.getUriWithoutRevision(entry.getUrl().toString()));
				artifact.setUri(uri);
				collection.getArtifacts().add(artifact);
			}	
        }
       
        // Whitespace-only text counts as no description, but the text that is stored is the
        // untrimmed original.
        if (description != null && description.trim().length() != 0){
			Body body = getDescriptionAsBody(description);
        	collection.setDescription(body);
        }
        
        if (snapshotURI != null) {
			Artifact artifact = CollectionFactory.eINSTANCE.createArtifact();
			// This is a reference comparison, so only the dialog's own marker object triggers a
			// new baseline; an equal URI built elsewhere is stored as it is.
			if (snapshotURI == AssociateProjectSnapshotDialog.FROM_REVIEW) {
				BaselineEntry createNewSnapshot = createNewSnapshot();
				artifact.setUri(URI.createURI(createNewSnapshot.getURI()));
			}
			else {
				artifact.setUri(snapshotURI);
			}
			collection.setProjectSnapshot(artifact);
		}
        // The label is stored together with the URI even when the label is null.
        if (createdFromUri != null){
        	collection.setCreatedFrom(createdFromUri, createdFromLabel);
        }
        // Reports the single unit of work that run declared with beginTask.
        monitor.worked(TOTAL_WORK);
        return rdfRoot;
	}

	/**
	 * Wraps the text as a body with one paragraph holding one text run; for example, "Q3 scope"
	 * becomes Body, then Paragraph, then TextRun with the text "Q3 scope".
	 */
	private Body getDescriptionAsBody(String description) {
		Body body = RichtextFactory.eINSTANCE.createBody();
		Paragraph p = RichtextFactory.eINSTANCE.createParagraph();	
		body.getChildren().add(p);
		TextRun tr = RichtextFactory.eINSTANCE.createTextRun();
		tr.setText(description);		
		p.getChildren().add(tr);
		
		return body;
	}
	
	@Override
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		// A null monitor skips beginTask but is still passed on to the superclass.
		if (monitor != null)
		      monitor.beginTask(CollectionUIMessages.CreateCollectionOperation_CreatingCollection, TOTAL_WORK);
		super.run(monitor);
	}
	
	/**
	 * Failures are logged and rethrown unchecked, so the collection is not created without its
	 * snapshot; otherwise the result comes from getNewBaseline.
	 */
	private BaselineEntry createNewSnapshot() {
		CreateBaselineOperation createBaselineOperation = new CreateBaselineOperation(reviewSnapshotTitle, "", reviewDate, project);
		try {
			createBaselineOperation.run(new NullProgressMonitor());
		}
		catch (InvocationTargetException e) {
			RDMPlatform.log("com.ibm.rdm.collection.ui", e);
			throw new RuntimeException(e);
		}
		catch (InterruptedException e) {
			RDMPlatform.log("com.ibm.rdm.collection.ui", e);
			// Restores the interrupt flag so code further up can still tell that the thread was
			// interrupted.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
		
		return createBaselineOperation.getNewBaseline();
	}
}
