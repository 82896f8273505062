/*
 * Loads and saves per-context ID mappings, which are RDF documents tying alternate identifiers to
 * resource URIs, and a shared index that maps each context URI to the URI of its mapping file.
 * Reads fetch the index and then the mapping file from storage with a preauthorized user, and turn
 * the RDF into import mappings (keyed by ID) or export mappings (keyed by resource URI and type).
 * Saving builds new RDF for a mapping and stores it as a new file that points back to the previous
 * one. It then rewrites the index to point the context at the new file, using the index etag it
 * read. All storage calls go through the IStorageService held by the instance.
 */
package com.ibm.rdm.fronting.server.services.uid;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAlternateID;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.repository.common.util.NLS;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Stateless apart from the storage service, so one instance can serve many calls; each call gets
 * its request context as an argument.
 */
public class AlternateIDService implements IAlternateIDService {
	
	/**
	 * Last path segment of the index resource, used in both its storage URL and its fronting URI.
	 */
	public static final String ALTERNATE_ID_URI = "alternateIDServices";
	public static final Log logger = LogFactory.getLog(AlternateIDService.class);

	/**
	 * Storage service that every read and write of the index and mapping files goes through; it is
	 * null when the no-argument constructor is used.
	 */
	private final IStorageService storage;
	
	/**
	 * Leaves storage null, so only the methods that work on a Model or on Config alone, such as
	 * the read*Model methods and createIDMappingRDF, can be used on such an instance.
	 */
	public AlternateIDService() {
		super();
		storage = null;
	}
	
	/**
	 * Looks up the storage service once from the provider; the rest of the class depends on it
	 * being set here.
	 */
	public AlternateIDService(IInternalServiceProvider serviceProvider) {
		super();
		storage = (IStorageService)serviceProvider.getService(IStorageService.class);
	}
	
	/**
	 * Fetches one mapping file and parses it for import. A null contextMappingUri returns null
	 * without any storage call. A file that is not found or gone gives an empty mapping for the
	 * context. Other GET failures are logged and rethrown; the outer handler rethrows
	 * UnauthorizedException and logs other RRSExceptions, returning null. The result is always an
	 * AlternateIDImportMapping or null, which the cast in buildAlternateIDMappingForImport relies
	 * on.
	 */
	public IAlternateIDMapping getIdMapping(String contextUri, String contextMappingUri, InternalHttpExecutionContext executionContext, boolean abbreviated ) throws Exception {
		IAlternateIDMapping idMappingModel = null;
		if (contextMappingUri != null) {
			try  {
				IServiceResponse jfsResponse = null;
				try {
					jfsResponse = this.doGetWithPreAuth(contextMappingUri, new HashMap<String, String>(), executionContext);
				} catch(final NotFoundException e) {
						// The empty mapping has a null etag because no file was read.
						return new AlternateIDImportMapping(contextUri, null);
					} catch(final GoneException e) {
						return new AlternateIDImportMapping(contextUri, null);
					} catch(Exception e) {
					AlternateIDService.logger.error(new StringBuilder("Could not read UID; status on GET: ").append(e.getLocalizedMessage()).toString());
						throw e;
					}
					// The etag travels with the parsed mapping so that a later save can carry the
					// version it was read from.
					String etag = jfsResponse.getEtag();
					Model model = (Model)jfsResponse.getAdapter(Model.class);
					idMappingModel = this.readIdMappingModelForImport(model, contextMappingUri, contextUri, etag, executionContext, abbreviated);
			} catch(UnauthorizedException e) {
				throw e;
			} catch (RRSException e) {
				// After this log the method returns null; callers such as
				// buildAlternateIDMappingForImport turn that into an empty mapping.
				logger.error(NLS.bind(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Command_Error, e.getLocalizedMessage()),  e); //$NON-NLS-1$
			}
		}
		return idMappingModel;
	}
	
	/**
	 * Never returns null: a missing index, entry or file falls back to an empty import mapping for
	 * contextUri, while a failure reading the index is thrown.
	 */
	public IAlternateIDImportMapping buildAlternateIDMappingForImport(String contextUri, InternalHttpExecutionContext executionContext, boolean abbreviated) throws Exception {
		AlternateIDImportMapping alternateIDImportMapping = null;
		HashMap<String, String> contextToMappingFileList = null;
		try {
			// A failure reading the index is logged and thrown; a missing index leaves the map
			// null so the empty-mapping path below is taken.
			contextToMappingFileList = this.getContextToMappingFileList(executionContext);
		} catch (Exception e1) {
			logger.error(NLS.bind(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Command_Error, e1.getLocalizedMessage()),  e1); //$NON-NLS-1$
			throw e1;
		}
		// Missing index: no context has a mapping yet, so the caller gets an empty mapping instead
		// of an error.
		if (contextToMappingFileList == null) {
			return new AlternateIDImportMapping(contextUri, null);
		}
		// A context not listed in the index gives null here, and getIdMapping then returns null
		// without a storage call.
		String contextMappingUri = contextToMappingFileList.get(contextUri);
		
		alternateIDImportMapping = (AlternateIDImportMapping)this.getIdMapping(contextUri, contextMappingUri, executionContext, abbreviated );
		if (alternateIDImportMapping == null) {
			alternateIDImportMapping = new AlternateIDImportMapping(contextUri, null);
		}
		return alternateIDImportMapping;
	}

	/**
	 * Retrieves a resource as the preauthorized user, building the request from the storage
	 * parameters held by the execution context with the given URL set on them.
	 */
	private IServiceResponse doGetWithPreAuth(String url,
			Map<String, String> headers, InternalHttpExecutionContext context) throws Exception {
		StorageParams params = context.getStorageParams();
		return this.storage.retrieveResource(params
				.setURI(url)
				.setPreauthorizedUser());
	}
	
	/**
	 * Builds a standalone execution context for a synthetic request: a 200 OK response on protocol
	 * "https" 1.1, the given method and URL, and each header name and value passed through
	 * SecurityUtil.sanitizeHeader. The result is flagged as preauthorized.
	 */
	public static IDoNothingInterface getPreAuthContext(HttpConstants.HttpMethod method, String url, Map<String, String> headers) {
          HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1,1), 200, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
          HttpRequest request = new BasicHttpRequest(method.toString(), url);
          // A null header map is treated as an empty one, so the loop below needs no null check.
          if (headers == null) {
                  headers = new HashMap<String, String>();
          }
          for (String headerName : headers.keySet()) {
                  request.addHeader(new BasicHeader(SecurityUtil.sanitizeHeader(headerName), SecurityUtil.sanitizeHeader(headers.get(headerName))));
          }
          return new InternalHttpExecutionContext(request, response).setPreAuth(true);
  }

	/**
	 * Fetches the raw index response, or null when it is not found, gone or fails; only the last
	 * case is logged.
	 */
	public IServiceResponse getMappingContext(InternalHttpExecutionContext context) {
		String url = getContextToIDMappingURI();
		IServiceResponse jfsResponse = null;
		try {
			jfsResponse = this.doGetWithPreAuth(url, new HashMap<String, String>(), context);
		} catch(final NotFoundException e) {
		} catch(final GoneException e) {
		} catch(Exception e) {
			AlternateIDService.logger.error(new StringBuilder("Could not read UID; status on GET: ").append(e.getLocalizedMessage()).toString());
		}
		return jfsResponse;
	}
	
	/**
	 * Returns null, not an empty map, when the index does not exist or is gone, so callers can
	 * tell a missing index from an empty one.
	 */
	public HashMap<String, String> getContextToMappingFileList(InternalHttpExecutionContext context) throws Exception {
		// The GET uses the storage URL of the index, while parsing below looks up the fronting URI
		// as the subject.
		String url = getContextToIDMappingURI();
		IServiceResponse jfsResponse = null;
		HashMap<String, String> contextMappingMap = null;
		try {
			jfsResponse = this.doGetWithPreAuth(url, new HashMap<String, String>(), context);
		} catch(final NotFoundException e) {
			return contextMappingMap;
		} catch(final GoneException e) {
			return contextMappingMap;
		} catch(Exception e) {
			AlternateIDService.logger.error(new StringBuilder("Could not read UID; status on GET: ").append(e.getLocalizedMessage()).toString());
			throw e;
		}
		Model model = (Model)jfsResponse.getAdapter(Model.class);
		// The index document is parsed with the fronting URI as the subject whose mapping entries
		// are read.
		contextMappingMap = this.readContextToMappingLocationModel(model, this.getContextToIDMappingFrontingURI());
		return contextMappingMap;
	}
	
	/**
	 * Turns an index Model into a map from context (component) URI to mapping-file URI. Each
	 * mapping node needs both an RRMAlternateID.resource and an OslcConfig.component object; if
	 * either is missing the entry is logged as a warning and skipped. A second entry for the same
	 * component replaces the first. Any exception stops the scan and returns the entries gathered
	 * so far, so an unreadable index yields a partial or empty map, never null.
	 */
	public HashMap<String, String> readContextToMappingLocationModel(Model model, String idFileUri) {
		HashMap<String, String> contextToFileMap = new HashMap<String, String>();
		try {
			// If the model has no statements about idFileUri, listProperties finds nothing and the
			// result is an empty map.
			Resource projMapping = model.getResource(idFileUri);

			StmtIterator mappings = projMapping.listProperties(RRMAlternateID.mapping);

			while (mappings.hasNext()) {
				Statement mapping = mappings.next();
				String resourceUri = null;
				String contextUri = null;

				if (mapping.getResource().hasProperty(RRMAlternateID.resource)) {
					resourceUri = mapping.getResource().getProperty(RRMAlternateID.resource).getResource().getURI();
				}
				if (mapping.getResource().hasProperty(OslcConfig.component)) {
					contextUri = mapping.getResource().getProperty(OslcConfig.component).getResource().getURI();
				}
				// Example: a node with component C and resource F gives C to F; a node with only F
				// logs "Resource Uri: F; Context Uri: null".
				if (resourceUri != null && contextUri !=null) {
					contextToFileMap.put(contextUri, resourceUri);
				} else {
					AlternateIDService.logger.warn(new StringBuilder("Mapping missing information.  Resource Uri: ").append(resourceUri).append("; Context Uri: ").append(contextUri).toString());
				}
			}
			return contextToFileMap;
		} catch(Exception e) {
			AlternateIDService.logger.error("Error", e);
		}
		return contextToFileMap;
	}


	/**
	 * Parses a mapping file into an import mapping keyed by alternate ID. The previous-revision
	 * link and each mapping entry are parsed in their own try blocks, so one bad entry is logged
	 * and skipped while the rest still load. With abbreviated set, only the resource URI, type,
	 * bound identifier and master attribute are kept for each entry. The result is never null; on
	 * an outer failure it holds whatever entries were loaded before the failure.
	 */
	public AlternateIDImportMapping readIdMappingModelForImport(Model model, String mappingFileUri, String contextUri, String etag, InternalHttpExecutionContext context, boolean abbreviated) {
		AlternateIDImportMapping importMapping = new AlternateIDImportMapping(contextUri, etag);
		try {
			
			// The mapping file's subject is its own URI, the same one the index lists for the
			// context.
			Resource contextSpecificMapping = model.getResource(mappingFileUri);
			try {
				// The previous revision is stored as a blank node holding a previousRevision link;
				// its object's string form, here a URI, becomes the previous-revision URI.
				if (contextSpecificMapping.asResource().hasProperty(RRMAlternateID.previousRevisionResource)) {
					Statement previousRevision = contextSpecificMapping.asResource().getProperty(RRMAlternateID.previousRevisionResource);
					if (previousRevision.getResource().hasProperty(RRMAlternateID.previousRevision)) {
						Statement previousRevisionUri = previousRevision.getProperty(RRMAlternateID.previousRevision);
						importMapping.setPreviousRevisionURI(previousRevisionUri.getObject().toString());
					}
				}
			} catch (Exception ex) {
				AlternateIDService.logger.error("Error parsing previous revision", ex);
			} 
			StmtIterator mappings = contextSpecificMapping.listProperties(RRMAlternateID.mapping);
			while (mappings.hasNext()) {
				// The per-entry try means a malformed entry, for example a non-numeric bound
				// identifier or string length, drops only that entry and the loop moves on.
				try {
					Statement mapping = mappings.next();
					String resourceUri = null;
					String associatedContext = null;
					String associatedType = null;
					String id = null;
					BigInteger boundIdentifier = null;

					if (mapping.getResource().hasProperty(RRMAlternateID.resource)) {
						resourceUri = mapping.getResource().getProperty(RRMAlternateID.resource).getResource().getURI();
					}
					if (mapping.getResource().hasProperty(RRMAlternateID.associatedContext)) {
						associatedContext = mapping.getResource().getProperty(RRMAlternateID.associatedContext).getResource().getURI();
					}
					if (mapping.getResource().hasProperty(RRMAlternateID.associatedType)) {
						associatedType = mapping.getResource().getProperty(RRMAlternateID.associatedType).getResource().getURI();
					}
					if (mapping.getResource().hasProperty(DCTerms.identifier)) {
						id = mapping.getResource().getProperty(DCTerms.identifier).getString();
					}
					if (mapping.getResource().hasProperty(RRMModules.boundIdentifier)) {
						// Example: a boundIdentifier literal "42" becomes BigInteger 42. A literal
						// like "4x" throws before setUriForID runs, so the whole entry is dropped.
						boundIdentifier = new BigInteger(mapping.getResource().getProperty(RRMModules.boundIdentifier).getLiteral().getString());
					}
					// The well-known XHTML datatype and heading attribute URIs are skipped on
					// import, so they never appear in the import mapping; export does not skip
					// them.
					if (resourceUri != null && (resourceUri.equals(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI) || resourceUri.equals(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI))) {
						continue;
					}
					if (resourceUri != null) {
						// The entry is registered first, and every later property is attached to
						// the MappingValue that the mapping then returns for this ID.
						importMapping.setUriForID(id, resourceUri, associatedType, boundIdentifier);
						MappingValue mappedValueForID = importMapping.getMappedValueForID(id);
						// If the mapping did not keep a value for this ID, no further properties
						// can be attached, so the entry ends here.
						if (mappedValueForID == null) {
							continue;
						}
						// The master attribute is read before the abbreviated check, so
						// abbreviated mappings still carry it.
						if (mapping.getResource().hasProperty(RRMAlternateID.masterAttribute)) {
							mappedValueForID.setMasterAttribute(mapping.getResource().getProperty(RRMAlternateID.masterAttribute).getLiteral().getString());
						}
						if (abbreviated) {
							continue;
						}
						if (mapping.getResource().hasProperty(RRMModules.assetFolder)) {
							mappedValueForID.setAssetFolder(mapping.getResource().getProperty(RRMModules.assetFolder).getResource().getURI());
						}
						if (mapping.getResource().hasProperty(DCTerms.title)) {
							mappedValueForID.setTitle(mapping.getResource().getProperty(DCTerms.title).getLiteral().getString());
						}
						if (mapping.getResource().hasProperty(RRMModules.boundArtifact)) {
							mappedValueForID.setBoundArtifact(mapping.getResource().getProperty(RRMModules.boundArtifact).getResource().getURI());
						}
						if (mapping.getResource().hasProperty(RRMAlternateID.originalDataType)) {
							mappedValueForID.setOriginalDataType(mapping.getResource().getProperty(RRMAlternateID.originalDataType).getResource().getURI());
						}
						if (mapping.getResource().hasProperty(RRMAlternateID.originalAttDefType)) {
							mappedValueForID.setOriginalAttDefType(mapping.getResource().getProperty(RRMAlternateID.originalAttDefType).getResource().getURI());
						}
						if (mapping.getResource().hasProperty(RRMAlternateID.originalDataTypeReference)) {
							mappedValueForID.setOriginalDataTypeReference(mapping.getResource().getProperty(RRMAlternateID.originalDataTypeReference).getResource().getURI());
						}
						// Example: a max length of "255" sets 255. A non-integer string throws
						// here; the entry is already registered, but the properties after this
						// point are lost for it.
						if (mapping.getResource().hasProperty(RRMAlternateID.originalStringMaxLength)) {
							String strOriginalStringSize = mapping.getResource().getProperty(RRMAlternateID.originalStringMaxLength).getString();
							if (strOriginalStringSize != null) {
								mappedValueForID.setOriginalStringSize(Integer.parseInt(strOriginalStringSize));
							}
						}
						if (mapping.getResource().hasProperty(RRMAlternateID.originalContentType)) {
							mappedValueForID.setOriginalContentType(mapping.getResource().getProperty(RRMAlternateID.originalContentType).getString());
						}
						// Each original XHTML value is a node pairing an attribute definition with
						// an rdf:value. Only literal values are stored, keyed by that attribute
						// definition. A node without hasAttrDef or rdf:value throws and ends the
						// parsing of this entry.
						StmtIterator hasOriginalXhtmlValueList = mapping.getResource().listProperties(RRMAlternateID.hasOriginalXhtmlValue);
						while(hasOriginalXhtmlValueList.hasNext()) {
							Resource hasOriginalXhtmlValue = hasOriginalXhtmlValueList.next().getResource();
							String attrDef = hasOriginalXhtmlValue.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();
							Statement rdfValue = hasOriginalXhtmlValue.getProperty(RDF.value);
							RDFNode valueObject = rdfValue.getObject();
							if (valueObject.isLiteral()) {
								Literal rdfValueLiteral = valueObject.asLiteral();
								String htmlValue = rdfValueLiteral.getString();
								mappedValueForID.setOriginalXhtmlValue(attrDef, htmlValue);
							}
						}
						// Simplified attribute URIs are appended to any list the value already
						// has, creating the list on first use; a repeated ID therefore accumulates
						// attributes.
						StmtIterator listProperties = mapping.getResource().listProperties(RRMAlternateID.simplifiedAttribute);
						if (listProperties.hasNext() &&  id != null) {
							List<String> simplifiedAttributes = mappedValueForID.getSimplifiedAttributes();
							if (simplifiedAttributes == null) {
								simplifiedAttributes = new ArrayList<String>();
								mappedValueForID.setSimplifiedAttributes(simplifiedAttributes);
							}
							while (listProperties.hasNext()) {
								Statement next = listProperties.next();
								if (next != null) {
									simplifiedAttributes.add(next.getResource().getURI());
								}
							}

						}
					} else {
						// Reached only when the entry has no resource URI, which includes entries
						// written with the temporary placeholder URI.
						String errorString = new StringBuilder("Mapping is missing information.").append(" Resource Uri: ").append(resourceUri).append(" Identifier: ").append(id).append(" Project Uri: ").append(contextUri).append(" Associated Context: ").append(associatedContext).toString(); //$NON-NLS-1$ //$NON-NLS-2$
						logger.error(errorString);
					}
				} catch (Exception e) {
					logger.error("Error in inner iteration on read for import", e);
				}
			}
			return importMapping;
		} catch (Exception e) {
			logger.error("Error in outer iteration on read for import", e);
		}
		return importMapping;

	}
	
	/**
	 * Export counterpart of readIdMappingModelForImport, keyed by resource URI and associated type
	 * instead of by ID. Each optional property looks up the MappingValue again and is skipped when
	 * none exists. The well-known URIs are not filtered. The mapping is marked as not updated
	 * before it is returned, so it starts out clean whatever was parsed.
	 */
	public IAlternateIDExportMapping readIdMappingModelForExport(Model model, String mappingFileUri, String contextUri, String etag) {
		AlternateIDExportMapping contextSpecificExportMapping = new AlternateIDExportMapping(contextUri, etag);
		try {
			Resource projMapping = model.getResource(mappingFileUri);

			StmtIterator mappings = projMapping.listProperties(RRMAlternateID.mapping);
			// Parse errors in the previous-revision link are logged and do not stop the mapping
			// entries below from loading.
			try {
				if (projMapping.asResource().hasProperty(RRMAlternateID.previousRevisionResource)) {
					Statement previousRevision = projMapping.asResource().getProperty(RRMAlternateID.previousRevisionResource);
					if (previousRevision.getResource().hasProperty(RRMAlternateID.previousRevision)) {
						Statement previousRevisionUri = previousRevision.getProperty(RRMAlternateID.previousRevision);
						contextSpecificExportMapping.setPreviousRevisionURI(previousRevisionUri.getObject().toString());
					}
				}
			} catch (Exception ex) {
				AlternateIDService.logger.error("Error parsing previous revision", ex);
			} 
			
			while (mappings.hasNext()) {
				try {
					Statement mapping = mappings.next();
					String resourceUri = null;
					String associatedContext = null;
					String associatedType = null;
					String id = null;
					BigInteger boundIdentifier = null;

					if (mapping.getResource().hasProperty(RRMAlternateID.resource)) {
						resourceUri = mapping.getResource().getProperty(RRMAlternateID.resource).getResource().getURI();
					}
					// Throwable is caught here so that a malformed associated context, which is
					// used only in the warning text, never drops the entry.
					if (mapping.getResource().hasProperty(RRMAlternateID.associatedContext)) {
						try {
							associatedContext = mapping.getResource().getProperty(RRMAlternateID.associatedContext).getResource().getURI();
						} catch (Throwable e) {
							logger.error(NLS.bind(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Command_Error, e.getLocalizedMessage()),  e); //$NON-NLS-1$
						}						
					}
					if (mapping.getResource().hasProperty(RRMAlternateID.associatedType)) {
						associatedType = mapping.getResource().getProperty(RRMAlternateID.associatedType).getResource().getURI();
					}
					if (mapping.getResource().hasProperty(DCTerms.identifier)) {
						id = mapping.getResource().getProperty(DCTerms.identifier).getString();
					}
					if (mapping.getResource().hasProperty(RRMModules.boundIdentifier)) {
						boundIdentifier = new BigInteger(mapping.getResource().getProperty(RRMModules.boundIdentifier).getLiteral().getString());
					}
					// The entry is registered only when both the resource URI and the context URI
					// argument are set; a null contextUri makes every entry log this warning.
					if (resourceUri != null && contextUri !=null) {
						contextSpecificExportMapping.setIdForUri(resourceUri, associatedType, id, boundIdentifier);
					} else {
						AlternateIDService.logger.warn(new StringBuilder("Mapping missing information.  Resource Uri: ").append(resourceUri).append("; Context Uri: ").append(contextUri).append("; Associated Context: ").append(associatedContext).toString());
					}
			
					// Each optional property below fetches the MappingValue by resource URI and
					// type and skips the property when none is returned.
					if (mapping.getResource().hasProperty(RRMAlternateID.masterAttribute)) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							mappedValueForID.setMasterAttribute(mapping.getResource().getProperty(RRMAlternateID.masterAttribute).getLiteral().getString());
						}
					}

					
					if (mapping.getResource().hasProperty(RRMModules.assetFolder)) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							mappedValueForID.setAssetFolder(mapping.getResource().getProperty(RRMModules.assetFolder).getResource().getURI());
						}
					}
					if (mapping.getResource().hasProperty(DCTerms.title)) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							mappedValueForID.setTitle(mapping.getResource().getProperty(DCTerms.title).getLiteral().getString());
						}
					}
					if (mapping.getResource().hasProperty(RRMModules.boundArtifact)) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							mappedValueForID.setBoundArtifact(mapping.getResource().getProperty(RRMModules.boundArtifact).getResource().getURI());
						}
					}
					if (mapping.getResource().hasProperty(RRMAlternateID.originalDataType)) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							mappedValueForID.setOriginalDataType(mapping.getResource().getProperty(RRMAlternateID.originalDataType).getResource().getURI());
						}
					}
					if (mapping.getResource().hasProperty(RRMAlternateID.originalDataTypeReference)) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							mappedValueForID.setOriginalDataTypeReference(mapping.getResource().getProperty(RRMAlternateID.originalDataTypeReference).getResource().getURI());
						}
					}
					if (mapping.getResource().hasProperty(RRMAlternateID.originalStringMaxLength)) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							String strOriginalStringSize = mapping.getResource().getProperty(RRMAlternateID.originalStringMaxLength).getString();
							if (strOriginalStringSize != null) {
								mappedValueForID.setOriginalStringSize(Integer.parseInt(strOriginalStringSize));
							}
						}
					}
					if (mapping.getResource().hasProperty(RRMAlternateID.originalContentType)) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							mappedValueForID.setOriginalContentType(mapping.getResource().getProperty(RRMAlternateID.originalContentType).getString());
						}
					}
					if (mapping.getResource().hasProperty(RRMAlternateID.originalAttDefType)) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							mappedValueForID.setOriginalAttDefType(mapping.getResource().getProperty(RRMAlternateID.originalAttDefType).getResource().getURI());
						}
					}
					// Same handling as on import: each node needs an attribute definition and an
					// rdf:value, and only literal values are kept.
					StmtIterator hasOriginalXhtmlValueList = mapping.getResource().listProperties(RRMAlternateID.hasOriginalXhtmlValue);
					while(hasOriginalXhtmlValueList.hasNext()) {
						Resource hasOriginalXhtmlValue = hasOriginalXhtmlValueList.next().getResource();
						String attrDef = hasOriginalXhtmlValue.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();
						Statement rdfValue = hasOriginalXhtmlValue.getProperty(RDF.value);
						RDFNode valueObject = rdfValue.getObject();
						if (valueObject.isLiteral()) {
							Literal rdfValueLiteral = valueObject.asLiteral();
							String htmlValue = rdfValueLiteral.getString();
							MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
							if (mappedValueForID !=  null) {
							    mappedValueForID.setOriginalXhtmlValue(attrDef, htmlValue);
							}
						}
					}
					
					// Unlike the import path, this is guarded by a non-null resource URI instead
					// of a non-null ID, since export keys values by URI.
					StmtIterator listProperties = mapping.getResource().listProperties(RRMAlternateID.simplifiedAttribute);
					if (listProperties.hasNext() &&  resourceUri != null) {
						MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
						if (mappedValueForID != null) {
							List<String> simplifiedAttributes = mappedValueForID.getSimplifiedAttributes();
							if (simplifiedAttributes == null) {
								simplifiedAttributes = new ArrayList<String>();
								mappedValueForID.setSimplifiedAttributes(simplifiedAttributes);
							}
							while (listProperties.hasNext()) {
								Statement next = listProperties.next();
								if (next != null) {
									simplifiedAttributes.add(next.getResource().getURI());
								}
							}
						}
					}
				} catch (Exception ex) {
					AlternateIDService.logger.error("Error in inner iteration on read for export", ex);
				}
			}
		} catch (Exception e) {
			AlternateIDService.logger.error("Error in outer iteration on read for export", e);
		}
		
		// Parsing calls setters that may mark IDs as changed, so the flag is reset after loading
		// to show that nothing needs saving yet.
		contextSpecificExportMapping.setIdsUpdated(false);
		return contextSpecificExportMapping;
	}
	
	/**
	 * Reads the index, then the context's mapping file, and parses it for export. A missing index,
	 * or a mapping file that is not found or gone, gives an empty mapping with a null etag. Unlike
	 * the import path, a context with no index entry returns null. Other failures are logged and
	 * rethrown.
	 */
	public IAlternateIDExportMapping buildAlternateIDMappingForExport(String contextUri,InternalHttpExecutionContext executionContext) 
			throws Exception {
		IAlternateIDExportMapping idMappingModelForExport = null;
		HashMap<String, String> contextToMappingFileList = null;
		
		try{
			contextToMappingFileList = getContextToMappingFileList(executionContext);
		} catch (Exception e1) {
			logger.error(NLS.bind(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Command_Error, e1.getLocalizedMessage()),  e1); //$NON-NLS-1$
			throw e1;
		}
		if (contextToMappingFileList == null) {
			return new AlternateIDExportMapping(contextUri, null);
		}
		
		// get the mapping file location for the context
		String contextToMappingLocation = contextToMappingFileList.get(contextUri);
		if (contextToMappingLocation != null) {
			IServiceResponse jfsResponse = null;
			try {
				jfsResponse = this.doGetWithPreAuth(contextToMappingLocation, new HashMap<String, String>(), executionContext);
			} catch(final NotFoundException e) {
					return new AlternateIDExportMapping(contextUri, null);
				} catch(final GoneException e) {
					return new AlternateIDExportMapping(contextUri, null);
				} catch(Exception e) {
					AlternateIDService.logger.error(new StringBuilder("Could not read UID; status on GET: ").append(e.getLocalizedMessage()).toString(), e);
					throw e;
				}
			// The etag is passed on so the export mapping records which version of the file it
			// came from.
			String etag = jfsResponse.getEtag();

			Model model = (Model)jfsResponse.getAdapter(Model.class);
			idMappingModelForExport = this.readIdMappingModelForExport(model, contextToMappingLocation, contextUri, etag);
		}
		return idMappingModelForExport;
	}
	
	/**
	 * Writes the index document. When isNew is set, the index is created under the parent of its
	 * URL with the last segment as its name. Otherwise it is updated at its full URL with If-Match
	 * set to the given etag.
	 */
	private IServiceResponse updateContextToMappingFile(IDoNothingInterface context, byte [] content, String etag, boolean isNew) throws Exception {
		String resourceURL = getContextToIDMappingURI();
		String contentType = HttpContentTypes.RdfXml.getMimeType();
		// Example: for ".../X/alternateIDServices" the base is ".../X" and the name is
		// "alternateIDServices", so the created resource ends up at the URL that
		// getContextToIDMappingURI returns.
		int index = resourceURL.lastIndexOf("/");
		String baseResourceURL = resourceURL.substring(0, index);
		String resourceName = resourceURL.substring(index + 1);
    
		IServiceResponse jfsResponse = null;
		if (isNew) {
			jfsResponse = this.storage.createResource(new StorageParams()
				.setPreauthorizedUser()
				.setName(resourceName)
				.setURI(baseResourceURL)
				.setStream(StreamUtil.toStream(content))
				.setContentType(contentType));
		} else {
			// Under HTTP If-Match, "*" matches any current version, so a null etag makes the
			// update unconditional.
			if (etag == null) {
				etag = "*";
			}
			jfsResponse = this.storage.updateResource(new StorageParams()
				.setPreauthorizedUser()
				.setURI(resourceURL)
				.setStream(StreamUtil.toStream(content))
				.setIfMatches(etag)
				.setContentType(contentType));
		}
		return jfsResponse;
	}
	
	/**
	 * Stores a mapping file as a new resource in the UID storage collection each time, never
	 * overwriting the old one. No name is given, so the storage response supplies the new file's
	 * URI through getServerPathURI. The old file stays in place, linked from the new one through
	 * the previous-revision property that createIDMappingRDF writes.
	 */
	private IServiceResponse rollIDMappingFile(IDoNothingInterface context,
			byte[] iDMappingRDF, String etag, String existingUrl)
			throws Exception {
		String contentType = HttpContentTypes.RdfXml.getMimeType();
		// Unlike getContextToIDMappingURI, no "/" is added after the storage name, so the new file
		// goes into the collection itself.
		String uidStorageUri = new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(RRCConstants.Service.UID.getStorageName()).toString();
		IServiceResponse jfsResponse = null;
		jfsResponse = this.storage.createResource(new StorageParams()
			.setPreauthorizedUser()
			.setURI(uidStorageUri)
			.setStream(StreamUtil.toStream(iDMappingRDF))
			.setContentType(contentType));
		return jfsResponse;
	}

	/**
	 * Serializes a context-to-file map as an index document: one mapping node per context, holding
	 * its component URI and its file URI. An empty map yields an index with no mapping entries.
	 */
	private byte[] createContextToMappingListRDF(
			HashMap<String, String> contextList, IDoNothingInterface context) {
		Model rrmModel = RRMReqIF.initialiseRRMModel();
		// The empty subject URI refers to the document itself in RDF/XML, so the serialized index
		// names no absolute subject.
		Resource contextToMapping = rrmModel.createResource("", RRMAlternateID.projectMappingClass);
		for (String contextUrl : contextList.keySet()) {
			String fileUri = contextList.get(contextUrl);
			Resource mapping = rrmModel.createResource();
			contextToMapping.addProperty(RRMAlternateID.mapping, mapping);
			mapping.addProperty(OslcConfig.component, rrmModel.createResource(contextUrl));
			mapping.addProperty(RRMAlternateID.resource, rrmModel.createResource(fileUri));
		}
		return RDFWriterUtil.serializeModelToUTF8(rrmModel, null);
	}

	/**
	 * Builds the RDF for one mapping. For a storage create, the subject is the document itself and
	 * resourceUri, when non-empty, becomes the previous revision. Otherwise resourceUri is the
	 * subject and the mapping's own previous-revision URI is kept. Each non-null value in the ID
	 * map becomes one mapping node, and empty strings, zero sizes and nulls are left out.
	 */
	public Model createIDMappingRDF(IAlternateIDMapping mapping, IDoNothingInterface context,
			String resourceUri, boolean isForStorageCreateOperation) {
		Model rrmModel = RRMReqIF.initialiseRRMModel();
		Resource idMapping = null;
		String previousRevisionUri = null;
		// persistAlternateIDMapping passes the current file URI here, so each new file links to
		// the one it replaces; a context with no file yet (null URI) gets no link.
		if (isForStorageCreateOperation) {
			idMapping = rrmModel.createResource("", RRMAlternateID.idMappingClass);
			if (resourceUri!=null && !resourceUri.equals("")) {
				previousRevisionUri = resourceUri;
			}
		} else {
			idMapping = rrmModel.createResource(resourceUri, RRMAlternateID.idMappingClass);
			previousRevisionUri = mapping.getPreviousRevisionURI();
		}
		// The link is written as a blank node so that it has the same shape readIdMappingModelFor*
		// expect.
		if (previousRevisionUri != null) {
			Resource previousRevisionResource = rrmModel.createResource();
			idMapping.addProperty(RRMAlternateID.previousRevisionResource, previousRevisionResource);
			previousRevisionResource.addProperty(RRMAlternateID.previousRevision, rrmModel.createResource(previousRevisionUri));
		}
		HashMap<String, MappingValue> idToURIMap = mapping.getIdToURIMap();
		for (String id : idToURIMap.keySet()) {
			MappingValue mappingValue = idToURIMap.get(id);
			// Null values are skipped, so an ID that maps to null is not written.
			if (mappingValue == null) { continue; }
			Resource mappingResource = rrmModel.createResource();
			idMapping.addProperty(RRMAlternateID.mapping, mappingResource);
			if (mappingValue.getSimplifiedAttributes() != null) {
				for (String simplifiedAttribute : mappingValue.getSimplifiedAttributes()) {
					mappingResource.addProperty(RRMAlternateID.simplifiedAttribute, rrmModel.createResource(simplifiedAttribute));
				}
			}
			
			if (mappingValue.getOriginalDataType() != null && mappingValue.getOriginalDataType().length() > 0) {
				mappingResource.addProperty(RRMAlternateID.originalDataType, rrmModel.createResource(mappingValue.getOriginalDataType()));
			}
			if (mappingValue.getOriginalAttDefType() != null && mappingValue.getOriginalAttDefType().length() > 0) {
				mappingResource.addProperty(RRMAlternateID.originalAttDefType, rrmModel.createResource(mappingValue.getOriginalAttDefType()));
			}
			// Only positive sizes are written; a value of 0 means no original length is recorded.
			if (mappingValue.getOriginalStringSize() > 0) {
				mappingResource.addProperty(RRMAlternateID.originalStringMaxLength, Integer.toString(mappingValue.getOriginalStringSize()));
			}
			if (mappingValue.getOriginalDataTypeReference() != null && mappingValue.getOriginalDataTypeReference().length() > 0) {
				mappingResource.addProperty(RRMAlternateID.originalDataTypeReference, rrmModel.createResource(mappingValue.getOriginalDataTypeReference()));
			}
			if (mappingValue.getOriginalContentType() != null && mappingValue.getOriginalContentType().length() > 0) {
				mappingResource.addProperty(RRMAlternateID.originalContentType, mappingValue.getOriginalContentType());
			}
			
			if (mappingValue.getOriginalXhtmlValues() != null && !mappingValue.getOriginalXhtmlValues().isEmpty()) {
				for (String attDef : mappingValue.getOriginalXhtmlValues().keySet()) {
					String originalXhtmlValue = mappingValue.getOriginalXhtmlValues().get(attDef);
					if (originalXhtmlValue != null) {
						// Example: `<pre space="preserve">` becomes `<pre xml:space="preserve">`
						// before the value is stored as a well-formed XML literal.
						originalXhtmlValue = originalXhtmlValue.replace("<pre space=\"preserve\"", "<pre xml:space=\"preserve\"");
						Resource hasOriginalXhtmlValue = rrmModel.createResource();
						mappingResource.addProperty(RRMAlternateID.hasOriginalXhtmlValue, hasOriginalXhtmlValue);
						hasOriginalXhtmlValue.addProperty(RRMRequirements.hasAttrDef, rrmModel.createResource(attDef));
						hasOriginalXhtmlValue.addProperty(RDF.value, rrmModel.createLiteral(originalXhtmlValue, true));
					}
				}
			}			
			
			if (mappingValue.getAssociatedTypeUri() != null && mappingValue.getAssociatedTypeUri().length() > 0) {
				mappingResource.addProperty(RRMAlternateID.associatedType, rrmModel.createResource(mappingValue.getAssociatedTypeUri()));
			}
			if (mappingValue.getUri() != null) {
				// Logs an error for any URI that is neither under the front-side URL nor one of
				// the two well-known URIs, or that contains the UID fronting name. The entry is
				// still written either way. Example: a URI on another host is logged and then
				// stored unchanged.
				if (!(mappingValue.getUri().startsWith(Config.getInstance().getRDMFrontSideURL()) || RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI.equals(mappingValue.getUri())||RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI.equals(mappingValue.getUri())) || mappingValue.getUri().contains(RRCConstants.Service.UID.getFrontingName())) {
					logger.error(NLS.bind("In alternate ID map for context {0}, the following value {1} was set with invalid URI {2}", mapping.getContextUri(), mappingValue.getAlternateId(), mappingValue.getUri() ));
				}
				// the temporary placeholder URI is never persisted
				if (!TEMP_URL_PLACEHOLDER.equals(mappingValue.getUri())) {
					mappingResource.addProperty(RRMAlternateID.resource, rrmModel.createResource(mappingValue.getUri()));
				}
			}
			// The identifier is written as a plain string literal, which the readers fetch with
			// getString.
			if (id != null) {
				mappingResource.addProperty(DCTerms.identifier, id);
			}
			if (mappingValue.getBoundIdentifier() != null) {
				mappingResource.addLiteral(RRMModules.boundIdentifier, mappingValue.getBoundIdentifier());
			}
			if (mappingValue.getMasterAttribute() != null ) {
				mappingResource.addLiteral(RRMAlternateID.masterAttribute, mappingValue.getMasterAttribute());
			}
			if (mappingValue.getAssetFolder() != null) {
				mappingResource.addProperty(RRMModules.assetFolder, rrmModel.createResource(mappingValue.getAssetFolder()));
			}
			if (mappingValue.getTitle() != null) {
				mappingResource.addLiteral(DCTerms.title, mappingValue.getTitle());
			}
			if (mappingValue.getBoundArtifact() != null) {
				mappingResource.addProperty(RRMModules.boundArtifact, rrmModel.createResource(mappingValue.getBoundArtifact()));
			}

		}
		return rrmModel;
	}

	/**
	 * Saves a mapping in four steps: read the index and its etag; build and store a new mapping
	 * file whose previous revision is the context's current file; point the context at the new
	 * file; write the index. The order matters: the new file's URI is known only after it is
	 * created. A missing index is not an error; it leads to an index holding just this context.
	 */
	public void persistAlternateIDMapping(IAlternateIDMapping mapping,
			InternalHttpExecutionContext context) throws Exception {
		boolean createContextMapping = false;
		HashMap<String, String> contextToMappingFileList = null;
		String contextMappingEtag = null;
		try {
			IServiceResponse contextMappingResponse = this.doGetWithPreAuth(getContextToIDMappingURI(), new HashMap<String, String>(), context);
			contextMappingEtag = contextMappingResponse.getEtag();
			contextToMappingFileList = this.readContextToMappingLocationModel((Model)contextMappingResponse.getAdapter(Model.class), this.getContextToIDMappingFrontingURI());
		} catch (final NotFoundException e1) {
			// A missing index is created rather than updated.
			createContextMapping = true;
		} catch (final GoneException e1) {
			createContextMapping = true;
		} catch (Exception e1) {
			// If the index read fails for any other reason, the save stops so the stored index is
			// left as it is.
			logger.error(NLS.bind(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Command_Error, e1.getLocalizedMessage()),  e1); //$NON-NLS-1$
			throw e1;
		}
		// After a not-found or gone index the list is still null; starting from an empty map gives
		// a new index holding only this context.
		if (contextToMappingFileList == null) {
			contextToMappingFileList = new HashMap<String, String>();
		}
		String mappingUri = contextToMappingFileList.get(mapping.getContextUri());
		// Passing true makes the document self-referencing, with mappingUri recorded as its
		// previous revision.
		Model IDMappingRDFModel = this.createIDMappingRDF(mapping, context, mappingUri, true);
		byte [] IDMappingRDF = RDFWriterUtil.serializeModelToUTF8(IDMappingRDFModel, null);
		IServiceResponse mappingFileResponse = this.rollIDMappingFile(context, IDMappingRDF, mapping.getEtag(), mappingUri);
		// The index records the URI the storage assigned to the new file, not one computed here.
		mappingUri = mappingFileResponse.getServerPathURI();
		contextToMappingFileList.put(mapping.getContextUri(), mappingUri);
		
		// Every other context's entry is carried over unchanged from the index that was read.
		byte[] contextToMappingListContent = this.createContextToMappingListRDF(contextToMappingFileList, context);
		// The index is written conditionally on the etag read above, so a concurrent change to it
		// makes this write fail rather than be overwritten.
		this.updateContextToMappingFile(context, contextToMappingListContent, contextMappingEtag, createContextMapping);		
	}

	
	/**
	 * Storage URL of the index: the JFS storage URL, the UID storage name, then
	 * "/alternateIDServices"; no separator is inserted between the first two parts.
	 */
	private String getContextToIDMappingURI() {
		return new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(RRCConstants.Service.UID.getStorageName()).append("/").append(ALTERNATE_ID_URI).toString();
	}
	
	public String getContextToIDMappingFrontingURI() {
		String rdmFrontSideURL = Config.getInstance().getRDMFrontSideURL();
		if (!rdmFrontSideURL.endsWith("/")) {
			rdmFrontSideURL = rdmFrontSideURL + "/";
		}
		return new StringBuilder().append(rdmFrontSideURL).append(RRCConstants.Service.UID.getFrontingName()).append("/").append(ALTERNATE_ID_URI).toString();
	}
	
	/**
	 * Marker URI for entries that have no real resource yet; createIDMappingRDF writes such
	 * entries without a resource property.
	 */
	public static final String TEMP_URL_PLACEHOLDER = "http://dummy";

}
