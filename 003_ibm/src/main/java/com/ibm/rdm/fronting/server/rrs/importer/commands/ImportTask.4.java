package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.AbstractDeleteModuleJAF;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinksFromDeletedReqDeleted;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.spi.EmptyResponsePassthruServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.DefaultChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.FormatImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.FormatColumnMap;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class ImportTask extends TransformationTaskBase {

	
	private static final Log log = LogFactory.getLog(ImportTask.class);
	private final Map<String, Binding> preparedBindings = new HashMap<String,Binding>();
	List<String> deletedIds = null;
	Map<String, String> deletedBindings = Maps.newHashMap();
	private ImportFormatReport importReport;
	
	private class BindingRow {
		private final int rowCount;
		private final Binding binding;
		
		public BindingRow(int rowCount, Binding binding) {
			this.rowCount = rowCount;
			this.binding = binding;
		}

		public int getRowCount() {
			return rowCount;
		}

		public Binding getBinding() {
			return binding;
		}
		
	}
	
	private Binding updateParentBindings(Binding parentBinding){
		// With no deleted IDs the tree is returned untouched. Otherwise children whose bound
		// identifier is deleted are dropped from each level, and the walk still descends into the
		// dropped child's subtree.
		if (deletedIds!=null && deletedIds.size() > 0){
			List<Binding> newChildren = new ArrayList<Binding>();
			for (Binding child: parentBinding.getChildren()){
				String boundId = child.getBoundIdentifier().toString();
				if (!deletedIds.contains(boundId))
					newChildren.add(child);
				if (child.getChildren() !=null)
					updateParentBindings(child);
			}
			parentBinding.setChildren(newChildren);
			return parentBinding;
		} else
			return parentBinding;
	}

	private int calculateBookOrder(List<Binding> bindingList){
		int bookOrder = 0;
		// Precondition: bindingList must not be empty, or get(size - 1) throws. The recursion
		// follows the last child at each level and returns the book order of the deepest last
		// descendant.
		Binding lastBinding = bindingList.get(bindingList.size() - 1);
		if (lastBinding!=null && lastBinding.getChildren()!=null && lastBinding.getChildren().size() > 0){
			bookOrder = calculateBookOrder(lastBinding.getChildren());
		} else {
			bookOrder = lastBinding.getBookOrder();
		}
		return bookOrder;
	}

	private boolean doesArtifactExist(String moduleId, Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap) {
		List<String> moduleIdentifiers = Lists.newArrayList();
		moduleIdentifiers.add(moduleId);
		Map<String, Artifact> artifactMap = findExistingRequirements(moduleIdentifiers);
		Artifact artifact = artifactMap.get(moduleId);
		if (artifact != null) return true;
		return false;
	}

	private Map<String, RRSException> deleteArtifacts(ImportContext importContext){
		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
		Map<String, String> metadata = formatImportContext.getMetadata();
		if (formatImportContext.getUpdateMatched() && formatImportContext.getDeleteMissing() && metadata != null) {
			String exportedIds = metadata.get("Exported Artifact IDs");
			// The split pattern is "\\|", a literal pipe; without the backslash the regex pipe
			// would split between every character. A null "Exported Artifact IDs" entry in the
			// metadata throws here.
			String[] exportedIDArray = exportedIds.split("\\" + '|');
			// need to find out which ids are missing from the import file
			Map<String, String> updatedBindings = importReport.getUpdatedBindings();
			Map<String, String> unchangedBindings = importReport.getUnchangedBindings();
			List<String> removedBindings = Lists.newArrayList();
			for (String id : exportedIDArray) {
				// An exported ID is treated as missing only if the import neither updated nor left
				// it unchanged; such IDs are matched to bindings through deletedBindings, and IDs
				// with no recorded binding are skipped.
				if (!updatedBindings.containsKey(id) && !unchangedBindings.containsKey(id)) {
					// need to figure out the binding for this id
					String bindingUrl = deletedBindings.get(id);
					if (bindingUrl != null) removedBindings.add(bindingUrl);
				}
			}
			Map<String, RRSException> deleteLinksFromBindings = deleteLinksFromBindings(removedBindings);
			return deleteLinksFromBindings;
		}
		return new HashMap<String, RRSException>();
	}

	private Map<String, RRSException> deleteLinksFromBindings(List<String> removedBindings) {
		Map<String, RRSException> recordErrorMap = new HashMap<String, RRSException>();
		//collect links bound to deleted bindings
		List<String> links = new ArrayList<String>();
		int start = 0;
		while (true) {
			// Queries run in windows of 500 bindings starting at offset start; for 1,200 removed
			// bindings this runs at offsets 0, 500 and 1000, then stops.
			if (start >= removedBindings.size()) break;
			String queryString = AbstractDeleteModuleJAF.buildLinksSparql(removedBindings, start);
			QueryParams params = new QueryParams();
			params.setAutoPage(true)
				.setProjectContext("globalProjectContext"); //$NON-NLS-1$
			params.setQuery(queryString);
			params.setPreauthorizedUser();
			IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
			IServiceResponse response = queryService.query(params);
			QueryResults queryResults = (QueryResults)response.getAdapter(QueryResults.class);
			if (queryResults != null) {
				List<Result> results = queryResults.getResults();
				for (Result result : results) {
					String linkUrl = result.getBindingByName("Link").getUri();
					// A link can be returned by more than one window or binding, so duplicates are
					// dropped to avoid deleting the same link twice.
					if (!links.contains(linkUrl)) { 
						links.add(linkUrl);
					}
				}
			}
			start += 500;
		}
		
		if (!links.isEmpty()) {
			//delete outgoing links from those bindings
			ArrayList<IServiceRequest> bulkDelete = new ArrayList<IServiceRequest>(Math.min(512, links.size()));
			for (String linkUri : links) {
				StorageParams storageParams = (StorageParams) getContext().getStorageParams().init(new StorageParams());
				storageParams.setURI(linkUri);
				storageParams.setChangeSet(getContext().getActiveChangeSet());
				bulkDelete.add(IStorageService.DELETE.create(storageParams));
				if (bulkDelete.size() >= 512) {
					CoreServices.bulk(context.getStorageParams(), bulkDelete, false);
					bulkDelete.clear();
				}
			}
			if (!bulkDelete.isEmpty()) {
				Collection<IServiceExchange> bulk = CoreServices.bulk(context.getStorageParams(), bulkDelete, true, true);
				for(IServiceExchange is : bulk) {
					try {
						IServiceResponse response = is.getResponse();
						if (response != null) {
							String responseUri = response.getServerPathURI();
							importReport.addDeletedBinding(responseUri);
						}
					} catch (GoneException e) {
						//already deleted, that's ok
					} catch (RRSException e) {
						log.debug(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Unexpected_Exception, e.getMessage()), e);
						// All failures share the single key "Exported Artifact IDs", so only the
						// last error from this batch is kept.
						recordErrorMap.put("Exported Artifact IDs", e);
					} catch (Exception e) {
						log.error(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Unexpected_Exception, e.getMessage()), e);
						recordErrorMap.put("Exported Artifact IDs", new RRSException(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Unexpected_Exception, e.getMessage()), e));
					}
				}
			}
		}
		if (!links.isEmpty()) {
			final LinksFromDeletedReqDeleted linksDeletedEvent = new LinksFromDeletedReqDeleted(
					getContext().getStorageParams().getProjectContext(), getContext()
					.getStorageParams().getConfigurationUri(), links);
			ChangeSet changeSet = getContext().getActiveChangeSet();
			// The event is posted only after the change set commits, so listeners never hear about
			// link deletions that were rolled back.
			changeSet.addListener(new DefaultChangeSetListener(){

				@Override
				public void postCommit(StorageParams commitParams,
						IServiceResponse commitResponse) {
					RRSEventDispatcher eventDispatcher = (RRSEventDispatcher) Activator.getInstance().getService(RRSEventDispatcher.class);
					eventDispatcher.postEvent(linksDeletedEvent);
				}
				
			});
		}

		return recordErrorMap;
	}

	private Map<Integer, RRSException> positionBindings(FormatImportContext formatImportContext, Module module, Map<BindingRow, Binding> bindingsToPosition) {
		Map<Integer, RRSException> recordErrorMap = new HashMap<Integer, RRSException>();
		Binding lastExistingBinding = null;
		List<BindingRow> bindingsToAddBefore = Lists.newArrayList();
		for (BindingRow bindingRow : bindingsToPosition.keySet()) {
			try {
				Binding binding = bindingRow.getBinding();
				Binding parentBinding = bindingsToPosition.get(bindingRow);
				//handle case where should not use a created binding as it's moved position
				if (!isNew(binding) && lastExistingBinding != null) {
					if (!isNewParent(binding, parentBinding)) {
						Integer currentBookOrder = binding.getBookOrder();
						Integer lastBindingCurrentBookOrder = lastExistingBinding.getBookOrder();
						if (lastBindingCurrentBookOrder != null && !lastBindingCurrentBookOrder.equals(currentBookOrder)) {
							parentBinding.getChildren().remove(binding);
							setChildPosition(formatImportContext, parentBinding, binding, lastExistingBinding, false);
						}
					} else {
						String existingParentBindingUrl = binding.getParentBinding();
						Binding existingParentBinding = module.getRoot().find(existingParentBindingUrl);
						existingParentBinding.getChildren().remove(binding);
						setChildPosition(formatImportContext, parentBinding, binding, lastExistingBinding, false);
						// A binding moved to a new parent has its book order reset to 0.
						binding.setBookOrder(0);
					}
				}
				if (isNew(parentBinding)) {
					if (isNew(binding)) setChildPosition(formatImportContext, parentBinding, binding, null, false);
				} else {
					// New bindings seen before any existing sibling anchor are held in
					// bindingsToAddBefore until the next existing binding arrives, then inserted
					// in front of it.
					if (lastExistingBinding != null) {
						//clean up any bindings that have not yet been positioned
						for (BindingRow beforeRow : bindingsToAddBefore) {
							try {
								Binding before = beforeRow.getBinding();
								Binding parentBindingBefore = bindingsToPosition.get(beforeRow);
								setChildPosition(formatImportContext, parentBindingBefore, before, lastExistingBinding, true);
							} catch (RRSException e) {
								log.debug(
										NLS.bind(
												RRSNLS.getNLS(
														ImportServiceMessages.class)
												.Unexpected_Exception,
												e.getMessage()),
												e);
								recordErrorMap.put(beforeRow.getRowCount(), e);
							} catch (Exception e) {
								log.error(
										NLS.bind(
												RRSNLS.getNLS(
														ImportServiceMessages.class)
												.Unexpected_Exception,
												e.getMessage()),
												e);
								recordErrorMap.put(beforeRow.getRowCount(),
										new RRSException(
												NLS.bind(
														RRSNLS.getNLS(
																ImportServiceMessages.class)
														.Unexpected_Exception,
														e.getMessage()),
														e));
							}
						}
						//now position existing binding
						bindingsToAddBefore = Lists.newArrayList();
						if (isNew(binding)) setChildPosition(formatImportContext, parentBinding, binding, lastExistingBinding, false);
						lastExistingBinding = binding;
					} else {
						//record this binding if it's new
						if (isNew(binding)) bindingsToAddBefore.add(bindingRow);
						else {
							//special case - if row is first and new parent
							if (bindingRow.getRowCount() == 1 && isNewParent(binding, parentBinding)) setChildPosition(formatImportContext, parentBinding, binding, null, false);
							lastExistingBinding = binding;
						}
					}
				}
			} catch (RRSException e) {
				log.debug(
						NLS.bind(
								RRSNLS.getNLS(
										ImportServiceMessages.class)
								.Unexpected_Exception,
								e.getMessage()),
								e);
				recordErrorMap.put(bindingRow.getRowCount(), e);
			} catch (Exception e) {
				log.error(
						NLS.bind(
								RRSNLS.getNLS(
										ImportServiceMessages.class)
								.Unexpected_Exception,
								e.getMessage()),
								e);
				recordErrorMap.put(bindingRow.getRowCount(),
						new RRSException(
								NLS.bind(
										RRSNLS.getNLS(
												ImportServiceMessages.class)
										.Unexpected_Exception,
										e.getMessage()),
										e));
			}
		}
		//position any remaining new bindings - just add to end
		for (BindingRow beforeRow : bindingsToAddBefore) {
			try {
				Binding before = beforeRow.getBinding();
				Binding parentBinding = bindingsToPosition.get(beforeRow);
				parentBinding.addChild(before);
			} catch (RRSException e) {
				log.debug(
						NLS.bind(
								RRSNLS.getNLS(
										ImportServiceMessages.class)
								.Unexpected_Exception,
								e.getMessage()),
								e);
				recordErrorMap.put(beforeRow.getRowCount(), e);
			} catch (Exception e) {
				log.error(
						NLS.bind(
								RRSNLS.getNLS(
										ImportServiceMessages.class)
								.Unexpected_Exception,
								e.getMessage()),
								e);
				recordErrorMap.put(beforeRow.getRowCount(),
						new RRSException(
								NLS.bind(
										RRSNLS.getNLS(
												ImportServiceMessages.class)
										.Unexpected_Exception,
										e.getMessage()),
										e));
			}
		}
		return recordErrorMap;
	}

	/**
	 * A binding counts as new only when its ID was registered in preparedBindings during this
	 * import.
	 */
	private boolean isNew(Binding binding) {
		if (preparedBindings.get(binding.getId()) != null) return true;
		return false;
	}
	
	private boolean isNewParent(Binding binding, Binding parentBinding) {
		String existingParentBindingUrl = binding.getParentBinding();
		return !parentBinding.getUrl().equals(existingParentBindingUrl);
	}
	
	private void setChildPosition(FormatImportContext formatImportContext, Binding parentBinding, Binding newBinding, Binding lastBinding, boolean before) {
		if (formatImportContext.getCreateUnmatched()) {
			List<Binding> children = parentBinding.getChildren();
			if (children == null || lastBinding == null) {
				parentBinding.addChild(newBinding);
			} else {
				int targetIndex = -1;
				for (int i = 0; i < children.size(); i++) {
					Binding childBinding = children.get(i);
					if (childBinding.getUrl().equals(lastBinding.getUrl())) {
						targetIndex = i;
						break;
					}
				}
				if (before) {
					// Inserts just before the anchor; an anchor at index 0 or not found is clamped
					// so the new binding goes in at index 0.
					if (targetIndex < 1) targetIndex = 1;
					children.add(targetIndex - 1, newBinding);
				} else {
					// If the anchor is not among the children but is the parent itself, the new
					// binding becomes the first child; otherwise it is appended.
					if (targetIndex == -1) {
						//must be first child
						if (parentBinding.getUrl().equals(lastBinding.getUrl())) children.add(0, newBinding);
						else parentBinding.addChild(newBinding);
					}
					else
						 children.add(targetIndex + 1, newBinding);
				}
			}
		} else {
			parentBinding.addChild(newBinding);
		}
	}
		
	private Map<String, Artifact> getBoundArtifacts(Map<IRecord, Binding> bulkBindingsToUpdate) {
		Map<String,String> versionToConceptMap = Maps.newHashMap();
		List<IServiceRequest> requests = Lists.newArrayList();
		for(Binding existingBinding : bulkBindingsToUpdate.values()) {
			String boundArtifactURI = existingBinding.getBoundArtifact();
			String version = getContext().getVersion(boundArtifactURI);
			// Responses come back keyed by the version URI, so this map turns each one back into
			// the concept URI the caller looks up by.
			versionToConceptMap.put(version, boundArtifactURI);
			StorageParams p = context.getOauthStorageParams().setURI(version).setConfigurationUri(context.getConfiguration());
			IServiceRequest req = IStorageService.RETRIEVE.create(p);
			requests.add(req);
		}
		Collection<IServiceExchange> bulk = CoreServices.bulk(context.getStorageParams(), requests, true, true);
		Map<String, Artifact> boundArtifacts = Maps.newHashMap();
		for(IServiceExchange is : bulk) {
			Model existingModel = (Model) is.getResponse().getAdapter(Model.class);
			Artifact existingBoundArtifact = ImportExportUtils.getArtifact(getContext(), existingModel);
			String version = is.getResponse().getServerPathURI();
			boundArtifacts.put(versionToConceptMap.get(version), existingBoundArtifact);
		}
		return boundArtifacts;
	}
	
	// returns the numeric value of the record's identifier field, or null if it is absent or not numeric
	private String getIdentifierFromRecord(IRecord record, int identifierFieldIndex) {
		if (identifierFieldIndex > -1) {
			// find the field
			IField csvId = record.getField(identifierFieldIndex);
			if (csvId != null) {
				try {
					// Going through Long keeps the value in 64 bits; an ID like " 0042 " becomes
					// "42", while non-numeric or out-of-range text yields null.
					BigInteger bigInt = BigInteger.valueOf(Long.parseLong(csvId.getValue().trim()));
					return String.valueOf(bigInt);
				} catch (NumberFormatException e) {
				}
			}
			return null;
		}
		return null;
	}

	private Map<String,Artifact> findExistingRequirements(List<String> artifactIdentifiers) {
		//bulk load existing artifacts - use query service first
		if (artifactIdentifiers.size() == 0) return Maps.newHashMap();
		Map<String, String> identifierToUriMap = queryById(artifactIdentifiers);
		VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
		RestParams restParams = context.getRestParams();
		List<IServiceRequest> requests = Lists.newArrayList();
		for (String identifier: artifactIdentifiers) {
			String resourceUri = identifierToUriMap.get(identifier);
			if (resourceUri != null) { 
				String version = resourceUri;
				// Where a version of the resource is present, that version is retrieved instead of
				// the concept URI.
				if (versionRequestUtils.isStorageResourceVersionPresent(restParams, resourceUri)) {
					version = versionRequestUtils.getVersionUri(restParams, resourceUri);
				}
				StorageParams p = context.getOauthStorageParams().setURI(version).setConfigurationUri(context.getConfiguration());
				// The identifier travels with the request so each bulk response can be matched
				// back to it, whatever order the responses come in.
				p.setUserData("identifier", identifier);
				IServiceRequest req = IStorageService.RETRIEVE.create(p);
				requests.add(req);
			}
		}
		Collection<IServiceExchange> bulk = CoreServices.bulk(context.getStorageParams(), requests, true, true);
		Map<String, Artifact> identifierToArtifactMap = Maps.newHashMap();
		for (IServiceExchange is : bulk) {
			Model existingModel = (Model) is.getResponse().getAdapter(Model.class);
			String identifier = (String) is.getRequest().getParameters().getUserData("identifier");
			String uri = identifierToUriMap.get(identifier);
			Artifact existingArtifact = ImportExportUtils.getArtifact(getContext(), existingModel, uri);
			identifierToArtifactMap.put(identifier,existingArtifact);
		}
		return identifierToArtifactMap;
	}

	private IServiceRequest createOrUpdateRequirement(ImportContext importContext, FormatImportContext formatImportContext, IRecord record,
			Artifact existingArtifact, FormatColumnMap columnMap, IProjectTypeSystem projectTypeSystem,
			Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, 
			AttributeType artifactsFormatResource, IJazzUsers jazzUsers)
					throws Exception {
		
		IServiceRequest serviceRequest = null;
		if ( existingArtifact != null) {
			serviceRequest = updateRequirement(existingArtifact,importContext,
					record, columnMap,
					projectTypeSystem,
					wellKnownAttributeDefinitionMap,
					jazzUsers);
		} else if (!formatImportContext.getUpdateMatched() || formatImportContext.getCreateUnmatched()) {
			serviceRequest = createRequirement(importContext, record, columnMap, 
					projectTypeSystem,
					wellKnownAttributeDefinitionMap,
					artifactsFormatResource,
					jazzUsers);
		}
		return serviceRequest;
	}

	private IServiceRequest updateRequirement(Artifact existingArtifact,
			ImportContext importContext, IRecord record,
			FormatColumnMap columnMap,
			IProjectTypeSystem projectTypeSystem, 
			
			Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap, IJazzUsers jazzUsers)
					throws Exception {
		// otherwise we need to build the artifact from the columns
		boolean changed = buildArtifactFromRecord(importContext,
				existingArtifact, null, record, columnMap, 
				projectTypeSystem, 
				
				wellKnownAttributeDefinitionMap, jazzUsers);
		String resourceUri = existingArtifact.getUrl();
		if (changed) {
			return createServiceRequest(getContext(), getContext().getActiveChangeSet(), existingArtifact.getModel(), resourceUri);
		} else {
			RMRestResponse response = new RMRestResponse();
			response.setURI(resourceUri);
			return new EmptyResponsePassthruServiceRequest(response);
		}
	}
		
}
