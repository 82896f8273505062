/*
 * Builds an RDF change-log model for a requirement write by comparing the previous revision model
 * with the current one. createChangeLog takes the artifact location, id, user and modified time
 * from the request and the server response, then runs a RequirementDiffService diff. It turns each
 * object-type, content-type, wrapped-resource and attribute change into a ChangeEntry, and
 * createCollectionChanges then appends entries for collection members added or removed. Entries
 * built by createChangeEntry start with a change type that depends on whether a previous revision
 * model exists. If nothing produced an entry, a single resource-level entry carrying the caller's
 * change type is written.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry.ChangeType;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.history.BaseChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.ChangeLogUtil;
import com.ibm.rdm.fronting.server.services.requirements.RequirementService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.IRequirementAttributePropertyChange;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.IWrapperResourceValueChange;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpMessage;

/**
 * This generator looks at an {@link IResourceDiffService} to decide what it should write in the change log
 */
public class RequirementChangeLogGenerator extends BaseChangeLogGenerator {
	
	/**
	 * Response to the write; the revisioned location, change-log id, user and modified time are
	 * all read from it.
	 */
	private  HttpMessage frontingServerResponse;
	/**
	 * Headers of the previous revision; only "Content-Location" is read, and it becomes the
	 * previous source URI of each entry.
	 */
	private  HashMap<String, String> previousRevisionMap;

	/**
	 * Change type used only for the fallback entry written when no diff produced any entry.
	 */
	private  final ChangeType sourceResourceChangeType;
	/**
	 * Null means there is no previous revision: createChangeEntry then defaults to ADDED, and
	 * createCollectionChanges treats the previous artifact set as empty.
	 */
	private  Model previousRevisionModel;
	/**
	 * Model after the write; when null, no diff is run and only the fallback entry is produced.
	 */
	private  Model currentModel;


	/**
	 * Treats null and empty lists alike, so a missing statement list counts as "no value" when
	 * choosing ADDED, REMOVED or MODIFIED.
	 */
	private boolean isEmpty(List<?> fromValues) {
		if (fromValues == null || fromValues.isEmpty())
			return true;
		return false;
	}

	/**
	 * Only stores its arguments; all work happens in createChangeLog.
	 */
	public RequirementChangeLogGenerator(	IInternalHttpServiceExecutionContext context,
											HttpMessage frontingServerResponse,
											HashMap<String, String> previousRevisionMap,
											ChangeType sourceResourceChangeType,
											Model previousRevisionModel,
											Model currentModel) {
		super(context);
		this.frontingServerResponse = frontingServerResponse;
		this.previousRevisionMap = previousRevisionMap;
		this.sourceResourceChangeType = sourceResourceChangeType;
		this.previousRevisionModel = previousRevisionModel;
		this.currentModel = currentModel;
	}

	@Override
	public Model createChangeLog() throws Exception {
		Model model = null;
		ChangeLog changeLog = new ChangeLog();

		String requestURI = RequestUtils.getRequestURI(this.context.getRequest());
		// Drops the query string, e.g. "/res/1?revision=3" gives "/res/1".
		String[] uriQuerySplit = requestURI.split("\\?");
		String resourceUriPath = uriQuerySplit[0];
		String previousRevisionUri = null;
		// When the response carries no location, baseLocation stays the request path and an error
		// is logged further down.
		String revisionedLocation = ChangeLogUtil.getLocationFromResponse(this.frontingServerResponse, this.context); 
		String baseLocation = resourceUriPath;
		if (revisionedLocation != null) {
			String[] locationuriQuerySplit = revisionedLocation.split("\\?");
			baseLocation = locationuriQuerySplit[0];
		}
		ChangeLogUtil.setIdFromResponse(this.frontingServerResponse, changeLog);
		ChangeLogUtil.setUserFromResponse(this.frontingServerResponse, changeLog);
		ChangeLogUtil.setModifiedFromResponse(this.frontingServerResponse, changeLog);
		// Normalises "/?" to "?", e.g. ".../1/?revision=2" becomes ".../1?revision=2", before the
		// URI is stored as each entry's previous source URI.
		if (previousRevisionMap != null) {
			previousRevisionUri = previousRevisionMap.get("Content-Location"); //$NON-NLS-1$
			if (previousRevisionUri != null) {
				previousRevisionUri = previousRevisionUri.replace("/?", "?"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}		
		changeLog.setOriginatedFrom(ChangeLog.OriginatedFrom.Client);
		// revision uri
		if (revisionedLocation != null)
			changeLog.addArtifact(baseLocation);
		else {
			changeLog.addArtifact(resourceUriPath);
			// revisionedLocation is always null in this message, because this branch runs only
			// when it is null.
			RequirementService.logger.error("RequirementChangeLogGenerator: could not get resource location for : " + revisionedLocation +"; using resource path: " + resourceUriPath); //$NON-NLS-1$ //$NON-NLS-2$
		}

		String jfsOwningContext = context.getJfsOwningContext();
		changeLog.setOwningContext(jfsOwningContext);

		IResourceDiffService diffService = new RequirementDiffService();
		// diffService is never null here, so only a null currentModel skips the diff and falls
		// through to the fallback entry.
		if (diffService != null && currentModel != null) {

			IProjectTypeSystem projectTypeSystem = this.context.getProjectTypeSystem();
			
			// Strips system properties from currentModel at baseLocation before diffing, so they
			// do not appear as changes; this mutates the model passed to the constructor.
			RequirementCommandHelper.removeSystemPropertiesInOrderToUpdate(currentModel, baseLocation, projectTypeSystem, context);
			
			//Returns the diff between the previous and current model
			IResourceDiffDescriptor diffDescriptor = diffService.getDiffDescriptor(
					previousRevisionModel, currentModel);
			
			//Prepare the change log from the diff.

			// iterate IRDFPropertyValueChange (objectType, rrcContentType)
			for (IRDFPropertyValueChange propertyChange : diffDescriptor.getChanges(IRDFPropertyValueChange.class)) {
				
				// Object-type changes record both old and new type, each mapped through
				// getRevisionedTypeUri.
				if (propertyChange.getPropertyUri().equals(RRMRequirements.ofType.getURI())) {
					ChangeEntry changeEntry = createChangeEntry(revisionedLocation, previousRevisionUri);
					changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.OBJECT_TYPE);
					String newObjectType = propertyChange.getTo();
					newObjectType = getRevisionedTypeUri(projectTypeSystem, newObjectType);
					String fromObjectType = propertyChange.getFrom();
					fromObjectType = getRevisionedTypeUri(projectTypeSystem, fromObjectType);
					changeEntry.setValueResource(newObjectType);
					changeEntry.setPreviousValueResource(fromObjectType);
					changeLog.getChangeEntries().add(changeEntry);
					// The change type comes from which side has a value; if both are null, the
					// entry keeps the default from createChangeEntry (ADDED without a previous
					// model, otherwise MODIFIED).
					if (propertyChange.getTo() == null && propertyChange.getFrom() != null) {
						changeEntry.setChangeType(ChangeType.REMOVED);
					} else if (propertyChange.getTo() != null && propertyChange.getFrom() == null) {
						changeEntry.setChangeType(ChangeType.ADDED);
					} else if (propertyChange.getTo() != null && propertyChange.getFrom() != null) {
						changeEntry.setChangeType(ChangeType.MODIFIED);
					}

				} else if (propertyChange.getPropertyUri().equals(RRMRequirements.rrcContentType.getURI())) {
					ChangeEntry changeEntry = createChangeEntry(revisionedLocation, previousRevisionUri);
					changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.RRCCONTENT);
					changeLog.getChangeEntries().add(changeEntry);
					if (propertyChange.getTo() == null && propertyChange.getFrom() != null) {
						changeEntry.setChangeType(ChangeType.REMOVED);
					} else if (propertyChange.getTo() != null && propertyChange.getFrom() == null) {
						changeEntry.setChangeType(ChangeType.ADDED);
					} else if (propertyChange.getTo() != null && propertyChange.getFrom() != null) {
						changeEntry.setChangeType(ChangeType.MODIFIED);
					}
	
				}
			}

	
			// iterate IWrapperResourceValueChange
			for (IWrapperResourceValueChange propertyChange : diffDescriptor.getChanges(IWrapperResourceValueChange.class)) {
				// Wrapped-resource revision URIs are stored as they come from the diff, without
				// getRevisionedTypeUri mapping.
				if (propertyChange.getPropertyUri().equals(RRMWrapperResource.wrappedResourceRevisionURI	.getURI())) {
					ChangeEntry changeEntry = createChangeEntry(revisionedLocation, previousRevisionUri);
					changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.WRAPPED_RESOURCE);
					changeEntry.setValueResource(propertyChange.getTo());
					changeEntry.setPreviousValueResource(propertyChange.getFrom());
					changeLog.getChangeEntries().add(changeEntry);

					if (propertyChange.getTo() == null && propertyChange.getFrom() != null) {
						changeEntry.setChangeType(ChangeType.REMOVED);
					} else if (propertyChange.getTo() != null && propertyChange.getFrom() == null) {
						changeEntry.setChangeType(ChangeType.ADDED);
					} else if (propertyChange.getTo() != null && propertyChange.getFrom() != null) {
						changeEntry.setChangeType(ChangeType.MODIFIED);
					}
				}
			}

			
			// iterate IRequirementAttributePropertyChange (attributes)
			com.hp.hpl.jena.rdf.model.Resource wellKnownAttributeType = projectTypeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.String, this.context);
			if (wellKnownAttributeType != null) {
				wellKnownAttributeType.getURI();
			}

			// Each attribute change yields exactly one entry, keeping the ATTRIBUTE event set by
			// createChangeEntry.
			for (IRequirementAttributePropertyChange propertyChange : diffDescriptor.getChanges(IRequirementAttributePropertyChange.class)) {

				String attributeTypeUri = propertyChange.getPropertyUri();
				
				ChangeEntry changeEntry = createChangeEntry(revisionedLocation, previousRevisionUri);
				List<Statement> toStatements = propertyChange.getToStatements();
				List<Statement> fromStatements = propertyChange.getFromStatements();
				
				// Same presence rule as above, applied to statement lists; if both lists are
				// empty, the default change type from createChangeEntry stays.
				if (isEmpty(toStatements) && !isEmpty(fromStatements)) {
					//Removed case
					changeEntry.setChangeType(ChangeType.REMOVED);
				}
				else if(!isEmpty(toStatements) && isEmpty(fromStatements)) {
					//Added case.
					changeEntry.setChangeType(ChangeType.ADDED);
				}
				else if(!isEmpty(toStatements) && !isEmpty(fromStatements)) {
					changeEntry.setChangeType(ChangeType.MODIFIED);
				}

				
				
				// With a null property URI, the entry is still added but carries only its change
				// type, with no subject or values.
				if (attributeTypeUri != null) {
					attributeTypeUri = getRevisionedTypeUri(projectTypeSystem, attributeTypeUri);
					changeEntry.setChangeSubjectResource(attributeTypeUri);
					if ( !isEmpty(toStatements) ) {
						// The kind of the first statement's object decides the mode: a literal
						// records just that one value, while a resource records every statement's
						// object as a resource. For example, three resource statements give a list
						// of three revisioned URIs.
						Statement toStatement = toStatements.get(0);
						RDFNode object_toStatement = toStatement.getObject();
						boolean isLiteral = object_toStatement.isLiteral();
						if(isLiteral){
							RDFDatatype dataType_toStatement = 
									object_toStatement.asLiteral().getDatatype();
							// XML literals are not recorded as values
							if(!XMLLiteralType.theXMLLiteralType.equals(dataType_toStatement)){
								// Stores the literal's Java value as a string together with its
								// datatype, so the value can be typed again when read.
								String literalVal = toStatement.getObject().asLiteral()
										.getValue().toString();

								changeEntry.setValueDataType(dataType_toStatement);
								changeEntry.setValue(literalVal);
							}
						}
						else if (object_toStatement.isResource()) {
							String resourceUri = toStatement.getResource().getURI();
							resourceUri = getRevisionedTypeUri(projectTypeSystem, resourceUri);
							changeEntry.getValueResourceList().add(resourceUri);
							// Later statements are read with getResource, so this loop expects
							// them to hold resources like the first one.
							for (int i = 1; i < toStatements.size(); i++) {
								 toStatement = toStatements.get(i);
								 String stmtUri = toStatement.getResource().getURI();
								 stmtUri = getRevisionedTypeUri(projectTypeSystem,stmtUri);
								 changeEntry.getValueResourceList().add(stmtUri);
							}
						}
					}
					// Mirrors the current-value handling above for the previous values, filling
					// the previous-value fields instead.
					if (!isEmpty(fromStatements) ) {
						Statement fromStatement = fromStatements.get(0);
						RDFNode object_fromStatement = fromStatement.getObject();
						boolean isLiteral = object_fromStatement.isLiteral();
						if(isLiteral){
							RDFDatatype dataType_fromStatement = 
									object_fromStatement.asLiteral().getDatatype();
							if(!XMLLiteralType.theXMLLiteralType.equals(dataType_fromStatement)){
								String literalVal = fromStatement.getObject().asLiteral()
										.getValue().toString();
								changeEntry.setPreviousValueDataType(dataType_fromStatement);
								changeEntry.setPreviousValue(literalVal);
							}
						}
						else if (object_fromStatement.isResource()) {
							String resourceUri = fromStatement.getResource().getURI();
							resourceUri = getRevisionedTypeUri(projectTypeSystem, resourceUri);
							changeEntry.getPreviousValueResourceList().add(resourceUri);
							for (int i = 1; i < fromStatements.size(); i++) {
								Statement statement = fromStatements.get(i);							
							String stmtUri = statement.getResource().getURI();
							stmtUri = getRevisionedTypeUri(projectTypeSystem,stmtUri);
							changeEntry.getPreviousValueResourceList().add(stmtUri);
							}

						}
					}
				}
				// Added only after its fields are filled, so an entry with a null property URI
				// still appears with its change type alone.
				changeLog.getChangeEntries().add(changeEntry);
			}

			// Collection membership entries are appended after all property entries.
			createCollectionChanges(changeLog, previousRevisionUri, revisionedLocation);
		}

		// Guarantees at least one entry, for example when currentModel is null or the diff found
		// nothing.
		if (changeLog.getChangeEntries().isEmpty()) {
			ChangeEntry changeEntry = createChangeEntry(revisionedLocation, previousRevisionUri);
			changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.RESOURCE);
			changeLog.getChangeEntries().add(changeEntry);
			changeEntry.setChangeType(sourceResourceChangeType);
		}
		
		model = changeLog.getModel();
		return model;
	}

	/**
	 * Compares the collection artifact members of the current and previous models and adds one
	 * ARTIFACT entry per member that was added or removed.
	 */
	private void createCollectionChanges(ChangeLog changeLog, String previousRevisionUri, String revisionedLocation) {

		HashMap<String, Object> currentCollectionArtifacts = new HashMap<String, Object>();
		// The subject is located separately in each model, since the current and previous resource
		// URIs can differ.
		String uri = RequirementDiffService.getResourceURI(this.currentModel);
		com.hp.hpl.jena.rdf.model.Resource toResource = currentModel.getResource(uri);
		StmtIterator listProperties = toResource.listProperties(RRMCollection.artifact);
		while (listProperties.hasNext()) {
			Statement nextStatement = listProperties.nextStatement();
			// Only URI resources count as members; literals and blank nodes are skipped.
			if (nextStatement.getObject().isURIResource()) {
				String artifactUri = nextStatement.getResource().getURI();
				// The map serves as a set of URIs; the placeholder value only makes remove return
				// non-null for members that existed.
				currentCollectionArtifacts.put(artifactUri, new Object());
			}
		}
		
		HashMap<String, Object> previousCollectionArtifacts = new HashMap<String, Object>();
		if (this.previousRevisionModel != null) {
			String prevCollectionUri = RequirementDiffService.getResourceURI(this.previousRevisionModel);
			toResource = previousRevisionModel.getResource(prevCollectionUri);
			listProperties = toResource.listProperties(RRMCollection.artifact);
			while (listProperties.hasNext()) {
				Statement nextStatement = listProperties.nextStatement();
				if (nextStatement.getObject().isURIResource()) {
					String artifactUri = nextStatement.getResource().getURI();
					previousCollectionArtifacts.put(artifactUri, new Object());
				}
			}
		}
		// Nothing to record when neither revision has members.
		if (currentCollectionArtifacts.isEmpty() && previousCollectionArtifacts.isEmpty())
			return;
		
		
		// artifacts only in the current revision were added; whatever is left of the previous ones was removed
		Set<String> keySet = currentCollectionArtifacts.keySet();
		for (String artifact : keySet) {
			// The removal both detects new members and leaves only the previous-only ones behind.
			// For example, current {A,B} and previous {B,C} give A ADDED, B dropped from the map,
			// and C left to be marked REMOVED.
			Object existedInPreviousRevision = previousCollectionArtifacts.remove(artifact);
			if (existedInPreviousRevision == null) {
				// Unlike createChangeEntry results, membership entries get no source or previous
				// source URI.
				ChangeEntry changeEntry = new ChangeEntry();
				String id = UUID.randomUUID().toString();
				changeEntry.setIdentifier("urn:uuid:" + id); //$NON-NLS-1$
				changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.ARTIFACT);				
				changeEntry.setValueResource(artifact);
				changeLog.getChangeEntries().add(changeEntry);
				changeEntry.setChangeType(ChangeEntry.ChangeType.ADDED);
			}
		}
			
		keySet = previousCollectionArtifacts.keySet();
		for (String artifact : keySet) {
			ChangeEntry changeEntry = new ChangeEntry();
			String id = UUID.randomUUID().toString();
			changeEntry.setIdentifier("urn:uuid:" + id); //$NON-NLS-1$
			changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.ARTIFACT);				
			changeEntry.setValueResource(artifact);
			changeLog.getChangeEntries().add(changeEntry);
			changeEntry.setChangeType(ChangeEntry.ChangeType.REMOVED);
		}
	}

	/**
	 * Gives each entry a fresh urn:uuid identifier and defaults the event to ATTRIBUTE, with the
	 * change type based on whether a previous revision model exists; callers override both as
	 * needed.
	 */
	private ChangeEntry createChangeEntry(String location, String previousRevisionUri) {
		ChangeEntry changeEntry = new ChangeEntry();
		String id = UUID.randomUUID().toString();
		changeEntry.setIdentifier("urn:uuid:" + id); //$NON-NLS-1$
		changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.ATTRIBUTE);
		if (previousRevisionModel == null)
			changeEntry.setChangeType(ChangeType.ADDED);
		else
			changeEntry.setChangeType(ChangeType.MODIFIED);
		// location is null when the response had no location, so the source URI is then left null.
		changeEntry.setSourceUri(location);
		changeEntry.setPreviousSourceUri(previousRevisionUri);
		return changeEntry;
	}

}
