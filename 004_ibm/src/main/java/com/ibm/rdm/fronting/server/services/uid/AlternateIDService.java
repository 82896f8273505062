/*
 * Reads and writes alternate ID mappings stored as RDF in a storage service. One list resource, at
 * a storage URI built from configuration, maps each context URI to the URI of that context's
 * mapping file. The build methods read that list, fetch the context's file, and parse it into an
 * import mapping keyed by identifier or an export mapping keyed by resource URI and type.
 * Persisting serializes a mapping, creates it as a new stored resource that records the context's
 * earlier file as its previous revision, then rewrites the list to point at the new file. Resource
 * URIs read from files pass through a correlator that can rewrite legacy wrapped-resource URIs,
 * and every storage call runs as a preauthorized user.
 */
package com.ibm.rdm.fronting.server.services.uid;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.Activator;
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
import com.ibm.rdm.fronting.server.services.calm.internal.LegacyToCurrentMigrationCorrelator;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.service.migration.IResourceTypeService;
import com.ibm.rdm.service.migration.IUpgradeMappingQueryService;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Stores cross-mapped alternate ID identity pairs. Each mapping
 * specifies an alternate ID to RDM resource mapping, as well as a simplified attributes list.
 */
public class AlternateIDService implements IAlternateIDService {
	
	/**
	 * Last path segment of the context-to-mapping list resource, shared by its storage URI and its
	 * fronting URI.
	 */
	public static final String ALTERNATE_ID_URI = "alternateIDServices";
	public static final Log logger = LogFactory.getLog(AlternateIDService.class);
	
	/**
	 * Null only after the no-argument constructor; in that case getLegacyCorrelator returns a
	 * correlator that finds nothing, and methods that reach storage need an instance built with a
	 * storage service.
	 */
	private final IStorageService storage;
	
	/**
	 * createIDMappingRDF writes no resource property for a mapping value whose URI equals this
	 * constant, so such an entry is stored with only its identifier and descriptive fields.
	 */
	public static final String TEMP_URL_PLACEHOLDER = "http://dummy"; //$NON-NLS-1$
	
	/**
	 * Prefixes tested by isKnownNonConformingUri; a mapping URI that starts with any of these is
	 * logged at debug instead of error when createIDMappingRDF finds it outside the front-side
	 * URL.
	 */
	private final static String FILTER_TERMS_TYPES = "http://purl.org/dc/terms/"; //$NON-NLS-1$ (http://purl.org/dc/terms)
	private final static String FILTER_DATA_TYPES = "http://www.w3.org/2001/XMLSchema#"; //$NON-NLS-1$ (XMLTypes)
	private final static String FILTER_RDM_TYPES = "http://www.ibm.com/xmlns/rdm/types/"; //$NON-NLS-1$  (http://www.ibm.com/xmlns/rdm/types)

	/**
	 * Leaves storage null, which switches getLegacyCorrelator to its always-absent correlator.
	 */
	public AlternateIDService() {
		this.storage = null;
	}
	/**
	 * Looks the storage service up from the provider and casts it; whatever the provider returns
	 * for IStorageService is kept as is.
	 */
	public AlternateIDService(IInternalServiceProvider serviceProvider) {
		this.storage = (IStorageService) serviceProvider.getService(IStorageService.class);
	}

	/**
	 * Uses the given storage service directly, which also selects the full legacy correlator when
	 * it is non-null.
	 */
	public AlternateIDService(IStorageService storage) {
		this.storage = storage;
	}
	
    @Override
    public IAlternateIDMapping getIdMapping(String contextUri, String contextMappingUri, InternalHttpExecutionContext executionContext, boolean abbreviated) throws Exception 
    {
    	// Passes includeWellKnowns as false, so entries whose resource is one of the two
    	// well-known ReqIF URIs are left out of the result.
    	return getIdMapping(contextUri, contextMappingUri, executionContext, abbreviated, false);
    }
    
    /**
     * Returns the alternate ID mapping associated with a given context URI
     * If the returned mapping can be edited, it can be stored with a call to persist alternate ID mapping
     * 
     * @param executionContext the current execution context
     * @param contextMappingUri mapping file
     * @return
     * @throws Exception
     */
    @Override
    public IAlternateIDMapping getIdMapping(String contextUri, String contextMappingUri, InternalHttpExecutionContext executionContext, boolean abbreviated, boolean includeWellKnowns) throws Exception 
    {
    	// Returns null when contextMappingUri is null, or when an RRSException other than an
    	// authorization failure is caught and logged. A not-found or gone mapping file yields an
    	// empty mapping with a null etag, and other read failures are logged and rethrown.
    	IAlternateIDMapping idMappingModel = null;
        if (contextMappingUri != null) {
            try {
                // Check if mapping already exists
            	IServiceResponse jfsResponse = null;
            	
            	// Read failures other than not found and gone are logged here and rethrown into
            	// the outer handlers, which decide whether the caller sees them or gets null.
            	try {
                    jfsResponse = doGetWithPreAuth(contextMappingUri, new HashMap<String, String>(), executionContext);
        		}
        		// NOT FOUND / GONE: just return an empty mapping
        		catch (NotFoundException e) {
        			return new AlternateIDImportMapping(contextUri, (String) null);
        		}
        		catch (GoneException e) {
        			return new AlternateIDImportMapping(contextUri, (String) null);
        		}
                catch(Exception e) {
                    logger.error("Could not read UID; status on GET: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
                    throw e;
                }

                // The etag of the file that was read is kept on the returned mapping together with
                // its contents.
                String etag = jfsResponse.getEtag();
        		Model model = (Model) jfsResponse.getAdapter(Model.class);
        		
        		// The file URI is passed as the subject to parse, so the mapping statements must
        		// hang off that same URI in the returned model.
        		idMappingModel = readIdMappingModelForImport(model, contextMappingUri, contextUri, etag, executionContext, abbreviated, includeWellKnowns);
            }
            catch (UnauthorizedException e) {
            	// Rethrown so the caller sees authorization failures; other RRSExceptions are only
            	// logged below, and the method then returns null.
            	throw e;
            }
            catch(RRSException e) {
    			// log that we were unable to read UID server
    			logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Command_Error, e.getLocalizedMessage()), e);
    		}
        }
        // Null here means either that no mapping URI was given or that an RRSException was logged
        // above.
        return idMappingModel;
    }
    
    @Override
    public IAlternateIDImportMapping buildAlternateIDMappingForImport(String contextUri, InternalHttpExecutionContext executionContext, boolean abbreviated) throws Exception {
    	// Never returns null. With no list, or a context that has no entry, the result is an empty
    	// import mapping. Example: the list maps C1 to F1 and the caller asks for C2; get returns
    	// null, getIdMapping returns null for a null URI, and the empty mapping for C2 replaces
    	// it.
    	AlternateIDImportMapping alternateIDImportMapping = null; 
    	HashMap<String, String> contextToMappingFileList = null;

    	try {
    		// A list read failure other than not found or gone is logged twice, once in
    		// getContextToMappingFileList and once here, and is then rethrown.
    		contextToMappingFileList = getContextToMappingFileList(executionContext);
    	} catch (Exception e1) {
    		logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Command_Error, e1.getLocalizedMessage()), e1);
    		throw e1;
    	}
    	
    	// The list is null only when its read reported not found or gone, meaning no list has been
    	// stored yet.
    	if (contextToMappingFileList == null) {
    		return new AlternateIDImportMapping(contextUri, (String) null);
    	}
    	else {
        	String contextMappingUri = contextToMappingFileList.get(contextUri);
        	
        	// The cast holds because every non-null result of getIdMapping is created as an
        	// AlternateIDImportMapping, either empty or by readIdMappingModelForImport.
        	alternateIDImportMapping = (AlternateIDImportMapping) getIdMapping(contextUri, contextMappingUri, executionContext, abbreviated);
        	
        	// Null when the context has no list entry or when getIdMapping logged an RRSException;
        	// both cases fall back to an empty mapping.
        	if (alternateIDImportMapping == null) {
        		alternateIDImportMapping = new AlternateIDImportMapping(contextUri, (String) null);
        	}
    	}
    	return alternateIDImportMapping;
    }
    
    /**
     * Reads a stored resource as a preauthorized user, using the execution context's storage
     * params with their URI set to url. Exceptions from the storage read reach the caller, and the
     * callers treat NotFoundException and GoneException as the resource being absent.
     */
    @SuppressWarnings("unused")
	private IServiceResponse doGetWithPreAuth(String url, Map<String,String> headers, InternalHttpExecutionContext context) throws Exception {
        StorageParams params = context.getStorageParams();
        return storage.retrieveResource(params.setURI(url).setPreauthorizedUser());
    }

    /**
     * Builds a pre-authorized execution context
     * @return
     */
    public static IDoNothingInterface getPreAuthContext (HttpConstants.HttpMethod method, String url, Map<String,String> headers) {
        // The synthetic response always carries a 200 OK status line; only the request varies,
        // taking its method and URL from the arguments.
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https" , 1, 1), 200, "OK")); //$NON-NLS-1$ //$NON-NLS-2$

        HttpRequest request = new BasicHttpRequest(method.toString(), url);
        // A null header map is treated as empty, so the request then carries no headers.
        if (headers == null) {
        	headers = new HashMap<String,String>();
        }
        
        // Each header name and value goes through SecurityUtil.sanitizeHeader before it is added
        // to the request.
        for (Map.Entry<String, String> headerNameEntry : headers.entrySet()) {
        	request.addHeader(new BasicHeader(SecurityUtil.sanitizeHeader(headerNameEntry.getKey()), SecurityUtil.sanitizeHeader(headerNameEntry.getValue())));
        }
        
        // The context is flagged as preauthorized and returned through the IDoNothingInterface
        // type.
        return new InternalHttpExecutionContext(request, response).setPreAuth(true);
    }
    
    @Override
    public IServiceResponse getMappingContext(InternalHttpExecutionContext context) {
    	// Returns the raw response for the list resource, or null when the read reports not found
    	// or gone or fails in any other way. Other failures are logged, and nothing is thrown to
    	// the caller.
    	String url = getContextToIDMappingURI();
    	IServiceResponse jfsResponse = null;
        	
        try {
            jfsResponse = doGetWithPreAuth(url,new HashMap<String,String>(), context);
        }
        // NOT FOUND / GONE: ignored, no response is returned
        catch (NotFoundException e) {}
        catch (GoneException e) {}
        catch(Exception e) {
            logger.error("Could not read UID; status on GET: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
        }
        
        return jfsResponse;
    }
    
    /**
     * Returns the map of context URIs to their alternate ID mapping file URIs
     * 
     * @param context the current execution context
     * @return
     */
    @Override
    public HashMap<String, String> getContextToMappingFileList(InternalHttpExecutionContext context) throws Exception 
    {
    	// Returns null when no list is stored (not found or gone), so callers can tell a missing
    	// list from an empty one. Other read failures are logged and rethrown. The model is read
    	// from the storage URI but parsed with the fronting URI as its subject.
    	String url = getContextToIDMappingURI();
        
        HashMap<String, String> contextMappingMap = null;
        IServiceResponse jfsResponse;
        
        try {
            jfsResponse = doGetWithPreAuth(url,new HashMap<String,String>(), context);
        }
        // NOT FOUND / GONE: no mapping list exists yet
        catch (NotFoundException e) {
        	// contextMappingMap is still null at this point, and that null is the signal for a
        	// missing list.
        	return contextMappingMap;
        }
        catch (GoneException e) {
        	return contextMappingMap;
        }
        catch(Exception e) {
            logger.error("Could not read UID; status on GET" + e.getLocalizedMessage(), e); //$NON-NLS-1$
            throw e;
        }
        
        Model model = (Model) jfsResponse.getAdapter(Model.class);
        // The subject passed is the fronting URI, not the storage URI that was read, so list
        // entries are found only under that fronting URI in the model.
        contextMappingMap = readContextToMappingLocationModel(model, getContextToIDMappingFrontingURI());
        
	    return contextMappingMap;
    }
    

    @Override
    public HashMap<String, String> readContextToMappingLocationModel(Model model, String idFileUri) {
        // Collects one context-to-file entry per mapping node under idFileUri, taking the context
        // from OslcConfig.component and the file from RRMAlternateID.resource. Example: a node
        // with component C and resource F adds C to F. Never returns null; a failure part-way is
        // logged, and whatever was collected is returned.
        HashMap<String,String> contextToFileMap = new HashMap<String, String>();
    	
    	try {
        	// If the model has no statements about idFileUri, listProperties finds none and the
        	// result is an empty map.
        	Resource projMapping = model.getResource(idFileUri);
        	StmtIterator mappings = projMapping.listProperties(RRMAlternateID.mapping);
        	
        	while (mappings.hasNext()) {
        		Statement mapping = mappings.next();
        		
        		String resourceUri = null,contextUri = null;
        		
        		if (mapping.getResource().hasProperty(RRMAlternateID.resource))
        			resourceUri = mapping.getResource().getProperty(RRMAlternateID.resource).getResource().getURI();

        		if (mapping.getResource().hasProperty(OslcConfig.component))
        			contextUri = mapping.getResource().getProperty(OslcConfig.component).getResource().getURI();

        		// Entries missing either URI are logged and skipped. If two nodes name the same
        		// context, the one iterated later overwrites the earlier in the map.
        		if (resourceUri == null || contextUri == null) {
        			logger.warn("Mapping missing information.  Resource Uri: " + resourceUri + "; Context Uri: " + contextUri);	 //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
        		}
        		else {
        			contextToFileMap.put(contextUri, resourceUri);
        		}
        	} 
    	} catch (Exception e) {
    		// Any exception while walking the model ends the walk; entries already put in the map
    		// are still returned.
    		logger.error("Error", e);
    	}
		return contextToFileMap;
    }

      
    /**
     * Takes the model of an ID mapping file and builds an import mapping object
     * @param model the model of the mapping file
     * @return
     */
    @Override
    public AlternateIDImportMapping readIdMappingModelForImport(Model model, String mappingFileUri, String contextUri, String etag, InternalHttpExecutionContext context, boolean abbreviated) {
    	// Defaults includeWellKnowns to false, the same default the shorter getIdMapping uses.
    	return readIdMappingModelForImport(model, mappingFileUri, contextUri, etag, context, abbreviated, false);
    }
    
    @Override
    public AlternateIDImportMapping readIdMappingModelForImport(Model model, String mappingFileUri, String contextUri, String etag, InternalHttpExecutionContext context, boolean abbreviated, boolean includeWellKnowns) {
		// Builds an import mapping keyed by identifier and carrying the given etag. Each
		// RRMAlternateID.mapping node is read inside its own try, so one bad entry is logged and
		// the rest are still read. A failure that stops the walk still returns what was built so
		// far.
		AlternateIDImportMapping importMapping = new AlternateIDImportMapping(contextUri, etag);
		// One correlator is built per read and reused for every entry's resource URI.
		ICorrelator<String, String> wrapperCorrelator = getLegacyCorrelator();

		try {
			// The previous revision is nested: the file subject points to a node through
			// previousRevisionResource, and that node carries previousRevision. A failure here is
			// logged and does not stop the mapping entries from being read.
			Resource contextSpecificMapping = model.getResource(mappingFileUri);
			try {
				if (contextSpecificMapping.asResource().hasProperty(RRMAlternateID.previousRevisionResource)) {
					Statement previousRevision = contextSpecificMapping.asResource().getProperty(RRMAlternateID.previousRevisionResource);
					if (previousRevision.getResource().hasProperty(RRMAlternateID.previousRevision)) {
						Statement previousRevisionUri = previousRevision.getProperty(RRMAlternateID.previousRevision);
						// Stores the toString form of the previousRevision object node, which
						// createIDMappingRDF writes as a resource.
						importMapping.setPreviousRevisionURI(previousRevisionUri.getObject().toString());
					}
				}
			}
			catch (Exception ex) {
				logger.error("Error parsing previous revision", ex); //$NON-NLS-1$ 				
			}

			// Mapping nodes are read in the order the Jena iterator yields them.
			StmtIterator mappings = contextSpecificMapping.listProperties(RRMAlternateID.mapping);
			
			while (mappings.hasNext()) {
				try {
					// The statement is taken inside the per-entry try, so an exception from the
					// iterator is logged like any other entry error and the loop moves on.
					Statement mapping = mappings.next();
					String associatedContext = null, associatedType = null, id = null, resourceUri = null, wrapperArtifactId = null;
					UID boundIdentifier = null;

					if(mapping.getResource().hasProperty(RRMAlternateID.resource)) {
						String legacyUri = mapping.getResource().getProperty(RRMAlternateID.resource).getResource().getURI();
						// The stored resource URI goes through the legacy correlator; when the
						// correlator has no result, the URI read from the file is kept.
						resourceUri = migrateLegacyWrappedResource(wrapperCorrelator, legacyUri);
					}

					
					if (mapping.getResource().hasProperty(RRMAlternateID.associatedContext))
						associatedContext = mapping.getResource().getProperty(RRMAlternateID.associatedContext).getResource().getURI();

					if (mapping.getResource().hasProperty(RRMAlternateID.associatedType))
						associatedType = mapping.getResource().getProperty(RRMAlternateID.associatedType).getResource().getURI();

					if (mapping.getResource().hasProperty(DCTerms.identifier))
						id = mapping.getResource().getProperty(DCTerms.identifier).getString();

					if (mapping.getResource().hasProperty(RRMModules.boundIdentifier))
						boundIdentifier = UID.valueOf(mapping.getResource().getProperty(RRMModules.boundIdentifier).getLiteral().getString());

					if (mapping.getResource().hasProperty(RRMAlternateID.wrapperArtifactId))
						wrapperArtifactId = mapping.getResource().getProperty(RRMAlternateID.wrapperArtifactId).getString();

					// Skip the ReqIF well known attributes unless they were asked for
					if (resourceUri != null 
							&& !includeWellKnowns
							&&	(resourceUri.equals(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI)
									||	resourceUri.equals(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI))) {
						continue;
					}
					
					// A resource URI is required. Entries without one are logged at error with
					// their identifier and contexts, and nothing is added for them.
					if (resourceUri != null) {
						// The entry is registered under id first, and the value is then fetched
						// back so the remaining properties can be set on it.
						importMapping.setUriForID(id, resourceUri, associatedType, boundIdentifier, wrapperArtifactId);
						
						MappingValue mappedValueForID = importMapping.getMappedValueForID(id);
						
						// If no value exists for id after the set, the remaining properties have
						// nowhere to go, and this entry ends here.
						if (mappedValueForID == null) {
							continue;
						}
						
						if (mapping.getResource().hasProperty(RRMAlternateID.masterAttribute)) {
							mappedValueForID.setMasterAttribute(mapping.getResource().getProperty(RRMAlternateID.masterAttribute).getLiteral().getString()); 
						}
						
						// The preferred-instance indicator is read only when well-known entries
						// are included. An unknown name makes valueOf throw, and the inner catch
						// then skips the rest of this entry, although the registration above stays
						// in place.
						if (includeWellKnowns && mapping.getResource().hasProperty(RRMAlternateID.preferredInstanceIndicator)) {
							String mappingIndicator = mapping.getResource().getProperty(RRMAlternateID.preferredInstanceIndicator).getString();
							mappedValueForID.setPreferredInstanceIndicator(MappingValue.PreferredInstance.valueOf(mappingIndicator));
						}
						
						// Abbreviated reads keep only the identity, master attribute and
						// indicator; the descriptive and original-value fields below are skipped.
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
							mappedValueForID.setOriginalDataType(mapping.getResource().getProperty(RRMAlternateID.originalDataType).getResource()
									.getURI());
						}

						if (mapping.getResource().hasProperty(RRMAlternateID.originalAttDefType)) {
							mappedValueForID.setOriginalAttDefType(mapping.getResource().getProperty(RRMAlternateID.originalAttDefType)
									.getResource().getURI());
						}

						if (mapping.getResource().hasProperty(RRMAlternateID.originalDataTypeReference)) {
							mappedValueForID.setOriginalDataTypeReference(mapping.getResource().getProperty(RRMAlternateID.originalDataTypeReference)
									.getResource().getURI());
						}

						// A non-numeric length makes parseInt throw. The inner catch logs it,
						// fields set earlier in this entry stay in place, and fields later in the
						// entry are not set.
						if (mapping.getResource().hasProperty(RRMAlternateID.originalStringMaxLength)) {
							String strOriginalStringSize = mapping.getResource().getProperty(RRMAlternateID.originalStringMaxLength).getString();
							if (strOriginalStringSize != null) {
								mappedValueForID.setOriginalStringSize(Integer.parseInt(strOriginalStringSize));
							}
						}

						if (mapping.getResource().hasProperty(RRMAlternateID.originalContentType)) {
							mappedValueForID.setOriginalContentType(mapping.getResource().getProperty(RRMAlternateID.originalContentType).getString());
						}

						// Each hasOriginalXhtmlValue node is expected to carry both hasAttrDef and
						// rdf:value, and its value is stored under the attribute definition URI.
						StmtIterator hasOriginalXhtmlValueList = mapping.getResource().listProperties(RRMAlternateID.hasOriginalXhtmlValue);

						while (hasOriginalXhtmlValueList.hasNext()) {
							Resource hasOriginalXhtmlValue =  hasOriginalXhtmlValueList.next().getResource();

							String attrDef = hasOriginalXhtmlValue.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();
							Statement rdfValue = hasOriginalXhtmlValue.getProperty(RDF.value);
							RDFNode valueObject = rdfValue.getObject();

							// Only literal values are taken
							if (valueObject.isLiteral()) {
								Literal rdfValueLiteral = valueObject.asLiteral();
								String htmlValue = rdfValueLiteral.getString();
								mappedValueForID.setOriginalXhtmlValue(attrDef, htmlValue);
							} // else it's in error and we do not want to take it
						}

						// Simplified attributes are appended to any list already on the value, and
						// a new list is attached when there is none. Duplicate URIs are not
						// filtered out.
						StmtIterator listProperties = mapping.getResource().listProperties(RRMAlternateID.simplifiedAttribute);

						if (listProperties.hasNext() && id != null) {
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
						// associatedContext is read only to appear in this log line and in no
						// other place in the import mapping.
						String errorString = "Mapping is missing information. "; //$NON-NLS-1$
						errorString += "Resource Uri: " + resourceUri; //$NON-NLS-1$
						errorString += " Identifier: " + id; //$NON-NLS-1$
						errorString += " Project Uri: " + contextUri; //$NON-NLS-1$
						errorString += " Associated Context: " + associatedContext; //$NON-NLS-1$
						logger.error(errorString);
					}
				} catch (Exception e) {
					// Any failure inside one entry lands here, so a single malformed node does not
					// end the read of the file.
					logger.error("Error in inner iteration on read for import", e); //$NON-NLS-1$
				}					
			}
		} catch (Exception e) {
			logger.error("Error in outer iteration on read for import", e); //$NON-NLS-1$
		}
		
		return importMapping;
	}
    
    /**
     * Takes the model of an ID mapping file and builds an export mapping object
     * @param model the model of the mapping file
     * @return
     */
    @Override
    public IAlternateIDExportMapping readIdMappingModelForExport(Model model, String mappingFileUri, String contextUri, String etag) {
    	// Builds an export mapping keyed by resource URI and associated type. Each entry is
    	// registered with setIdForUri, and every optional property then fetches the value by that
    	// pair and is dropped when none is found. After all entries are read, the updated flag is
    	// cleared and the preferred index is built.
    	AlternateIDExportMapping contextSpecificExportMapping = new AlternateIDExportMapping(contextUri, etag);
    	ICorrelator<String, String> wrapperCorrelator = getLegacyCorrelator();
		
    	try {
        	Resource projMapping = model.getResource(mappingFileUri);
        	// The mapping iterator is taken before the previous revision is parsed; that parse
        	// only reads other properties of the same subject.
        	StmtIterator mappings = projMapping.listProperties(RRMAlternateID.mapping);
        	
        	try {
        		// Same nested previous-revision shape as in readIdMappingModelForImport; a failure
        		// here is logged and the entries are still read.
        		if (projMapping.asResource().hasProperty(RRMAlternateID.previousRevisionResource)) {
        			Statement previousRevision = projMapping.asResource().getProperty(RRMAlternateID.previousRevisionResource);
        			if (previousRevision.getResource().hasProperty(RRMAlternateID.previousRevision)) {
        				Statement previousRevisionUri = previousRevision.getProperty(RRMAlternateID.previousRevision);
        				contextSpecificExportMapping.setPreviousRevisionURI(previousRevisionUri.getObject().toString());
        			}
        		}
        	}
        	catch (Exception ex) {
        		logger.error("Error parsing previous revision", ex); //$NON-NLS-1$
        	}
        	
        	while (mappings.hasNext()) {
        		try {
	        		Statement mapping = mappings.next();
	        		String associatedContext = null, associatedType = null, id = null, resourceUri = null,wrapperArtifactId = null;
	        		UID boundIdentifier = null;
	        		
	        		if(mapping.getResource().hasProperty(RRMAlternateID.resource)) {
	        			String legacyUri = mapping.getResource().getProperty(RRMAlternateID.resource).getResource().getURI();
	        			// Same correlator rewrite as for import, and the URI from the file is kept
	        			// when no current URI is found.
	        			resourceUri = migrateLegacyWrappedResource(wrapperCorrelator, legacyUri);
	        		}
	        		
	        		if (mapping.getResource().hasProperty(RRMAlternateID.associatedContext)) {
	        			// Read inside its own try that catches Throwable, so a malformed
	        			// associated context is logged and the rest of the entry is still
	        			// processed; the value appears only in the warning below.
	        			try {
	        				associatedContext = mapping.getResource().getProperty(RRMAlternateID.associatedContext).getResource().getURI();
	        			} catch (Throwable e) {
	    					logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Command_Error, e.getLocalizedMessage()), e);
	        			}
	        		}
	        			        		
	        		if (mapping.getResource().hasProperty(RRMAlternateID.associatedType))
	        			associatedType = mapping.getResource().getProperty(RRMAlternateID.associatedType).getResource().getURI();

	        		if (mapping.getResource().hasProperty(DCTerms.identifier))
	        			id = mapping.getResource().getProperty(DCTerms.identifier).getString();
	        		
					if (mapping.getResource().hasProperty(RRMAlternateID.wrapperArtifactId))
						wrapperArtifactId = mapping.getResource().getProperty(RRMAlternateID.wrapperArtifactId).getString();

					
	        		if (mapping.getResource().hasProperty(RRMModules.boundIdentifier)) {
	        			boundIdentifier = UID.valueOf(mapping.getResource().getProperty(RRMModules.boundIdentifier).getLiteral().getString());
	        		}
	        		
	        		// Unlike the import read, the indicator is always read here, and it defaults
	        		// to NOTSET when the property is absent.
	        		MappingValue.PreferredInstance indicator = MappingValue.PreferredInstance.NOTSET;
					if (mapping.getResource().hasProperty(RRMAlternateID.preferredInstanceIndicator)) {
						String mappingIndicator = mapping.getResource().getProperty(RRMAlternateID.preferredInstanceIndicator).getString();
						indicator = MappingValue.PreferredInstance.valueOf(mappingIndicator);
					}

	        		// contextUri is the method argument, so a null context skips registration for
	        		// every entry. In that case each lookup below finds nothing to update.
	        		if (resourceUri != null && contextUri != null) {
	        			contextSpecificExportMapping.setIdForUri(resourceUri, associatedType,id, boundIdentifier, wrapperArtifactId, indicator);
	        		} else {
	        			logger.warn("Mapping missing information.  Resource Uri: " + resourceUri + "; Context Uri: " + contextUri + "; Associated Context: " + associatedContext);	 //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
	        		}
	        		
	        		// Each optional property fetches the value again by resourceUri and
	        		// associatedType and sets the field only when a value was registered for that
	        		// pair.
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

	        		// A non-numeric length makes parseInt throw, and the inner catch then skips
	        		// this and all later properties of the entry.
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
	        		
	        		// Only literal rdf:value objects are kept, and each is stored under its
	        		// hasAttrDef URI on the value registered for this entry.
	        		StmtIterator hasOriginalXhtmlValueList = mapping.getResource().listProperties(RRMAlternateID.hasOriginalXhtmlValue);
	        		
	        		while (hasOriginalXhtmlValueList.hasNext()) {
	        			Resource hasOriginalXhtmlValue =  hasOriginalXhtmlValueList.next().getResource();
	        			
	        			String attrDef = hasOriginalXhtmlValue.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();
	        			Statement rdfValue = hasOriginalXhtmlValue.getProperty(RDF.value);
	        			RDFNode valueObject = rdfValue.getObject();
	        			
	        			// Only literal values are taken
	        			if (valueObject.isLiteral()) {
		        			Literal rdfValueLiteral = valueObject.asLiteral();
		        			String htmlValue = rdfValueLiteral.getString();
		        			MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
		        			if (mappedValueForID != null) {
			        			mappedValueForID.setOriginalXhtmlValue(attrDef, htmlValue);
		        			}
	        			} // else it's in error and we do not want to take it
	        		}

	        		StmtIterator listProperties = mapping.getResource().listProperties(RRMAlternateID.simplifiedAttribute);

	        		// Unlike the import read, which tests id, this test needs a resource URI,
	        		// because export values are found by URI and type.
	        		if (listProperties.hasNext() && resourceUri != null) {
	        			MappingValue mappedValueForID = contextSpecificExportMapping.getMappingValueForUri(resourceUri, associatedType);
	        			if (mappedValueForID != null) {
	        				List<String> simplifiedAttributes =  mappedValueForID.getSimplifiedAttributes();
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
        			// A failure in one entry is logged, and the loop continues with the next
        			// mapping node.
        			logger.error("Error in inner iteration on read for export", ex); //$NON-NLS-1$
        		}
        	}			
		} catch (Exception e) {
			logger.error("Error in outer iteration on read for export", e); //$NON-NLS-1$
		}
		
		// The updated flag is cleared after every setIdForUri call, so the returned mapping starts
		// with it false whatever loading set.
		contextSpecificExportMapping.setIdsUpdated(false);
		
		// The preferred index is built once, after every entry and indicator has been loaded.
		contextSpecificExportMapping.buildPreferredIndex();
		
		return contextSpecificExportMapping;
    }
    
    @Override
    public IAlternateIDExportMapping buildAlternateIDMappingForExport(String contextUri, InternalHttpExecutionContext executionContext) throws Exception {
    	// Unlike the import builder, this returns null when the list exists but has no entry for
    	// the context. A missing list, or a mapping file reported not found or gone, yields an
    	// empty export mapping, and other failures are logged and rethrown.
    	IAlternateIDExportMapping idMappingModelForExport = null;
    	
    	HashMap<String, String> contextToMappingFileList = null;

    	try {
    		contextToMappingFileList = getContextToMappingFileList(executionContext);
    	} catch (Exception e1) {
    		logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Command_Error, e1.getLocalizedMessage()), e1);
    		throw e1;
    	}
    	
    	if (contextToMappingFileList == null) {
    		// The list is null only when its read reported not found or gone.
    		return new AlternateIDExportMapping(contextUri, (String) null);
    	}
    	else {
        	String contextToMappingLocation = contextToMappingFileList.get(contextUri);
        	
        	if (contextToMappingLocation != null) {
        		IServiceResponse jfsResponse = null;

        		try {
                    jfsResponse = doGetWithPreAuth(contextToMappingLocation,new HashMap<String,String>(), executionContext);
        		}
        		// NOT FOUND / GONE: just return an empty mapping
        		catch (NotFoundException e) {
        			return new AlternateIDExportMapping(contextUri, (String) null);
        		}
        		catch (GoneException e) {
        			return new AlternateIDExportMapping(contextUri, (String) null);
        		}
        		catch (Exception e) {
        			logger.error("Could not read UID; status on GET: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
        			throw e;
        		}

        		// The etag of the file read is carried on the export mapping alongside its
        		// contents.
        		String etag = jfsResponse.getEtag();
        		Model model = (Model) jfsResponse.getAdapter(Model.class);
        		
        		idMappingModelForExport = readIdMappingModelForExport(model, contextToMappingLocation, contextUri, etag);
        	}
    	}
    	return idMappingModelForExport;
    }
    
    private IServiceResponse updateContextToMappingFile(IDoNothingInterface context, byte[] content, String etag, boolean isNew) throws Exception {
		// Creates the list resource or updates it in place. A create posts under the base URI with
		// the last segment as its name, and an update targets the full list URI with an If-Match
		// etag.
		String resourceURL = getContextToIDMappingURI();
    	String contentType = HttpContentTypes.RdfXml.getMimeType();
    	
    	// Splits at the last slash. Example: storage URL plus UID storage name plus
    	// "/alternateIDServices" gives that storage prefix as the base and "alternateIDServices"
    	// as the name.
    	int index = resourceURL.lastIndexOf("/"); //$NON-NLS-1$
    	String baseResourceURL = resourceURL.substring(0, index);
    	String resourceName = resourceURL.substring(index+1);
    	
		IServiceResponse jfsResponse = null;
		
		if (isNew) {
			jfsResponse =  storage.createResource(new StorageParams().setPreauthorizedUser().setName(resourceName).setURI(baseResourceURL).setStream(StreamUtil.toStream(content)).setContentType(contentType));
		}
		else {
			if (etag == null) { 
				// A missing etag becomes the wildcard "*", which under HTTP If-Match matches
				// whatever version is currently stored.
				etag = "*";  //$NON-NLS-1$
			}
			jfsResponse =  storage.updateResource(new StorageParams().setPreauthorizedUser().setURI(resourceURL).setStream(StreamUtil.toStream(content)).setIfMatches(etag).setContentType(contentType));
		}
		
		return jfsResponse;
    }
    
	private IServiceResponse rollIDMappingFile(IDoNothingInterface context, byte[] iDMappingRDF, String etag, String existingUrl) throws Exception {
    	String contentType = HttpContentTypes.RdfXml.getMimeType();
    	
    	// The container is the same UID storage prefix the list URI is built from, without the
    	// list's last segment, and storage chooses the new resource's URI.
    	String uidStorageUri = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.UID.getStorageName();

		// Always stores the mapping as a new resource
		IServiceResponse jfsResponse = null;
		
		// Each call creates a separate resource; persistAlternateIDMapping reads the new URI from
		// the response's server path.
		jfsResponse = storage.createResource(new StorageParams().setPreauthorizedUser().setURI(uidStorageUri).setStream(StreamUtil.toStream(iDMappingRDF)).setContentType(contentType));
		
		return jfsResponse;
    }

    private byte[] createContextToMappingListRDF(HashMap<String, String> contextList, IDoNothingInterface context) {
    	// Writes the list in the shape readContextToMappingLocationModel reads. The subject is the
    	// empty relative URI typed projectMappingClass, with one blank mapping node per entry
    	// carrying component (the key) and resource (the value). Example: {C1 to F1} produces one
    	// node with component C1 and resource F1.
    	Model rrmModel = RRMReqIF.initialiseRRMModel();
    	Resource contextToMapping = rrmModel.createResource("",RRMAlternateID.projectMappingClass); //$NON-NLS-1$


    	// Nodes follow the HashMap's iteration order, and the reader does not depend on that
    	// order.
    	for (Map.Entry<String, String> contextUrlEntry : contextList.entrySet()) {
    		String fileUri = contextUrlEntry.getValue();
   		
			Resource mapping = rrmModel.createResource();
			contextToMapping.addProperty(RRMAlternateID.mapping, mapping);
			mapping.addProperty(OslcConfig.component, rrmModel.createResource(contextUrlEntry.getKey()));
			mapping.addProperty(RRMAlternateID.resource, rrmModel.createResource(fileUri));
    	}
    	
    	byte [] content = RDFWriterUtil.serializeModelToUTF8(rrmModel, null);
    	
    	return content;
    }

    /**
     * Builds the RDF model of an ID mapping
     * @param mapping
     * @param isForStorageCreateOperation if true, the model is built for a new resource and resourceUri is recorded as the previous revision
     * @return
     */
    @Override
    public Model createIDMappingRDF(IAlternateIDMapping mapping, IDoNothingInterface context, String resourceUri, boolean isForStorageCreateOperation) {    	
    	// Two modes. For a new stored file, the subject is the empty relative URI and resourceUri,
    	// when present, becomes the previous revision. Otherwise the subject is resourceUri and
    	// the previous revision comes from the mapping. Example: persist passes the current file F
    	// with true, so the new model records F as its previous revision.
    	Model rrmModel = RRMReqIF.initialiseRRMModel();
    	Resource idMapping = null;
    	String previousRevisionUri = null;
   
    	if (isForStorageCreateOperation) {
    		idMapping = rrmModel.createResource("", RRMAlternateID.idMappingClass); //$NON-NLS-1$
    		// A null or empty resourceUri means the context had no earlier file, so no
    		// previous-revision node is written.
    		if (resourceUri != null && !resourceUri.equals("")) {
    			previousRevisionUri = resourceUri;
    		}
    	}
    	else {
    		// In update mode, the previous revision already held by the mapping is written again
    		// unchanged.
    		idMapping = rrmModel.createResource(resourceUri, RRMAlternateID.idMappingClass);
    		previousRevisionUri = mapping.getPreviousRevisionURI();
    	}
    	
		if (previousRevisionUri != null) {
			// Written as a blank node, and both read methods follow this nesting to recover the
			// URI.
			Resource previousRevisionResource = rrmModel.createResource();
			idMapping.addProperty(RRMAlternateID.previousRevisionResource, previousRevisionResource);
			previousRevisionResource.addProperty(RRMAlternateID.previousRevision, rrmModel.createResource(previousRevisionUri));
		}
    	
    	// One blank mapping node is written per non-null value. The map key becomes dcterms
    	// identifier, and null values are skipped without a node.
    	HashMap<String, MappingValue> idToURIMap = mapping.getIdToURIMap();    	
		for (Map.Entry<String, MappingValue> idEntry : idToURIMap.entrySet()) {
    		String id = idEntry.getKey();
    		MappingValue mappingValue = idEntry.getValue();

    		if (mappingValue != null) {
        		Resource mappingResource = rrmModel.createResource();
        		idMapping.addProperty(RRMAlternateID.mapping, mappingResource);
        		
        		if (mappingValue.getSimplifiedAttributes() != null) {
	        		for (String simplifiedAttribute : mappingValue.getSimplifiedAttributes()) {
	        			mappingResource.addProperty(RRMAlternateID.simplifiedAttribute, rrmModel.createResource(simplifiedAttribute));
	        		}
        		}
        		
        		// Optional string fields are written only when non-null and non-empty, so an empty
        		// string is treated the same as absent.
        		if (mappingValue.getOriginalDataType() != null && mappingValue.getOriginalDataType().length() > 0) {
        			mappingResource.addProperty(RRMAlternateID.originalDataType, rrmModel.createResource(mappingValue.getOriginalDataType()));
        		}

        		if (mappingValue.getOriginalAttDefType() != null && mappingValue.getOriginalAttDefType().length() > 0) {
        			mappingResource.addProperty(RRMAlternateID.originalAttDefType, rrmModel.createResource(mappingValue.getOriginalAttDefType()));
        		}

        		// Only positive sizes are stored. A zero or negative size writes nothing, so the
        		// read methods never parse it.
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
        					
        					// Renames the space attribute on pre tags to xml:space before storing.
        					// The literal is created with Jena's well-formed flag, so the value is
        					// stored as an XML literal.
        					originalXhtmlValue = originalXhtmlValue.replace("<pre space=\"preserve\"", "<pre xml:space=\"preserve\"");
        					
		        			Resource hasOriginalXhtmlValue = rrmModel.createResource();
		        			mappingResource.addProperty(RRMAlternateID.hasOriginalXhtmlValue, hasOriginalXhtmlValue);
		        			hasOriginalXhtmlValue .addProperty(RRMRequirements.hasAttrDef, rrmModel.createResource(attDef));
		        			hasOriginalXhtmlValue .addProperty(RDF.value, rrmModel.createLiteral(originalXhtmlValue, true));
        				}
        			}
        		}

        		if (mappingValue.getAssociatedTypeUri() != null && mappingValue.getAssociatedTypeUri().length() > 0) {
        			mappingResource.addProperty(RRMAlternateID.associatedType, rrmModel.createResource(mappingValue.getAssociatedTypeUri()));
        		}

        		// Java evaluates && before ||, so the warning applies when the URI is outside the
        		// front-side URL and is neither well-known URI, or when it is a UID fronting URL.
        		// This only logs; the URI is still written below.
        		if (mappingValue.getUri() != null) {
        			if (    ! mappingValue.getUri().startsWith(Config.getInstance().getRDMFrontSideURL()) 
        			     && ! RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI.equals(mappingValue.getUri())
        			     && ! RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI.equals(mappingValue.getUri()) 
        			   || RRCConstants.Service.UID.isFrontingUrl(mappingValue.getUri())) {
        				// potentially an invalid URI for this alternate ID
        				if (isKnownNonConformingUri(mappingValue.getUri())) {
        					// URIs with one of the three filter prefixes are logged at debug only.
        					logger.debug(NLS.bind("In alternate ID map for context {0}, the following value {1} was set with known non-conforming URI {2}", //$NON-NLS-1$
            					mapping.getContextUri(), new Object[] { mappingValue.getAlternateId(), mappingValue.getUri() }));						
        				}
        				else {
            				// Any other URI matched by the test above is logged at error, and the
            				// entry is still written.
            				logger.error(NLS.bind("In alternate ID map for context {0}, the following value {1} was set with invalid URI {2}", //$NON-NLS-1$
                					mapping.getContextUri(), new Object[] { mappingValue.getAlternateId(), mappingValue.getUri() }));        					
        				}
        			}
        			
        			// Compared by equals, so only the exact placeholder string suppresses the
        			// resource property.
        			if (! TEMP_URL_PLACEHOLDER.equals(mappingValue.getUri())) {
        				mappingResource.addProperty(RRMAlternateID.resource, rrmModel.createResource(mappingValue.getUri()));
        			}
        		}
        		// A HashMap allows one null key; that entry is stored without an identifier.
        		if (id != null)
        			mappingResource.addProperty(DCTerms.identifier,id);
        		if (mappingValue.getBoundIdentifier() != null)
        			mappingResource.addLiteral(RRMModules.boundIdentifier,mappingValue.getBoundIdentifier().getId());
				if (mappingValue.getWrapperArtifactId() != null)
					mappingResource.addLiteral(RRMAlternateID.wrapperArtifactId, mappingValue.getWrapperArtifactId());
        		if (mappingValue.getMasterAttribute() != null)
        			mappingResource.addLiteral(RRMAlternateID.masterAttribute,mappingValue.getMasterAttribute());
        		if (mappingValue.getAssetFolder() != null)
        			mappingResource.addProperty(RRMModules.assetFolder, rrmModel.createResource(mappingValue.getAssetFolder()));
        		if (mappingValue.getTitle() != null)
        			mappingResource.addLiteral(DCTerms.title, mappingValue.getTitle());
        		if (mappingValue.getBoundArtifact() != null)
        			mappingResource.addProperty(RRMModules.boundArtifact, rrmModel.createResource(mappingValue.getBoundArtifact()));
				// NOTSET is not written, and the export read turns a missing indicator back into
				// NOTSET.
				if (mappingValue.getPreferredInstanceIndicator() != MappingValue.PreferredInstance.NOTSET)
					mappingResource.addLiteral( RRMAlternateID.preferredInstanceIndicator, mappingValue.getPreferredInstanceIndicator().toString());
			}
    	}
    	
    	return rrmModel;
    }

	private boolean isKnownNonConformingUri(String uri) {
		// these types have a URI which not matching any of the proper conditions 
		// they are terms (dc - http://purl.org/dc/terms) date time (XMLTypes - http://www.w3.org/2001/XMLSchema#) and rdm (types - http://www.ibm.com/xmlns/rdm/types)
		
		boolean result = false;
		
		// A plain prefix test; its only caller is createIDMappingRDF, which has already checked
		// that the URI is non-null.
		if ((uri.startsWith(FILTER_TERMS_TYPES) || uri.startsWith(FILTER_DATA_TYPES) || uri.startsWith(FILTER_RDM_TYPES))) {
			result = true;
		}
		return result;
	}

    @Override
	public void persistAlternateIDMapping(IAlternateIDMapping proposedMapping, InternalHttpExecutionContext context) throws Exception 
    {
        // The list file is created, rather than updated, only when the read reported not found or
        // gone. If the read failed otherwise, the save stops so the stored list is left as it is.
        boolean createContextMapping = false;

        // Reads the list and its etag, then builds and creates a new mapping file that records the
        // context's current file as its previous revision. It then points the context at the new
        // file and writes the list back. The earlier file is not removed by this method.
        HashMap<String, String> contextToMappingFileList = null;
        String contextMappingEtag = null;
    	try {
    		IServiceResponse contextMappingResponse = doGetWithPreAuth(getContextToIDMappingURI(), new HashMap<String,String>(), context);
    		// This etag guards the list write at the end of the method; it is null when the list
    		// did not exist.
    		contextMappingEtag = contextMappingResponse.getEtag();
    		// Parsed under the fronting URI, the same subject getContextToMappingFileList uses.
    		contextToMappingFileList = readContextToMappingLocationModel((Model) contextMappingResponse.getAdapter(Model.class), getContextToIDMappingFrontingURI());
    	} catch (NotFoundException e1) {
    		createContextMapping = true;
    	} catch (GoneException e1) {
    		createContextMapping = true;
    	} catch (Exception e1) {
    		logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Command_Error, e1.getLocalizedMessage()), e1);
    		throw e1;
    	}
    	// Still null when the read reported not found or gone, so the list starts empty and is
    	// created at the end.
    	if (contextToMappingFileList == null) {
        	contextToMappingFileList = new HashMap<String, String>();
    	}

    	// Null for a context that has no file yet; createIDMappingRDF then writes no previous
    	// revision.
    	String mappingUri = contextToMappingFileList.get(proposedMapping.getContextUri());

		// Create mode, so the new file's subject is the empty relative URI and mappingUri, if any,
		// becomes its previous revision.
		Model IDMappingRDFModel = createIDMappingRDF(proposedMapping, context, mappingUri, true);
		
		byte[] IDMappingRDF = RDFWriterUtil.serializeModelToUTF8(IDMappingRDFModel, null);  
		IServiceResponse mappingFileResponse = rollIDMappingFile(context, IDMappingRDF, proposedMapping.getEtag(), mappingUri);
		// The new file's server URI replaces the old one, and this is the URI written into the
		// list below.
		mappingUri = mappingFileResponse.getServerPathURI();

		// we know that this is a new item ... so we do not try and use the etag, just the old version of the list
		contextToMappingFileList.put(proposedMapping.getContextUri(), mappingUri);

		// now update the list 
    	byte[] contextToMappingListContent = createContextToMappingListRDF(contextToMappingFileList, context);   	
		// The update is conditional on the etag read above, so a concurrent change to the list
		// makes this write fail rather than be overwritten.
		updateContextToMappingFile(context, contextToMappingListContent, contextMappingEtag, createContextMapping); 
    }

    @Override
	public void validateAlternateIDMapping(IAlternateIDMapping proposedMapping, InternalHttpExecutionContext context, List<String> discards)
			throws Exception {
    	
        // Unlike the other list readers, a read failure is logged but not rethrown, and a missing
        // list ends validation with no check. When the context has a mapping file, the full stored
        // table is loaded and compared with the proposal; a rejected comparison throws
        // IdentifierValidationException.
        HashMap<String, String> contextToMappingFileList = null;
        try {
            contextToMappingFileList = getContextToMappingFileList(context);
        } catch (Exception e1) {
            logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).Command_Error, e1.getLocalizedMessage()), e1);
        }
        if (contextToMappingFileList == null) {
            return;
        }
        String mappingUri = contextToMappingFileList.get(proposedMapping.getContextUri());
       
        // Strings.isNullOrEmpty treats an empty file URI the same as a missing one, so there is
        // nothing to compare against and the proposal passes.
        if (!Strings.isNullOrEmpty(mappingUri)) {
            // Loaded unabbreviated and without well-known entries, then handed with discards to
            // ReqIFIdentifierContext for the comparison.
            IAlternateIDMapping existingMappingTable = getIdMapping(proposedMapping.getContextUri(), mappingUri, context, false);
            if (!ReqIFIdentifierContext.validateMappingTableUpdate(existingMappingTable, proposedMapping, discards)) {
                // if an attempted update to the identifier values is detected and the operation
                // is not approved, reject this import.
                throw new IdentifierValidationException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).reqIFIdentifierUpdateRejected, ""));
            }
        }
	}
    
    /**
     * Returns the storage URI of the file recording context to alternate ID mapping
     * @return
     */
    private String getContextToIDMappingURI() { 
    	// The storage URL and storage name are joined directly; only the slash before the last
    	// segment is added here.
    	String jfsAlternateIDMappingUri = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.UID.getStorageName() + "/" + ALTERNATE_ID_URI;   //$NON-NLS-1$
    	return jfsAlternateIDMappingUri;
    }
    
    /**
     * Returns the fronting URI of the file recording context to alternate ID mapping
     * @return
     */
    @Override
    public String getContextToIDMappingFrontingURI() { 
    	// A front-side URL B without a trailing slash becomes B/ and is then followed by the UID
    	// fronting name and "/alternateIDServices"; a URL already ending in a slash is used as is.
    	String rdmFrontSideURL = Config.getInstance().getRDMFrontSideURL();
    	
    	if (!rdmFrontSideURL.endsWith("/")) { //$NON-NLS-1$
    		rdmFrontSideURL += "/"; //$NON-NLS-1$
    	}
    	
    	return rdmFrontSideURL +  RRCConstants.Service.UID.getFrontingName() + "/" + ALTERNATE_ID_URI;   //$NON-NLS-1$
    }
    
    private String migrateLegacyWrappedResource(ICorrelator<String, String> wrapperCorrelator, String uri) {
		// A null URI passes through unchanged. Otherwise the correlator's result is used when
		// present, and the original URI when it is absent.
		if(uri == null) return uri;
		return wrapperCorrelator.get(uri).or(uri);
	}
    
    /**
	 * Splits uid mappings based on decoration.
	 */
	public static ICorrelator<String, String> getCorrelator(final Predicate<String> wrappedResourceTest,
			final ICorrelator<String, String> correlatorForWrapped,
			final ICorrelator<String, String> correlatorForOthers, final ICorrelator<String, String> wrappedToWrapper) {
		// Wrapped URIs are resolved in steps. Example: a wrapped URI ending in segment W, with
		// wrappedToWrapper giving P, and P's Resources URL mapping to a current URI ending in S,
		// yields the WrappedResources URL for S. If any step finds nothing, the result is absent.
		return new ICorrelator<String, String>() {
			@Override
			public Optional<String> get(String source) {
				boolean isWrapped = wrappedResourceTest.apply(source);
				if (isWrapped) {
					Optional<String> legacyWrappedId = ConverterUtils.getLastSegmentFromUri(source);
					if (legacyWrappedId.isPresent()) {
						// A segment that already carries a decoration is returned as the original
						// URI, with no lookup.
						if (UriDecorator.getDecoration(legacyWrappedId.get()).isPresent()) {
							return Optional.of(source);
						}
						Optional<String> legacyWrapperId = wrappedToWrapper.get(legacyWrappedId.get());
						if (legacyWrapperId.isPresent()) {
							String legacyWrapperUri = RRCConstants.Service.Resources.getFrontingUrl(legacyWrapperId
									.get());
							Optional<String> currentWrapperUri = correlatorForWrapped.get(legacyWrapperUri);
							if (currentWrapperUri.isPresent()) {
								Optional<String> slug = ConverterUtils.getLastSegmentFromUri(currentWrapperUri.get());
								if (slug.isPresent()) {
									String currentWrappedUri = RRCConstants.Service.WrappedResources
											.getFrontingUrl(slug.get());
									return Optional.of(currentWrappedUri);
								}
							}
						}
						else {
							logger.warn("Unable to determine wrapper for wrappedResource URI " + source); //$NON-NLS-1$
						}
					}
					else {
						logger.warn("Unable to get slug from wrappedResource URI " + source); //$NON-NLS-1$
					}
					// Reached whenever a wrapped URI cannot be resolved, including when the
					// current wrapper URI or its last segment is missing, which is not logged.
					return Optional.<String>absent();
			
				}
				// URIs that fail the wrapped test are handled entirely by correlatorForOthers.
				return correlatorForOthers.get(source);
			}
		};
	}
    
	final ICorrelator<String, String> getLegacyCorrelator() {
		// Without storage, every lookup is absent, so migrateLegacyWrappedResource keeps each URI
		// as read.
		if(storage == null) {
			return  source -> Optional.<String>absent();
		}
		else {
			// Both services are fetched from the Activator on every call, and a read method calls
			// this once per file.
			IResourceTypeService resourceTypeService = (IResourceTypeService) Activator.getInstance().getService(IResourceTypeService.class);
			IUpgradeMappingQueryService mappingQueryService = (IUpgradeMappingQueryService) Activator.getInstance().getService(IUpgradeMappingQueryService.class);
			RRCConstants.Service service = RRCConstants.Service.WrappedResources;
			// Wrapped URIs are those the WrappedResources service recognizes as fronting URLs.
			// Other URIs map to themselves, and the migration correlator accepts every URI for the
			// wrapper lookup step.
			return getCorrelator(source -> service.isFrontingUrl(source), 
					LegacyToCurrentMigrationCorrelator.create(mappingQueryService, Predicates.<String> alwaysTrue()),
					source -> Optional.of(source), source -> resourceTypeService.getWrapperId(source));
		}
	}
}
