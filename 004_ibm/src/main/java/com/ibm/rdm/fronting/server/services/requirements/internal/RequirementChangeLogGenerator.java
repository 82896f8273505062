/*
 * Builds a history ChangeLog for a requirement by diffing a previous and a current RDF model and
 * turning each difference into ChangeEntry records. Callers set the models, revision URIs, module,
 * binding and concept URLs and an optional service response, then call createChangeLog, which also
 * reads inherited state such as currentRevision, projectContext, configuration and
 * currentComponentId. The header fields are filled first. Both models are then prepared the same
 * way and passed to RequirementDiffService, whose descriptor yields plain property changes,
 * wrapper-resource revision changes and attribute changes, followed by collection membership
 * changes. Subclasses may append entries, and a fallback entry is added when nothing else was
 * recorded.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.google.common.base.Optional;
import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.history.BaseChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.ChangeLogUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.IRequirementAttributePropertyChange;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.IWrapperResourceValueChange;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.team.process.common.IProcessArea;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * createChangeLog replaces currentModel, previousRevisionModel and previousRevisionUri with
 * processed values, so an instance is set up for one change log; a second call would work on the
 * already processed fields.
 */
public class RequirementChangeLogGenerator extends BaseChangeLogGenerator {

	/**
	 * Read only when no currentRevision exists; it then supplies the base path, the revisioned
	 * URI, the user and the modification time.
	 */
	private IServiceResponse serviceResponse;
	/**
	 * Stored as the previous source URI on every entry built by createChangeEntry, after
	 * createChangeLog rewrites "/?" to "?".
	 */
	protected String previousRevisionUri;
	/**
	 * Null means the resource has no earlier revision: createChangeEntry then defaults entries to
	 * ADDED, and source configuration changes are always logged.
	 */
	protected Model previousRevisionModel;
	/**
	 * When null, no diffing runs and the log can hold only custom entries and the fallback entry.
	 */
	protected Model currentModel;
	protected String currentRevisionUrl;
	protected String moduleUrl;
	protected String bindingUrl;				
	/**
	 * Preferred as the artifact URL, and used as the base location when a currentRevision exists.
	 */
	protected String conceptUrl;

	/**
	 * Change type given to the fallback entry that createChangeLog adds when the log would
	 * otherwise be empty.
	 */
	private final ChangeEntry.ChangeType sourceResourceChangeType;
	
	public RequirementChangeLogGenerator(ChangeEntry.ChangeType sourceResourceChangeType) {
		this.sourceResourceChangeType = sourceResourceChangeType;
	}

	public void setServiceResponse(IServiceResponse serviceResponse) {
		this.serviceResponse = serviceResponse;
	}

	public void setCurrentModel(Model currentModel) {
		this.currentModel = currentModel;
	}
	
	public void setPreviousModel(Model previousModel) {
		this.previousRevisionModel = previousModel;
	}
	
	public void setPreviousRevisionUri(String previousRevisionUri) {
		this.previousRevisionUri = previousRevisionUri;
	}

	public void setCurrentRevisionUri(String currentRevisionUri) {
		this.currentRevisionUrl = currentRevisionUri;
	}

	public void setModuleUrl(String moduleUrl) {
		this.moduleUrl = moduleUrl;
	}
	
	public void setConceptUrl(String conceptUrl) {
		this.conceptUrl = conceptUrl;
	}
	
	public void setBindingUrl(String bindingUrl) {
		this.bindingUrl = bindingUrl;
	}

	/**
	 * Treats null like an empty list, so diff statement lists can be tested without separate null
	 * checks.
	 */
	private boolean isEmpty(List<?> fromValues) {
		if (fromValues != null && !fromValues.isEmpty()) {
			return false;
		}
		return true;
	}
			
	@Override
	public ChangeLog createChangeLog() throws Exception {
		return createChangeLog(Optional.of(RRMHistory.CHANGE_EVENT.RESOURCE), true);
	}
	/**
	 * An absent defaultEvent lets an empty log stay empty; createEntriesForInitialReq false with a
	 * null previous model skips diffing entirely.
	 */
	public ChangeLog createChangeLog(Optional<RRMHistory.CHANGE_EVENT> defaultEvent, boolean createEntriesForInitialReq) throws Exception {

		ChangeLog changeLog = new ChangeLog();
		if (getChangeLogUri() != null) {
			changeLog.setResourceURL(getChangeLogUri());
		}

		String baseLocation = null;
		String revisionedLocation = null;
		
		// With an inherited revision, the contributor and time come from that revision; otherwise
		// they come from the service response, or stay unset when neither is available.
		if (currentRevision != null) 
		{
			baseLocation = conceptUrl;
			revisionedLocation = currentRevisionUrl;
			changeLog.setContributor(currentRevision.getCreatorName());
			changeLog.setModified(currentRevision.getCreationTime());
		}
		else 
		{
			boolean readServiceResponse =  (serviceResponse != null);
			baseLocation = readServiceResponse ? serviceResponse.getServerPathURI() : conceptUrl;
			revisionedLocation = readServiceResponse ?  serviceResponse.getURI() : currentRevisionUrl ;
			if (readServiceResponse) {
				ChangeLogUtil.setUserFromResponse(serviceResponse, changeLog);
				ChangeLogUtil.setModifiedFromResponse(serviceResponse, changeLog);
			}
		}			

		ChangeLogUtil.setAuditID(changeLog);

		if(moduleUrl != null) 
		{
			changeLog.addModuleUrl(moduleUrl);
		}

		changeLog.setBindingUrl(bindingUrl);

		// For example ".../res/?revision=3" becomes ".../res?revision=3"; this must run before any
		// createChangeEntry call, because those calls read the field.
		if(previousRevisionUri != null)
		{
			previousRevisionUri = previousRevisionUri.replace("/?", "?");
		}
		
		changeLog.setOriginatedFrom(ChangeLog.OriginatedFrom.Client);
		
		setChangeLogChangeset(changeLog);	
					
		// conceptUrl wins over baseLocation when present; without a revisioned location the base
		// location is used and an error is logged, and that message prints null for the location.
		if(revisionedLocation != null) 
		{
			if( conceptUrl == null)
				changeLog.addArtifact(baseLocation);
			else
				changeLog.addArtifact(conceptUrl);			
		}
		else
		{
			changeLog.addArtifact(baseLocation);
			logger.error("RequirementChangeLogGenerator: could not get resource location for : " + revisionedLocation + "; using resource path: " + baseLocation);

		}
			
		String jfsOwningContext = projectContext;
		changeLog.setOwningContext(jfsOwningContext);
		
		// Diffs an initial requirement only when the caller asked for entries on initial
		// requirements.
		if(currentModel != null) {					
			if (createEntriesForInitialReq || previousRevisionModel != null) {
				RequirementDiffService service = new RequirementDiffService();
	
				IProjectTypeSystem projectTypeSystem = Activator.getInstance().getProjectTypeSystem(projectContext, configuration); 
				
				// Both sides go through the same copy and removal step, so the diff compares
				// models prepared the same way; the stored fields now hold these prepared models,
				// which createCollectionChanges reads later.
				currentModel = RRMModelUtil.deepCopy(currentModel, baseLocation);
				RequirementCommandHelper.removeSystemPropertiesInOrderToUpdate(currentModel, baseLocation, projectTypeSystem);	
	
				if(previousRevisionModel != null) {
					previousRevisionModel = RRMModelUtil.deepCopy(previousRevisionModel, baseLocation);
					RequirementCommandHelper.removeSystemPropertiesInOrderToUpdate(previousRevisionModel, baseLocation, projectTypeSystem);				
				}
				
				// previousRevisionModel may still be null here, so for an initial requirement the
				// diff service gets null as the from-side.
				IResourceDiffDescriptor diffDescriptor = ((IResourceDiffService) service).getDiffDescriptor(previousRevisionModel, currentModel);
	
				// Each change is dispatched by its property URI, and URIs not matched below
				// produce no entry.
				List<IRDFPropertyValueChange> propertyChanges = diffDescriptor.getChanges(IRDFPropertyValueChange.class);
				for(IRDFPropertyValueChange propertyChange : propertyChanges) {				 
					// Object type changes store both sides as type URIs mapped through
					// getRevisionedTypeUri.
					if(propertyChange.getPropertyUri().equals(RRMRequirements.ofType.getURI()) ) {
						ChangeEntry changeEntry = createChangeEntry(revisionedLocation,  previousRevisionUri);
						changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.OBJECT_TYPE);
						String newObjectType = propertyChange.getTo();
						newObjectType = getRevisionedTypeUri(projectTypeSystem, newObjectType);					
						String fromObjectType = propertyChange.getFrom();
						fromObjectType = getRevisionedTypeUri(projectTypeSystem, fromObjectType);					
						changeEntry.setValueResource(newObjectType);
						changeEntry.setPreviousValueResource(fromObjectType);
						changeLog.getChangeEntries().add(changeEntry);
						
						// The change type comes from which sides are null: from set and to null
						// gives REMOVED. When both are null, the ADDED or MODIFIED default from
						// createChangeEntry stays.
						if( propertyChange.getTo() == null && propertyChange.getFrom() != null ) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.REMOVED);	
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() == null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.ADDED);
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() != null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.MODIFIED);
						}
										
					} else if(propertyChange.getPropertyUri().equals(RRMRequirements.rrcContentType.getURI()) ) {
						ChangeEntry changeEntry = createChangeEntry(revisionedLocation,  previousRevisionUri);
						changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.RRCCONTENT);
						changeLog.getChangeEntries().add(changeEntry);
						
						if( propertyChange.getTo() == null && propertyChange.getFrom() != null ) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.REMOVED);	
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() == null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.ADDED);
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() != null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.MODIFIED);
						}											
					}
					else if(propertyChange.getPropertyUri().equals(RRMRequirements.diagramType.getURI()) ) {
						ChangeEntry changeEntry = createChangeEntry(revisionedLocation,  previousRevisionUri);
						changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.DIAGRAM);
						changeLog.getChangeEntries().add(changeEntry);

						if( propertyChange.getTo() == null && propertyChange.getFrom() != null ) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.REMOVED);	
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() == null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.ADDED);
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() != null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.MODIFIED);
						}											
					}
					else if(propertyChange.getPropertyUri().equals(RRMOperation.processArea.getURI()))
					{						
						ChangeEntry changeEntry = createChangeEntry(revisionedLocation,  previousRevisionUri);
						changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.TEAM_OWNERSHIP);

						IProjectAreaService projectAreaService = (IProjectAreaService) ServiceManager.getService(this,IProjectAreaService.class);
						
						String toProcessAreaUrl = propertyChange.getTo();
						if (toProcessAreaUrl != null){
							IProcessArea toProcessArea = projectAreaService.getProcessArea(toProcessAreaUrl);
							if (toProcessArea != null){
								changeEntry.setValue(toProcessArea.getName()); 
							}
								
						}
						String fromProcessAreaUrl = propertyChange.getFrom();
						if (fromProcessAreaUrl != null){
							IProcessArea fromProcessArea = projectAreaService.getProcessArea(fromProcessAreaUrl);
							if (fromProcessArea != null){
								changeEntry.setPreviousValue(fromProcessArea.getName());
							}
						}

						changeLog.getChangeEntries().add(changeEntry);

						if( propertyChange.getTo() == null && propertyChange.getFrom() != null ) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.REMOVED);	
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() == null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.ADDED);
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() != null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.MODIFIED);
						}											
					}
					else if (propertyChange.getPropertyUri().equals(RRMRequirements.sourceComponent.getURI())) {
						if (shouldcreateEntryForSourceConfiguration(propertyChange)) {
							ChangeEntry changeEntry = createSourceComponentChangeEntry(revisionedLocation, propertyChange.getTo());	

							changeLog.getChangeEntries().add(changeEntry);
						}

					} else if (propertyChange.getPropertyUri().equals(RRMRequirements.sourceConfiguration.getURI())) {

						// The entry holds the new configuration's title and keeps the default
						// change type from createChangeEntry; in 06-aware repositories a second
						// entry names the component that owns that configuration.
						if (shouldcreateEntryForSourceConfiguration(propertyChange)) {
							ChangeEntry changeEntry = createChangeEntry(revisionedLocation,  previousRevisionUri);
							changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.SOURCE_CONFIGURATION);
	
							IConfigurationCacheService ccs = (IConfigurationCacheService) ServiceManager.getService(this,IConfigurationCacheService.class);
							changeEntry.setValue(ccs.getConfigurationTitle(propertyChange.getTo()));
	
							changeLog.getChangeEntries().add(changeEntry);

							if (RepositoryVersion.is06Aware()) {
								String srcConfigurationUrl = propertyChange.getTo();
								String componentUrl = ccs.getComponent(srcConfigurationUrl); 
								ChangeEntry srcCompopnentChangeEntry = createSourceComponentChangeEntry(revisionedLocation, componentUrl);
								changeLog.getChangeEntries().add(srcCompopnentChangeEntry);
							}
						}
					}
				}
				
				// Only changes to the wrapped resource revision URI produce entries; the new and
				// old revision URIs are stored as value resources.
				List<IWrapperResourceValueChange> allIWrapperResourceValueChanges = diffDescriptor.getChanges(IWrapperResourceValueChange.class);

				for(IWrapperResourceValueChange propertyChange : allIWrapperResourceValueChanges) {
					// changes of the wrapped resource revision
					if(propertyChange.getPropertyUri().equals(RRMWrapperResource.wrappedResourceRevisionURI.getURI())  ) {
						ChangeEntry changeEntry = createChangeEntry(revisionedLocation,  previousRevisionUri);
						changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.WRAPPED_RESOURCE);
						changeEntry.setValueResource(propertyChange.getTo());
						changeEntry.setPreviousValueResource(propertyChange.getFrom());						
						changeLog.getChangeEntries().add(changeEntry);
						
						if( propertyChange.getTo() == null && propertyChange.getFrom() != null ) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.REMOVED);	
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() == null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.ADDED);
						}
						else if (propertyChange.getTo() != null && propertyChange.getFrom() != null) {
							changeEntry.setChangeType(ChangeEntry.ChangeType.MODIFIED);
						}		
					}
				}
				// Each attribute change yields one entry whose change type depends on which
				// statement lists are non-empty.
				List<IRequirementAttributePropertyChange> changes = diffDescriptor
						.getChanges(IRequirementAttributePropertyChange.class);
				for (IRequirementAttributePropertyChange propertyChange : changes) {
					String attributeTypeUri = propertyChange.getPropertyUri();
					ChangeEntry changeEntry = createChangeEntry(revisionedLocation,  previousRevisionUri);						
					
					List<Statement> toStatements = propertyChange.getToStatements();
					List<Statement> fromStatements = propertyChange.getFromStatements();
					if(isEmpty(toStatements) && !isEmpty(fromStatements)) {					
						changeEntry.setChangeType(ChangeEntry.ChangeType.REMOVED);						
					}
					else if (!isEmpty(toStatements) && isEmpty(fromStatements)) {						
						changeEntry.setChangeType(ChangeEntry.ChangeType.ADDED);
					}
					else if (!isEmpty(toStatements) && !isEmpty(fromStatements)) {
						changeEntry.setChangeType(ChangeEntry.ChangeType.MODIFIED);
					}

					// Without an attribute type URI, the entry is still added but carries only its
					// change type.
					if (attributeTypeUri != null) {
						
						changeEntry.setChangeSubjectResource(attributeTypeUri);

						if (!isEmpty(toStatements)) {
							// The to side and the from side are filled separately, so a MODIFIED
							// entry carries both the new and the old values.
							processAttributeChangeStatements(projectTypeSystem, changeEntry, toStatements, false);
						}
						if (!isEmpty(fromStatements)) {
							processAttributeChangeStatements(projectTypeSystem, changeEntry, fromStatements, true);
						}
					}
					changeLog.getChangeEntries().add(changeEntry);
				}
				
				
				// Collection membership entries come after all property-based entries.
				createCollectionChanges(changeLog, previousRevisionUri,
						revisionedLocation);

			}
		}

		// Runs whether or not diffing happened, and before the fallback check, so custom entries
		// suppress the fallback entry.
		addCustomChangeEntries(changeLog);

		// The fallback entry overrides the ADDED or MODIFIED default with the change type passed
		// to the constructor.
		if (defaultEvent.isPresent()) {
			if (changeLog.getChangeEntries().isEmpty()) {
				ChangeEntry changeEntry = createChangeEntry(revisionedLocation,  previousRevisionUri);
				changeEntry.setChangeEvent(defaultEvent.get());
				changeLog.getChangeEntries().add(changeEntry);
	
				changeEntry.setChangeType(sourceResourceChangeType);
			}
		}		
		
		addRevisionComponentId(changeLog, currentComponentId);

		return changeLog;
	}
	

	/**
	 * Returns true when the repository is 06-aware and a new value exists, or when there is no
	 * previous model. For example, a non-06 repository with an earlier revision gives false, and
	 * so does a 06-aware removal (to is null) on an existing resource.
	 */
	private boolean shouldcreateEntryForSourceConfiguration(IRDFPropertyValueChange propertyChange) {
		if (RepositoryVersion.is06Aware() && propertyChange.getTo() != null) {
			return true;
		} else {
			if (previousRevisionModel == null) {
				// what about source configuration is removed?
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a SOURCE_COMPONENT entry whose value is the title that IRMComponentService reports
	 * for componentUrl.
	 */
	private ChangeEntry createSourceComponentChangeEntry(String revisionedLocation, String componentUrl) {
		ChangeEntry changeEntry = createChangeEntry(revisionedLocation,  previousRevisionUri);
	
		IRMComponentService componentService = (IRMComponentService) ServiceManager.getService(this,IRMComponentService.class);
		ComponentInfo ci = componentService.getComponent(componentUrl);

		changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.SOURCE_COMPONENT);
		changeEntry.setValue(ci.componentTitle);
		return changeEntry;
	}	
	
	/**
	 * Empty hook for subclasses.
	 */
	protected void addCustomChangeEntries(ChangeLog changeLog) {		
	}

	/**
	 * Only the first statement decides between literal and resource handling. For literals, only
	 * the first statement's value is recorded and XML literals are skipped; for resources, every
	 * statement's URI is appended.
	 */
	private void processAttributeChangeStatements(IProjectTypeSystem projectTypeSystem, ChangeEntry changeEntry,
			List<Statement> statements, boolean previous) throws Exception {

		Statement aStatement = statements.get(0);
		RDFNode statementObject = aStatement.getObject();
		boolean isLiteral = statementObject.isLiteral();
		if (isLiteral) {
			RDFDatatype dataType = statementObject.asLiteral().getDatatype();
			if (!(XMLLiteralType.theXMLLiteralType.equals(dataType))) {
				String literalVal = null;
				// xsd:time keeps its lexical form, and other types use their parsed value's string
				// form; a value that fails to parse is caught below.
				try {
					if (XSDDatatype.XSDtime.equals(dataType)) {
						literalVal = statementObject.asLiteral().getLexicalForm();
					} else {
						literalVal = statementObject.asLiteral().getValue().toString();
					}
				} catch (DatatypeFormatException ex) {

					// Keep the unparsable value as text instead of failing.
					literalVal = statementObject.asLiteral().toString();
					if (dataType != null) {
						literalVal = DateFormatUtil.removeDataTypeSuffix(literalVal, dataType.getURI());
					}
					logger.warn("Could not parse value, history may display this value '" + literalVal + "' incorrectly: " + ex); //$NON-NLS-1$ //$NON-NLS-2$

				}
				
				// The previous flag picks which side of the entry receives the datatype and value.
				if(previous) {
					changeEntry.setPreviousValueDataType(dataType);
					changeEntry.setPreviousValue(literalVal);
				}
				else {
					changeEntry.setValueDataType(dataType);
					changeEntry.setValue(literalVal);
				}
			}

		} else if (statementObject.isResource()) {
			// Each URI is mapped through getRevisionedTypeUri before it is stored, and the loop
			// below reads the remaining statements as resources too.
			String resourceUri = aStatement.getResource().getURI();

			resourceUri = getRevisionedTypeUri(projectTypeSystem, resourceUri);
			if(previous) {
				changeEntry.getPreviousValueResourceList().add(resourceUri);
			}
			else {
				changeEntry.getValueResourceList().add(resourceUri);
			}
			for (int i = 1; i < statements.size(); i++) {
				Statement statement = statements.get(i);
				String stmtUri = statement.getResource().getURI();
				stmtUri = getRevisionedTypeUri(projectTypeSystem, stmtUri);
				if(previous) {
					changeEntry.getPreviousValueResourceList().add(stmtUri);
				}
				else {
					changeEntry.getValueResourceList().add(stmtUri);
				}
			}
		}
	}

	/**
	 * Compares the collection's artifact URIs between the two models. For example, current {A,B}
	 * and previous {B,C} give A as ADDED and C as REMOVED. Literal and blank-node objects are
	 * ignored, and these entries carry no source URIs.
	 */
	private void createCollectionChanges(ChangeLog changeLog, String previousRevisionUri, String revisionedLocation) {
		
		// Map values are placeholders; only the keys are used.
		HashMap<String, Object > currentCollectionArtifacts = new HashMap<String, Object>();
		
		String uri = RequirementDiffService.getResourceURI(currentModel);
		Resource toResource = currentModel.getResource(uri);
		StmtIterator listProperties = toResource.listProperties(RRMCollection.artifact);
			
		while(listProperties.hasNext())
		{
			Statement nextStatement = listProperties.nextStatement();
			RDFNode object = nextStatement.getObject();
			if (object.isURIResource())
			{
				String artifactUri = nextStatement.getResource().getURI();
				currentCollectionArtifacts.put(artifactUri,  new Object());
			}

		}
		
		HashMap<String, Object > previousCollectionArtifacts = new HashMap<String, Object>();
		
		// With no previous model, every current artifact is reported as ADDED.
		if(previousRevisionModel !=null)
		{
			String prevCollectionUri = RequirementDiffService.getResourceURI(previousRevisionModel);
			toResource = previousRevisionModel.getResource(prevCollectionUri);
			listProperties = toResource.listProperties(RRMCollection.artifact);
			
			while(listProperties.hasNext())
			{
				Statement nextStatement = listProperties.nextStatement();
				RDFNode object = nextStatement.getObject();
				if (object.isURIResource())
				{
					String artifactUri = nextStatement.getResource().getURI();
					previousCollectionArtifacts.put(artifactUri,  new Object());
				}
			}
		}
		
		if(!currentCollectionArtifacts.isEmpty() || !previousCollectionArtifacts.isEmpty()) {
		
			Set<String> keySet = currentCollectionArtifacts.keySet();					
			for(String artifact : keySet) {
				// remove both tests membership and leaves in the previous map only the artifacts
				// that are missing from the current collection.
				Object existedInPreviousRevision = previousCollectionArtifacts.remove(artifact);
				if(existedInPreviousRevision == null) {
					ChangeEntry changeEntry = new ChangeEntry();
					String id = UUID.randomUUID().toString();
					changeEntry.setIdentifier("urn:uuid:" + id);
					changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.ARTIFACT);				
					changeEntry.setValueResource(artifact);
					changeLog.getChangeEntries().add(changeEntry);
					changeEntry.setChangeType(ChangeEntry.ChangeType.ADDED);
				}
				
			}
			
			keySet = previousCollectionArtifacts.keySet();					
			for(String artifact : keySet) {
				ChangeEntry changeEntry = new ChangeEntry();
				String id = UUID.randomUUID().toString();
				changeEntry.setIdentifier("urn:uuid:" + id);
				changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.ARTIFACT);				
				changeEntry.setValueResource(artifact);
				changeLog.getChangeEntries().add(changeEntry);
				changeEntry.setChangeType(ChangeEntry.ChangeType.REMOVED);					
			}
		}
	}
	
	/**
	 * Gives each entry a fresh urn:uuid identifier and an ATTRIBUTE event that callers usually
	 * replace; the change type defaults to ADDED without a previous model and to MODIFIED
	 * otherwise.
	 */
	private ChangeEntry createChangeEntry(final String location,  final String previousRevisionUri) {
		ChangeEntry changeEntry = new ChangeEntry();
		String id = UUID.randomUUID().toString();
		changeEntry.setIdentifier("urn:uuid:" + id);
		changeEntry.setChangeEvent(RRMHistory.CHANGE_EVENT.ATTRIBUTE);
		
		if(previousRevisionModel == null)
			changeEntry.setChangeType(ChangeEntry.ChangeType.ADDED);
		else
			changeEntry.setChangeType(ChangeEntry.ChangeType.MODIFIED);
		
		changeEntry.setSourceUri(location);
		changeEntry.setPreviousSourceUri(previousRevisionUri);
		return changeEntry;
	}
	
	/**
	 * Shared by the error for a missing location and the warning for unparsable literal values.
	 */
	private static final Log logger = LogFactory.getLog(RequirementChangeLogGenerator.class);

}
