package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.RDFStructuralChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;

/**
 * Implementation of a Diff service for Review resources
 */
public class ReviewDiffService extends ReviewApprovalDiffServiceBase {
	
	private static Log logger = LogFactory.getLog(ReviewDiffService.class);
	/**
	 * Returns a diff descriptor based on changes from one revision to another
	 */
	@Override
	public IResourceDiffDescriptor getDiffDescriptor(Model fromModel, Model toModel) {
		
		// Title, URI and type are taken from the from-model, so they describe the review as it was
		// before the change.
		Resource resource = getResourceFromModel(fromModel, RRMReviews.reviewClass);
		String title = getTitle(resource);
		String uri = resource.getURI();
		String type = getRdfTypeForResource(resource);
		
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		// Changes are appended in this order: simple properties, then participants, then
		// artifacts.
		changes.addAll(getReviewPropertyChanges(fromModel, toModel));
		changes.addAll(getReviewParticipantChanges(fromModel, toModel));
		changes.addAll(getReviewArtifactChanges(fromModel, toModel));
		
		return new ReviewApprovalDiffDescriptor(fromModel, toModel, title, uri, type, changes);
	}

	
	/**
	 * Returns a diff descriptor which describes creating the initial resource
	 * @return a descriptor with no original model and no changes
	 */
	@Override
	public IResourceDiffDescriptor getCreationDescriptor(Model toModel) {
		Resource resource = getResourceFromModel(toModel, RRMReviews.reviewClass);
		String title = getTitle(resource);
		String uri = resource.getURI();
		String type = getRdfTypeForResource(resource);
		
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		return new ReviewApprovalDiffDescriptor(null, toModel, title, uri, type, changes);
	}

	protected String getTitle(Resource resource) {
		// This fallback is returned when no dcterms title is asserted. The namespace is DC terms,
		// not the legacy DC title property.
		String title = "No Title";
		
		Property dcTermsTitle = resource.getModel().createProperty(XmlNamespaces.DcTerms.getURL() + DC.title.getLocalName());
		Statement titleTriple = resource.getProperty(dcTermsTitle);
		if(titleTriple != null) {
			title = titleTriple.getObject().toString();
		} else {
			logger.warn("No " + dcTermsTitle.getURI() + " asserted for resource <" + resource.getURI() + ">");
		}
		
		return title;
	}


	private List<IRDFChange> getReviewPropertyChanges(Model fromModel, Model toModel) {
		
		// Only statements new or changed in toModel appear here. A property that is only removed
		// never reaches the loop, so deletions of status, due date or instructions are not
		// reported.
		Model differenceModel = toModel.difference(fromModel);
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		
		// Iterate over the changed statements of the status, due date and instructions properties,
		// building property changes or structural changes for added statements
		StmtIterator statements = differenceModel.listStatements();
		while(statements.hasNext()) {
			Statement diffStatement = statements.nextStatement();
			if(!diffStatement.getPredicate().equals(RRMReviews.reviewStatus) &&
			   !diffStatement.getPredicate().equals(RRMReviews.reviewDueDate) &&
			   !diffStatement.getPredicate().equals(RRMReviews.reviewInstructions)) {
				continue;
			}
			
			IRDFChange change = buildPropertyChange(fromModel, diffStatement);
			changes.add(change);
		}
		
		return changes;
	}
	
	private List<IRDFChange> getReviewParticipantChanges(Model fromModel, Model toModel) {
		// Participants are keyed by their dc:contributor URL. A participant without a contributor
		// is skipped, and two participants with the same contributor collapse into one entry.
		Map<String, Resource> fromProperties = getParticipantProperties(fromModel);
		Map<String, Resource> toProperties = getParticipantProperties(toModel);
		
		List<IRDFChange> changes = new ArrayList<IRDFChange>();		
		getPropertyAdditionsRemovals(fromProperties, toProperties, changes, RRMReviews.hasParticipant, toModel);
			
		// now the addition/removal pieces are handle, we need to build changes
		// for the roles of people present in both reviews
        for (String fromKey : fromProperties.keySet()) {
            // deal with key in both - modifications
            if (fromProperties.containsKey(fromKey) && toProperties.containsKey(fromKey)) {
                // any difference in the review role is recorded as a value change
                // We only care of the Review Role is different for a given fromKey.

                Resource fromResource = fromProperties.get(fromKey);
                Resource toResource = toProperties.get(fromKey);

                String fromParticipantRole = getReviewRoleFromParticipantInfoNode(fromResource);
                String toParticipantRole = getReviewRoleFromParticipantInfoNode(toResource);
                // Null-safe comparison. A role that is added or removed also counts as a change.
                if (fromParticipantRole == null ? toParticipantRole != null : !fromParticipantRole.equals(toParticipantRole)) {
                    IRDFPropertyValueChange propertyChange = new RDFPropertyChange(fromKey, RRMReviews.reviewRole.getURI(),
                            fromParticipantRole, toParticipantRole);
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
		// Revision changes are only computed for artifacts present in both models. Additions and
		// removals were already recorded above.
		getArtifactRevisionChanges(fromProperties, toProperties, changes);
		return changes;
	}
	
	
	private void getArtifactRevisionChanges(Map<String, Resource> fromProperties, Map<String, Resource> toProperties, List<IRDFChange> changes) {
		
		
		// for an artifact review in both review instances, find artifact revisions
		for (String fromArtifactPropKey : fromProperties.keySet()) {
			if (!toProperties.containsKey(fromArtifactPropKey)) {
				continue;
			}
			
			// get from artifact and artifact revision, 
			// if available. If either is unavilable, 
			// no change 
			Resource fromArtifact = fromProperties.get(fromArtifactPropKey);
			Statement fromArtifactRevisionProp = fromArtifact.getProperty(RRMReviews.artifactId);
			if(fromArtifactRevisionProp == null) {
				continue;
			}
			String fromArtifactRevsion = fromArtifactRevisionProp.getObject().toString();
			
			// get to artifact and artifact revision, if available
			Resource toArtifact = toProperties.get(fromArtifactPropKey);
			Statement toArtifactRevisionProp = toArtifact.getProperty(RRMReviews.artifactId);
			if(toArtifactRevisionProp == null) {
				continue; 
			} 
			String toArtifactRevsion = toArtifactRevisionProp.getObject().toString();
			
			// either create an artifact revision change
			// or no change
			if(!fromArtifactRevsion.equals(toArtifactRevsion)) {
				// The change is keyed by the from-resource's string form, not by the artifact URL
				// used as the map key.
				IRDFPropertyValueChange revisionChange = new RDFPropertyChange(
						fromArtifact.toString(), RRMReviews.artifactId.getURI(), 
						fromArtifactRevsion, toArtifactRevsion);
				changes.add(revisionChange);
			}
			
		}
		
	}

	private void getPropertyAdditionsRemovals(
			Map<String, Resource> fromProperties,
			Map<String, Resource> toProperties, List<IRDFChange> changes,
			Property rdfProperty, Model reviewModel) {
		
		// Iterate checking if any content is missing in either review instance, building the appropriate structural changes
		// for removal (from content cannot be found in to content) and additions (to content is not present in from content)
		
		for(String fromKey : fromProperties.keySet()) {
			
			if(!toProperties.containsKey(fromKey) )  {
				IRDFStructuralChange structuralChange = buildStructuralChange(fromProperties, fromKey, RDFStructureChangeType.Deleted, rdfProperty, reviewModel);
				changes.add(structuralChange);
			}
		}
		
		// Order matters for callers that read the list: deletions come first, then additions.
		for(String toKey : toProperties.keySet()) {
			if(!fromProperties.containsKey(toKey)) {
				IRDFStructuralChange structuralChange = buildStructuralChange(toProperties, toKey, RDFStructureChangeType.Added, rdfProperty, reviewModel);
				changes.add(structuralChange);
			}
		}
	}
	
	/**
	 * Obtains the value of the review role property from the participant info node RDF resource
	 * @param participantResource participant info node resource to obtain the review role information from
	 * @return the review role value, or null if none is present
	 */
	private String getReviewRoleFromParticipantInfoNode(Resource participantResource) {
		String role = null;
		StmtIterator resStmts = participantResource.listProperties(RRMReviews.reviewRole);
		// Only the first role is used. Further reviewRole values are ignored.
		if(resStmts.hasNext()) {
			role = resStmts.nextStatement().getObject().toString();
		}
		return role;
	}

	private IRDFStructuralChange buildStructuralChange(Map<String, Resource> changedResources, String changedResourceIdentifier, RDFStructureChangeType changeType, Property rdfProperty, Model reviewModel) {
		
		// artifact reviews are identified by their artifact URL, other resources by their own URI
		Resource resource = changedResources.get(changedResourceIdentifier);
		
		String resourceUri = null;
		// Artifact reviews are usually blank nodes with no URI, so the stripped artifact URL
		// stands in as their identifier.
		if(RRMReviews.hasArtifactReview.equals(rdfProperty)) {
			resourceUri = changedResourceIdentifier;
		} else {
			resourceUri = resource.getURI();
		}
		String propertyUri = rdfProperty.getURI();
		
		return new RDFStructuralChange(resourceUri, propertyUri, changeType, resource);
	}

	private Map<String, Resource> getParticipantProperties(Model model) {
		Map<String, Resource> participantResourcesByUserId = new Hashtable<String, Resource>();
		
		Resource reviewResource = getResourceFromModel(model, RRMReviews.reviewClass);
		
		StmtIterator stmts = reviewResource.listProperties(RRMReviews.hasParticipant);
		while(stmts.hasNext()) {
			Statement stmt = stmts.nextStatement();
			// Cast fails if a hasParticipant value is a literal rather than a resource.
			Resource res = (Resource) stmt.getObject();
			
			StmtIterator resStmts = res.listProperties(DC.contributor);
			if(resStmts.hasNext()) {
				String contribUrl = resStmts.nextStatement().getObject().toString();
				participantResourcesByUserId.put(contribUrl, res);
			}
		}
		
		return participantResourcesByUserId;
	}
	
	private Map<String, Resource> getArtifactProperties(Model model) {
		Map<String, Resource> artifactResourcesByArtifactUrl = new Hashtable<String, Resource>();
		
		Resource reviewResource = getResourceFromModel(model, RRMReviews.reviewClass);
		
		StmtIterator stmts = reviewResource.listProperties(RRMReviews.hasArtifactReview);
		while(stmts.hasNext()) {
			Statement stmt = stmts.nextStatement();
			Resource res = (Resource) stmt.getObject();
			
			StmtIterator resStmts = res.listProperties(RRMReviews.artifact);
			if(resStmts.hasNext()) {
				String artifactUrl = resStmts.nextStatement().getObject().toString();
				// strip off any present revision URL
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
		
		// Only one existing value is compared. With multiple values for the same property, the one
		// picked is whichever getProperty returns.
		Statement fromStatement = fromModel.getProperty(diffStatement.getSubject(), diffStatement.getPredicate());
		
		IRDFChange change = null;
		if(fromStatement == null) {
			// no statement present in the base model, so it is structural change for added property
			change = new RDFStructuralChange(resourceUri, propertyUri, RDFStructureChangeType.Added, diffStatement.getPredicate());
		} else {
			String fromValue = fromStatement.getObject().toString();
			
			// statement present in both models, therefore property change
			change = new RDFPropertyChange(resourceUri, propertyUri, fromValue, toValue);
		}
		
		return change;
		
	}

}
