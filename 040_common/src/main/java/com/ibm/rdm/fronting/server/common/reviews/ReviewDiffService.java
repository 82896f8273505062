/*
 * Compares two RDF models of one review and builds a descriptor of what changed between them.
 * getDiffDescriptor collects three kinds of changes, in this order: value changes to the review's
 * status, due date and instructions; participants added, removed or with a changed reviewRole; and
 * artifact entries added, removed or pointing to a different artifactId. Participants and
 * artifacts are matched across the two models by keys taken from their child nodes. Participants
 * use their contributor URL and artifacts use their artifact URL without the query string.
 * getCreationDescriptor describes a new review with no earlier model and no changes.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import com.ibm.rdm.fronting.server.common.diff.RDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generates diffs for Reviews/Approvals
 */
public class ReviewDiffService extends ReviewApprovalDiffServiceBase {
	
	private static Log logger = LogFactory.getLog(ReviewDiffService.class);
	
	public ReviewDiffService() {
	}
	
	/**
	 * @param master The master/edited review version 
	 * @param updated The updated/current review version
	 * @return A descriptor for the changes between two RDF models representing a review
	 */
	@Override
	public IResourceDiffDescriptor getDiffDescriptor(Model master, Model updated) {

		// The title, URI and type all come from the master model's review node, so the descriptor
		// describes the review as it was before the edit.
		Resource resource =  getResourceFromModel(master, RRMReviews.reviewClass);
		String title = getTitle(resource);
		String uri = resource.getURI();

		String type = getRdfTypeForResource(resource);
				
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		changes.addAll(getReviewPropertyChanges(master, updated));
		changes.addAll(getReviewParticipantChanges(master, updated));
		changes.addAll(getReviewArtifactChanges(master, updated));
		
		return new ReviewApprovalDiffDescriptor(master, updated, title, uri, type, changes);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.diff.IDiffService#getCreationDescriptor(com.hp.hpl.jena.rdf.model.Model)
	 */
	@Override
	public IResourceDiffDescriptor getCreationDescriptor(Model toModel) {
		// The from-model is null and the change list is empty, which downstream code such as
		// ReviewChangeValidator reads as a creation.
		Resource resource =  getResourceFromModel(toModel, RRMReviews.reviewClass);
		
		String title = getTitle(resource);
		String uri = resource.getURI();

		String type = getRdfTypeForResource(resource);
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		return new ReviewApprovalDiffDescriptor(null, toModel, title, uri, type, changes);
	}
	
	protected String getTitle(Resource resource) {
		// Returned whenever the review has no DC Terms title, after a warning is logged.
		String title = "No Title";
		
		// The property URI is the DcTerms namespace followed by the local name of DC.title. This
		// matches the DC Terms title rather than the older DC element that DC.title itself names.
		Property dcTermsTitle = resource.getModel().createProperty(XmlNamespaces.DcTerms.getURL() + DC.title.getLocalName());
		Statement titleTriple = resource.getProperty(dcTermsTitle);			
		if (titleTriple != null) {
			title = titleTriple.getObject().toString();
		} else {
			logger.warn("No " + dcTermsTitle.getURI() + " asserted for resource <" + resource.getURI() + ">");
		}
		
		return title;
	}

	private List<IRDFChange> getReviewPropertyChanges(Model fromModel, Model toModel) {
		// The difference keeps only statements present in toModel and absent from fromModel. A
		// property removed in the update therefore yields nothing here, and a changed value shows
		// up through its new statement.
		Model differenceModel = toModel.difference( fromModel );
		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		 StmtIterator statements = differenceModel.listStatements();
		 while (statements.hasNext()) {
			 Statement diffStatement = statements.nextStatement();
			 // other property changes are reported when looking at the associated participants/artifacts
			 if (diffStatement.getPredicate().equals(RRMReviews.reviewStatus) || 
					 diffStatement.getPredicate().equals(RRMReviews.reviewDueDate) || 
						 diffStatement.getPredicate().equals(RRMReviews.reviewInstructions) ) {

				 // buildPropertyChange looks up the old value in fromModel to decide between a
				 // value change and an addition.
				 IRDFChange change = buildPropertyChange(fromModel, diffStatement);
				 changes.add(change);
			 }
		 }
		
		return changes;
	}

	private List<IRDFChange> getReviewParticipantChanges(Model fromModel, Model toModel) {
		// Both maps are keyed by contributor URL, so a participant counts as the same one across
		// versions when its contributor is the same.
		Map<String, Resource> fromProperties = getParticipantProperties(fromModel);
		Map<String, Resource> toProperties = getParticipantProperties(toModel);
					 
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		// Adds a Deleted or Added structural change for each contributor that is present on only
		// one side.
		getPropertyAdditionsRemovals(fromProperties, toProperties, changes, RRMReviews.hasParticipant, toModel);

		for(String fromKey : fromProperties.keySet()) {
			if (fromProperties.containsKey(fromKey) && toProperties.containsKey(fromKey)) {
				Resource fromResource = fromProperties.get(fromKey);
				Resource toResource = toProperties.get(fromKey);
				
				String fromParticipantRole = getReviewRoleFromParticipantInfoNode(fromResource);
				String toParticipantRole = getReviewRoleFromParticipantInfoNode(toResource);
				
				// A participant with no reviewRole yields null here, so the roles are compared
				// allowing for null on either side.
				if (fromParticipantRole == null ? toParticipantRole != null : !fromParticipantRole.equals(toParticipantRole)) {
					// The change is reported against the contributor URL rather than the
					// participant node, because the node may differ between versions.
					IRDFPropertyValueChange propertyChange = new RDFPropertyChange(fromKey, RRMReviews.reviewRole.getURI(), fromParticipantRole, toParticipantRole);
					changes.add(propertyChange);
				}
			}
		}
		
		return changes;
	}

	private List<IRDFChange> getReviewArtifactChanges(Model fromModel, Model toModel) {
		Map<String, Resource> fromProperties = getArtifactProperties(fromModel);
		Map<String, Resource> toProperties = getArtifactProperties(toModel);
		
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		getPropertyAdditionsRemovals(fromProperties, toProperties, changes, RRMReviews.hasArtifactReview, toModel);
		// Runs after the additions and removals and only looks at artifact URLs present in both
		// versions.
		getArtifactRevisionChanges(fromProperties, toProperties, changes);
		return changes;
	}

	private void getArtifactRevisionChanges(Map<String, Resource> fromProperties, Map<String, Resource> toProperties, List<IRDFChange> changes) {
		// An artifact counts as re-pointed only when both versions carry an artifactId and the two
		// texts differ. If either side lacks one, that artifact is skipped.
		for (String fromArtifactPropKey : fromProperties.keySet()) {
			if ( !toProperties.containsKey(fromArtifactPropKey)) {
				continue;
			}
			
			Resource fromArtifact = fromProperties.get(fromArtifactPropKey);
			Statement fromArtifactRevisionProp = fromArtifact.getProperty(RRMReviews.artifactId);
			if (fromArtifactRevisionProp == null) {
				continue;
			}
			String fromArtifactRevsion = fromArtifactRevisionProp.getObject().toString();
			
			
			Resource toArtifact = toProperties.get(fromArtifactPropKey);
			Statement toArtifactRevisionProp = toArtifact.getProperty(RRMReviews.artifactId);
			if (toArtifactRevisionProp == null) {
				continue;
			}
			String toArtifactRevsion = toArtifactRevisionProp.getObject().toString();
			if (!fromArtifactRevsion.equals(toArtifactRevsion)) {
				// The change is identified by the from-side artifact node's string form, not by
				// the artifact URL key.
				IRDFPropertyValueChange revisionChange = new RDFPropertyChange(fromArtifact.toString(), RRMReviews.artifactId.getURI(), fromArtifactRevsion, toArtifactRevsion);
				changes.add(revisionChange);
			}
		}
	}

	private void getPropertyAdditionsRemovals(Map<String, Resource> fromProperties, Map<String, Resource> toProperties,
			List<IRDFChange> changes, Property rdfProperty, Model reviewModel) {
		// Deletions are collected first, then additions, so in the result every Deleted change
		// comes before every Added change.
		for(String fromKey : fromProperties.keySet()) {
			if (!toProperties.containsKey(fromKey)) {
				IRDFStructuralChange structuralChange = buildStructuralChange(fromProperties, fromKey, RDFStructureChangeType.Deleted, rdfProperty, reviewModel);
				changes.add(structuralChange);
			}
		}
		
		for(String toKey : toProperties.keySet()) {
			if (!fromProperties.containsKey(toKey)) {
				// Added changes are built from the to-side map, so they carry the new node.
				// Deleted changes above carry the old node.
				IRDFStructuralChange structuralChange = buildStructuralChange(toProperties, toKey, RDFStructureChangeType.Added, rdfProperty, reviewModel);
				changes.add(structuralChange);
			}
		}
	}

	private String getReviewRoleFromParticipantInfoNode(Resource participantResource) {
		// Only the first reviewRole value is read. A participant without one yields null.
		String role = null;
		StmtIterator resStmts = participantResource.listProperties(RRMReviews.reviewRole);
		if (resStmts.hasNext()) {
			Statement stmt = resStmts.nextStatement();
			role = stmt.getObject().toString();
		}
		return role;
	}

	private IRDFStructuralChange buildStructuralChange(Map<String, Resource> changedProperties, String changedResourceIdentifier, RDFStructureChangeType changeType, Property rdfProperty, Model reviewModel) {
		Resource resource = changedProperties.get(changedResourceIdentifier);
		String resourceUri = null;
		
		if (RRMReviews.hasArtifactReview.equals(rdfProperty)) {
			// artifact review nodes are keyed by the artifact URL, which is used in place of the node's own URI
			resourceUri = changedResourceIdentifier;
		} else {
			// Participant nodes report their own URI, which Jena gives as null for a blank node.
			resourceUri = resource.getURI();
		}

		String propertyUri = rdfProperty.getURI();
		
		return new RDFStructuralChange(resourceUri, propertyUri, changeType, resource);
	}

	private Map<String, Resource> getParticipantProperties(Model model) {
		// A Hashtable rejects null keys and keeps the last entry for a repeated key. Two
		// participant nodes with the same contributor therefore collapse into one.
		Map<String, Resource> participantResourcesByUserId = new Hashtable<String, Resource>();
		
		Resource reviewResource =  getResourceFromModel(model, RRMReviews.reviewClass);
		
		StmtIterator stmts = reviewResource.listProperties(RRMReviews.hasParticipant);
		
		while (stmts.hasNext()) {
			Statement stmt = stmts.nextStatement();
			Resource res = (Resource)stmt.getObject();
			StmtIterator resStmts = res.listProperties(DC.contributor);
			// A participant node with no contributor cannot be matched across versions, so it is
			// left out of the map and out of every participant change.
			if (resStmts.hasNext()) {
				stmt = resStmts.nextStatement();
				String contribUrl = stmt.getObject().toString();
				participantResourcesByUserId.put(contribUrl, res);
			}
		}
		return participantResourcesByUserId;
	}

	private Map<String, Resource> getArtifactProperties(Model model) {
		Map<String, Resource> artifactResourcesByArtifactUrl = new Hashtable<String, Resource>();
		
				
		Resource reviewResource =  getResourceFromModel(model, RRMReviews.reviewClass);
		
		StmtIterator stmts = reviewResource.listProperties(RRMReviews.hasArtifactReview);
		
		while (stmts.hasNext()) {
			Statement stmt = stmts.nextStatement();
			Resource res = (Resource)stmt.getObject();
			StmtIterator resStmts = res.listProperties(RRMReviews.artifact);
			if (resStmts.hasNext()) {
				stmt = resStmts.nextStatement();
				String artifactUrl = stmt.getObject().toString();
				// strip the query parameters so the artifact is keyed by its base URL
				artifactUrl = artifactUrl.split("\\?")[0];
				artifactResourcesByArtifactUrl.put(artifactUrl, res);
			}
		}
		return artifactResourcesByArtifactUrl;
	}
	
	private IRDFChange buildPropertyChange(Model fromModel, Statement diffStatement) {
		String resourceUri = diffStatement.getSubject().getURI();									
		String propertyUri = diffStatement.getPredicate().getURI();
		String toValue = diffStatement.getObject().toString();
		// Gives the statement with the same subject and predicate in the old model, or null if the
		// old model has none.
		Statement fromStatement = fromModel.getProperty(diffStatement.getSubject(), diffStatement.getPredicate());
		IRDFChange change = null;
		// With no old value, the new property is reported as an Added structural change whose
		// payload is the predicate. Otherwise it is a value change from the old object text to the
		// new one.
		if (fromStatement == null) {
			change = new RDFStructuralChange(resourceUri, propertyUri, RDFStructureChangeType.Added, diffStatement.getPredicate());
		} else {
			String fromValue = fromStatement.getObject().toString();
			change = new RDFPropertyChange(resourceUri, propertyUri, fromValue, toValue);
		}
		return change;
	}
	
}
