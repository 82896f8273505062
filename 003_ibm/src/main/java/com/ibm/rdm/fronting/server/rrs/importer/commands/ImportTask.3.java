package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.util.CreatedBindingResource;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.FormatImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.IStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvModuleBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.FormatColumnMap;
import com.ibm.rdm.fronting.server.rrs.importer.xls.XlsStreamParser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdatePlanner;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ImportTask extends TransformationTaskBase {
	private static final Log log = LogFactory.getLog(ImportTask.class);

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

	private class ServiceRequestRecordList {
		private final List<IRecord> records;

		private final List<IServiceRequest> serviceRequests;

		ServiceRequestRecordList() {
			records = new ArrayList<IRecord>();
			serviceRequests = new ArrayList<IServiceRequest>();
		}

		public void addRequest(IRecord record, IServiceRequest serviceRequest) {
			records.add(record);
			serviceRequests.add(serviceRequest);
		}

		public List<IRecord> getRecords() {
			return records;
		}

		public List<IServiceRequest> getServiceRequests() {
			return serviceRequests;
		}

		public int size() {
			return records.size();
		}
	}

	private final Map<String, Binding> preparedBindings = new HashMap<String, Binding>();
	private final Map<String, List<String>> bindingTags = new HashMap<String, List<String>>();
	private final Map<String, Binding> moduleStructureCache = new HashMap<String, Binding>();
	private final Map<String, IRecord> artifactURIRecordMap = new HashMap<String, IRecord>();
	private final Map<String, Module> updatedModules = new HashMap<String, Module>();

	List<Tag> allProjectTags = null;
	List<String> deletedIds = null;
	Map<String, String> deletedBindings = Maps.newHashMap();

	private ImportFormatReport importReport;
	private final IModuleStorage storage;
	private ImportPermissions importPermissions;
	private boolean isCsv;

	private Map<Integer, RRSException> importArtifacts(ImportContext importContext) throws Exception {
		FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();

		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
		boolean bulkImport = config.getUseBulkModeForArtifactCSVImport();

		FormatColumnMap fc = new FormatColumnMap(formatImportContext, getContext());

		// getting all the tags associated with the project area so that we don't have to query
		// service each time to get the list of tags

		if (fc.getFieldIndex("Tags") > -1) {

			String tagsUrl = ((IConfig) Activator.getInstance().getService(IConfig.class)).getRDMFrontSideURL() + "/"
					+ RRCConstants.Service.Tags.getFrontingName();

			String serialized = null;
			try {
				serialized = TagServiceUtil.doGetAllTags(tagsUrl, getContext());
			} catch (Exception ex) {
				logger.error(ex);
			}

			if (serialized != null) {
				Tags allTags = TagUtil.deserializeTags(new ByteArrayInputStream(serialized
						.getBytes(CharSet.Utf8.toString())));
				if (allTags != null) {
					allProjectTags = allTags.getTag();
				}
			}
		}

		Map<Integer, RRSException> recordErrorMap = new HashMap<Integer, RRSException>();

		String projectContext = getContext().getProjectContext();
		IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance()
				.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(projectContext,
				getContext().getConfiguration());
		IJazzUsers jazzUsers = (IJazzUsers) Activator.getInstance().getService(IJazzUsers.class);

		Map<RRMType.WellKnownAttributeDefinition, Resource> wellKnownAttributeDefinitionMap = new HashMap<RRMType.WellKnownAttributeDefinition, Resource>();
		Model model = RRMModel.initialiseRRMModel();
		for (RRMType.WellKnownAttributeDefinition wellAttributeDefinition : RRMType.WellKnownAttributeDefinition.values()) {
			String typeAbsoluteResource = (projectTypeSystem.getWellKnownAttributeDefinition(wellAttributeDefinition))
					.getUrl();
			Resource typeResource = makeResource(model, typeAbsoluteResource);
			wellKnownAttributeDefinitionMap.put(wellAttributeDefinition, typeResource);
		}
		AttributeType dateTimeResource = projectTypeSystem
				.getWellKnownAttributeType(RRMType.WellKnownAttributeType.DateTime);
		AttributeType artifactsFormatResource = projectTypeSystem
				.getWellKnownAttributeType(RRMType.WellKnownAttributeType.ArtifactFormats);

		List<IRecord> bulkArtifactsToUpdate = Lists.newArrayList();
		List<String> artifactIdentifiers = Lists.newArrayList();
		Map<IRecord, Binding> bulkBindingsToUpdate = Maps.newLinkedHashMap();
		Map<BindingRow, Binding> bindingsToPosition = Maps.newLinkedHashMap();

		int rowCount = 0;

		try {
			IStreamParser parser = formatImportContext.getFormatStreamParser();
			IRecord record = parser.nextRecord();
			boolean xlsFile = false;

			// For XLS the record after the first is read here too, so the first two records are
			// skipped before the loop starts; CSV skips only the first.
			if (parser instanceof XlsStreamParser) {
				record = parser.nextRecord();
				xlsFile = true;
			}

			int moduleNullIdCount = 0;
			Module module = null;
			Map<String, Module> modules = new HashMap<String, Module>();
			Map<String, Binding> structures = new HashMap<String, Binding>();
			boolean importingIntoFolder = formatImportContext.getFolderLocationUrl() != null;
			boolean importingIntoModule = !importingIntoFolder && formatImportContext.getModuleUrl() != null;
			boolean modulesPreparedDuringImport = false;

			ServiceRequestRecordList requests = new ServiceRequestRecordList();

			// An XLS workbook ends its data rows at the first metadata record; anything after it
			// is never read. CSV input has no such marker and reads to the end of the stream.
			while (record != null && (!xlsFile || !((XlsStreamParser.Record) record).isMetaData())) {
				if (record.isEmpty()) {
					// Ignore blank lines in the file
					record = parser.nextRecord();
					continue;
				}
				// Row numbers count only non-blank records, so a blank line does not shift the row
				// reported in recordErrorMap. For example, data, blank, data gives rows 1 and 2.
				rowCount++;
				record.setRowCount(rowCount);
				try {
					if (importingIntoFolder) {
						/*
						 * Check user is authorized to create and update types of concepts being imported.
						 */
						String typeURI = getArtifactType(formatImportContext, record, fc.getFieldIndex("Artifact Type"), projectTypeSystem);
						importPermissions.checkPermissions  (typeURI); 
					}
					if (isModuleArtifact(formatImportContext, record, fc.getFieldIndex("Artifact Type"), projectTypeSystem)
							&& importingIntoFolder) {
						String moduleId = getIdentifierFromRecord(record, fc.getFieldIndex("ID"));
						boolean create = !formatImportContext.getUpdateMatched();
						boolean createWhenNotFound = formatImportContext.getCreateUnmatched();
						if (moduleId != null) {
							createWhenNotFound = createWhenNotFound
									&& !doesArtifactExist(moduleId, wellKnownAttributeDefinitionMap);
						}
						if (create || createWhenNotFound) {
							log.debug("Creating new module");
							module = prepareModule(importContext, record, fc, projectTypeSystem,
									wellKnownAttributeDefinitionMap, dateTimeResource, artifactsFormatResource,
									jazzUsers);
							if (moduleId != null) {
								modules.put(moduleId, module);
							} else {
								// A module row with no ID still needs a distinct map key; the
								// counter yields "null0", "null1" and so on, so two such modules
								// do not overwrite each other.
								modules.put("null" + (moduleNullIdCount++), module);
							}
							// Once any module row is prepared, every later non-module row goes
							// down the binding branch and is attached to a prepared module instead
							// of becoming a folder artifact.
							modulesPreparedDuringImport = true;
							// Skipping the shared nextRecord at the loop end, the row is advanced
							// here and the loop restarts, so the module row itself is not
							// processed as a binding.
							record = formatImportContext.getFormatStreamParser().nextRecord();
							continue;
						}
					}
					// Import file is for binding update.
					if (importingIntoModule || modulesPreparedDuringImport) {
						// The target module is loaded only once, on the first binding row, and its
						// structure is cached by URL so later rows reuse the same Binding tree.
						if (null == module) {
							module = storage.getModule(formatImportContext.getModuleUrl(), false, false, false);

							// A structure without a module back reference is given the module URL
							// before it is cached and used as the root.
							if (null == module.getStructure().getModule()) {
								module.getStructure().setModule(module.getUrl());
							}
							Binding moduleStructure = module.getStructure();
							String moduleStructureUrl = moduleStructure.getUrl();
							moduleStructure = structures.get(moduleStructureUrl);
							if (moduleStructure == null) {
								moduleStructure = storage.getModuleBinding(moduleStructureUrl, false, true, false);
								structures.put(moduleStructureUrl, moduleStructure);
								moduleStructureCache.put(module.getUrl(), moduleStructure);
							}
							// A missing structure fails the whole current row with a 500 error
							// rather than leaving a module with no root.
							if (moduleStructure == null) {
								throw RRSException
										.newJFS500Exception("Error getting module structure: " + moduleStructureUrl);
							}
							module.setRoot(moduleStructure);
							updatedModules.put(module.getUrl(), module);
						}

						Module targetModuleForBinding = getTargetModule(importingIntoModule, fc, record, module,
								modules, isCsv);
						
						Binding existingBinding = null;
						Binding newParentBinding = null;
						// fetch existing binding object if updateMatches attribute is on
						if (!modulesPreparedDuringImport && formatImportContext.getUpdateMatched()) {
							String identifier = getIdentifierFromRecord(record, fc.getFieldIndex("ID"));
							if (identifier != null && fc.getFieldIndex("parentBinding") > -1) {
								IField parentBindingId = record.getField(fc.getFieldIndex("parentBinding"));

								Binding moduleStructure  = structures.get(module.getStructure().getUrl());
								String parentIdentifier = null;

								// When IDs were deleted, the parent cell is first mapped through
								// getParentIdentifier; otherwise the cell value is used as the
								// parent identifier directly.
								if (deletedIds.size() > 0) {
									parentIdentifier = getParentIdentifier(module, parentBindingId.getValue());
								} else {
									parentIdentifier = parentBindingId.getValue();
								}

								// An absent, blank or quoted-empty parent cell ("" written
								// literally) places the binding directly under the module root.
								if (parentIdentifier == null || "\"\"".equals(parentIdentifier.trim())
										|| "".equals(parentIdentifier.trim())) {
									newParentBinding = module.getRoot();

								} else {
									newParentBinding = moduleStructure.findByBoundIdentifier(parentIdentifier);
									if (newParentBinding == null) {
										// A parent not yet in the stored structure may be a
										// binding created earlier in this same file, so the
										// prepared bindings are checked as a fallback.
										newParentBinding = preparedBindings.get(parentIdentifier);
									}
								}
								existingBinding = module.getRoot().findByBoundIdentifier(identifier);
							}
						}

						if (existingBinding == null) {
							if (!formatImportContext.getUpdateMatched() || formatImportContext.getCreateUnmatched()) {
								Map<String, Binding> prepared = createBinding(importContext,
										targetModuleForBinding, record, fc, projectTypeSystem,
										wellKnownAttributeDefinitionMap, dateTimeResource, artifactsFormatResource,
										jazzUsers);

								// createBinding returns a map whose first key is the parent
								// identifier and whose value is the new binding; only that first
								// entry is read.
								String parentIdentifier = prepared.keySet().iterator().next();

								Binding parentBinding = null;

								Binding newBinding= prepared.get(parentIdentifier);

								if (fc.getFieldIndex("Tags") > -1) {
									rememberResourceTags(record, fc.getFieldIndex("Tags"),
											newBinding.getUrl());
								}

								if (parentIdentifier == null || "\"\"".equals(parentIdentifier)
										|| "".equals(parentIdentifier)) {
									parentBinding = targetModuleForBinding.getRoot();
								} else {
									// Parents created earlier in this file take precedence over
									// those already in the module; if neither matches, the binding
									// falls back to the root.
									parentBinding = preparedBindings.get(parentIdentifier);
									if (parentBinding == null) {
										parentBinding = targetModuleForBinding.getRoot().findByBoundIdentifier(
												parentIdentifier);
									}
									if (parentBinding == null) {
										parentBinding = targetModuleForBinding.getRoot();
									}
								}

								List<Binding> bindingList = targetModuleForBinding.getRoot().getChildren();
								// New bindings go after the root's current children: if the
								// highest existing book order is 5, this binding gets 6; an empty
								// root gives 1.
								int bookOrder = 1;
								if (bindingList != null && !bindingList.isEmpty()) {
									bookOrder = calculateBookOrder(bindingList) + 1;
								}
								newBinding.setBookOrder(bookOrder);

								// Depth is one more than the parent's depth, or 1 when there is no
								// parent identifier or the parent has no depth, e.g. a parent at
								// depth 2 gives 3.
								int depth = 1;
								if (parentIdentifier != null && !parentIdentifier.isEmpty() && parentBinding != null
										&& parentBinding.getDepth() != null) {
									depth = parentBinding.getDepth() + 1;
								}
								newBinding.setDepth(depth);

								bindingsToPosition.put(new BindingRow(record.getRowCount(), newBinding), parentBinding);

								if (newBinding.getId() == null) {
									// A binding with no server ID gets the negated row number,
									// e.g. row 7 gives "-7", so it is unique within this import
									// and can serve as a parentBinding key for later rows.
									newBinding.setId(String.valueOf(record.getRowCount() * -1));
								}

								if (newBinding != null) {
									artifactURIRecordMap.put(newBinding.getUrl(), record);
								}

								preparedBindings.put(newBinding.getId(), newBinding);
							}
						} else {
							// Matched bindings are updated only after all rows are read; the
							// linked map keeps file order for that pass.
							bulkBindingsToUpdate.put(record, existingBinding);
							artifactURIRecordMap.put(existingBinding.getUrl(), record);

							bindingsToPosition.put(new BindingRow(record.getRowCount(), existingBinding),
									newParentBinding);

						}
					} else
					if (!importingIntoFolder) {
						throw RRSException.newBadRequestException(NLS.bind(
								((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Required_Parameter_Missing,
								"folderLocationUrl", "moduleUrl"));
					} else
					// Import file is for artifact creation
					if (formatImportContext.getUpdateMatched()) {
						String identifier = getIdentifierFromRecord(record, fc.getFieldIndex("ID"));
						if (identifier != null) {
							// In update mode a repeated ID rejects the later row only; the first
							// occurrence is still imported.
							if (artifactIdentifiers.contains(identifier)) {
								// Duplicated ID.This record will not be added in the
								// list to be imported.
								throw new RRSException(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).DuplicateID);
							} else {
								artifactIdentifiers.add(identifier);
							}
						}
						bulkArtifactsToUpdate.add(record);
					} else {
						bulkArtifactsToUpdate.add(record);
					}
				} catch (RRSException e) {
					log.debug(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					// Row errors are collected by row number and the loop continues, so one bad
					// row does not stop the import.
					recordErrorMap.put(record.getRowCount(), e);
				} catch (Exception e) {
					log.error(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(
							record.getRowCount(),
							new RRSException(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
									e.getMessage()), e));
				}
				record = formatImportContext.getFormatStreamParser().nextRecord();
			} // end while loop for artifacts

			// Positioning runs after all rows are read so that parents defined later in the file
			// can still be resolved.
			recordErrorMap.putAll(positionBindings(formatImportContext, module, bindingsToPosition));
			// Read through all of the cached records and convert them to either create or
			// update artifact service requests. In bulk mode they are written to the service
			// request record list, which is later used to make the bulk call to the service api.
			Map<String, Artifact> identifierToArtifactMap = findExistingRequirements(artifactIdentifiers);
			for (IRecord artifactRecord : bulkArtifactsToUpdate) {
				try {

					Artifact existingArtifact = null;
					if (fc.getFieldIndex("ID") > -1) {
						IField csvId = artifactRecord.getField(fc.getFieldIndex("ID"));
						// The ID cell is trimmed before lookup, so surrounding spaces in the file
						// still match the stored identifier.
						String identifier = csvId.getValue().trim();
						existingArtifact = identifierToArtifactMap.get(identifier);
					}

					// Create an individual service request
					IServiceRequest serviceRequest = createOrUpdateRequirement(importContext, formatImportContext,
							artifactRecord, existingArtifact, fc, projectTypeSystem, wellKnownAttributeDefinitionMap,
							artifactsFormatResource, jazzUsers);

					// if we were able to create the service request we either add it to the list
					// or execute it right away
					if (serviceRequest != null) {
						// In bulk mode requests are only queued here; their results and tags are
						// applied after the single bulk call below.
						if (bulkImport) {
							requests.addRequest(artifactRecord, serviceRequest);
						} else {
							IServiceResponse response = serviceRequest.execute();
							String artifactUrl = response.getServerPathURI();
							artifactURIRecordMap.put(artifactUrl, artifactRecord);

							// The request type decides which report list the artifact goes to:
							// UPDATE is reported by its concept URI, INTERNAL as unchanged,
							// anything else as created.
							if ("UPDATE".equals(serviceRequest.getRequestType().toString())) {
								String concept = ((CoreParams) serviceRequest.getParameters().copy(new CoreParams()))
										.getConceptUri();

								importReport.addUpdatedArtifact(concept);
							} else if ("INTERNAL".equals(serviceRequest.getRequestType().toString())) {
								importReport.addUnchangedArtifact(artifactUrl);
							} else {
								importReport.addCreatedArtifact(artifactUrl);
							}

							if (fc.getFieldIndex("Tags") > -1) {
								tagNewResource(artifactRecord, fc.getFieldIndex("Tags"),
										artifactUrl);
							}
						}
					}
				} catch (RRSException e) {
					log.debug(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(artifactRecord.getRowCount(), e);
				} catch (Exception e) {
					log.error(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(
							artifactRecord.getRowCount(),
							new RRSException(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
									e.getMessage()), e));
				}
			}
			Map<String, Artifact> boundArtifacts = getBoundArtifacts(bulkBindingsToUpdate);
			for (IRecord bindingRecord : bulkBindingsToUpdate.keySet()) {
				Binding existingBinding = bulkBindingsToUpdate.get(bindingRecord);
				String boundArtifactURI = existingBinding.getBoundArtifact();
				Artifact existingBoundArtifact = boundArtifacts.get(boundArtifactURI);
				try {
					boolean changed = updateBinding(existingBinding, existingBoundArtifact, importContext,
							bindingRecord, fc, projectTypeSystem, wellKnownAttributeDefinitionMap, dateTimeResource,
							artifactsFormatResource, jazzUsers);

					String id = getIdentifierFromRecord(bindingRecord, fc.getFieldIndex("ID"));
					if (changed) {
						importReport.addUpdatedBinding(id, existingBinding.getUrl());
						logger.debug(String.format("The binding (%s) has changed", existingBinding.getId()));
					} else {
						importReport.addUnchangedBinding(id, existingBinding.getUrl());
					}

					if (fc.getFieldIndex("Tags") > -1) {
						tagNewResource(bindingRecord, fc.getFieldIndex("Tags"), existingBinding.getUrl());
					}
				} catch (RRSException e) {
					log.debug(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(bindingRecord.getRowCount(), e);
				} catch (Exception e) {
					log.error(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
							e.getMessage()), e);
					recordErrorMap.put(
							bindingRecord.getRowCount(),
							new RRSException(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
									e.getMessage()), e));
				}
			}

			// If we have found artifacts to be imported in bulk mode search records of the
			// servicerequestrecordlist since it holds all the updates and creates
			// and make a bulk call to the service.
			if (bulkImport && importingIntoFolder && requests.size() > 0) {
				Collection<IServiceExchange> bulk = CoreServices.bulk(context.getStorageParams(),
						requests.getServiceRequests(), true, true);

				IRecord[] recordArr = null;
				if (formatImportContext.getFormatStreamParser() instanceof XlsStreamParser) {
					recordArr = new XlsStreamParser.Record[requests.getRecords().size()];
				} else {
					// The array's runtime type must match the parser's record class, or toArray
					// would throw ArrayStoreException.
					recordArr = new CsvStreamParser.Record[requests
							.getRecords().size()];
				}
				IRecord[] records = requests.getRecords().toArray(recordArr);
				int index = 0;
				// Responses are matched to records by position, so the bulk call must return
				// exchanges in request order. The index only moves on a non-null response, so a
				// null response shifts every later match by one.
				for (IServiceExchange exchange : bulk) {
					try {
						IServiceResponse response = exchange.getResponse();
						if (response != null) {
							String responseUri = response.getServerPathURI();
							String conceptUri = null;
							if ("UPDATE".equals(exchange.getRequest().getRequestType().toString())) {
								conceptUri = ((CoreParams) exchange.getRequest().getParameters()
										.copy(new CoreParams())).getConceptUri();

								importReport.addUpdatedArtifact(conceptUri);
							} else if ("INTERNAL".equals(exchange.getRequest().getRequestType().toString())) {
								importReport.addUnchangedArtifact(responseUri);
								conceptUri = responseUri;
							} else {
								importReport.addCreatedArtifact(responseUri);
								conceptUri = responseUri;
							}

							artifactURIRecordMap.put(conceptUri, records[index]);

							if (fc.getFieldIndex("Tags") != -1) {
								tagNewResource(records[index], fc.getFieldIndex("Tags"), conceptUri);
							}

							index++;
						}
					} catch (RRSException e) {
						log.debug(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
								e.getMessage()), e);
						recordErrorMap.put(records[index].getRowCount(), e);
					} catch (Exception e) {
						log.error(NLS.bind(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
								e.getMessage()), e);
						recordErrorMap.put(records[index].getRowCount(), new RRSException(NLS.bind(
								((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Unexpected_Exception,
								e.getMessage()), e));
					}
				}
			}
			// Module binding updates apply only when importing into an existing module; modules
			// prepared from the file are created whole below instead.
			if (!modulesPreparedDuringImport) {
				for (Module m : updatedModules.values()) {
					log.debug("Creating bindings in module");
					// Deleted IDs are resolved to binding URLs before the update so deletions can
					// be reported by URL.
					for (String bindingId : deletedIds) {
						Binding deletedBinding = m.getRoot().findByBoundIdentifier(bindingId);
						if (deletedBinding != null) {
							deletedBindings.put(bindingId, deletedBinding.getUrl());
						}
					}
					IModuleUpdater moduleUpdater = ModuleUpdater.create(getContext(), new NullProgressMonitor());
					IModuleUpdater.BindingCreationDetails bindingCreationDetails = new IModuleUpdater.BindingCreationDetails();
					bindingCreationDetails.setCopyPolicy(null);
					bindingCreationDetails.setCreateCoreArtifact(true);
					bindingCreationDetails.setResourceContext(projectContext);
					bindingCreationDetails.setStrategy(IBindingUpdateStrategy.StrategyType.Complete.create());
					bindingCreationDetails.setTargetAssetFolder(m.getAssetFolder());

					// only update the module binding if bindings were changed, deleted or prepared
					Collection<String> changedBindings = importReport.getUpdatedBindings().values();
					// The module binding is rewritten only when something changed, was deleted or
					// was newly prepared; otherwise the module is left untouched.
					if ((changedBindings != null && changedBindings.size() > 0) || deletedIds.size() > 0
							|| preparedBindings.size() > 0) {
						IBindingUpdateStrategy updateStrategy = new CsvModuleBindingUpdateStrategy(
								module.getRoot(), bindingCreationDetails, true, changedBindings);

						/*
						 * Correct the parents and book orders of all bindings before the module binding is updated.
						 */

						updateParentBindings(module.getRoot());

						IBindingUpdatePlanner.BindingUpdatePlanResult result = moduleUpdater.updateModuleBinding(module.getRoot(),
								projectContext, updateStrategy);

						for (CreatedResource newResource : result.getCreated()) {
							if ((Object) newResource instanceof CreatedBindingResource) {
								CreatedBindingResource newBinding = (CreatedBindingResource) (Object) newResource;
								// Tags were remembered against the placeholder URL of each new
								// binding; they are applied only now, once the binding has a real
								// location.
								List<String> tags = bindingTags.get(newBinding.getPlaceholder());
								if (tags != null && tags.size() > 0) {
									tagNewResource(tags, newResource.getLocation());
								}
								importReport.addCreatedBinding(newBinding.getLocation());
							}
						}
					}
				}
			}
			if (importingIntoFolder) {
				// Modules from the file are created only if no row failed at all; a single row
				// error leaves every prepared module uncreated.
				if (recordErrorMap.keySet().size() == 0) {
					for (Module m : modules.values()) {
						createModule(m, importContext);
						module = null;
					}
				}
			}
		} catch (RRSException e) {
			// An error outside the per-row handling is recorded against the last row counted, or 0
			// if no row was read.
			recordErrorMap.put(rowCount, e);
		}
		// deletedIds is cleared and dropped after every run, so it must be set again before the
		// next import uses it.
		deletedIds.clear();
		deletedIds = null;		
		return recordErrorMap;
	}


}
