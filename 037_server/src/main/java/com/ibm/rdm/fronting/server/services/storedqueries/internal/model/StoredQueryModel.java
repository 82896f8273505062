/*
 * Builds an in-memory description of one stored query from an RDF declaration and runs it. The
 * declaration, given as a file or a stream, is parsed with Jena. Its root resource supplies the
 * identifier, title and description, and each hasParam, hasResultProperty and hasQuery statement
 * becomes a parameter, result-property or query model held on this object. appendToModel later
 * writes the description back into an RDF model, and execute checks request parameters against the
 * well-known and declared ones before handing them to the first query. The root URL, the per-id
 * suffix cache and the well-known parameter table are static and shared by every instance.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.model;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMStoredQueries;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime.StoredQueryParameterObject;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class StoredQueryModel {
    
	/**
	 * Built on first use by getStoredQueryRootUrl and then reused by every instance.
	 */
	private static String storedQueryRootUrl;
	
	/**
	 * Maps a declaration id to the UUID string appended to its URL; every read and write happens
	 * while holding this map's lock.
	 */
	private static Map<String, String> uniqueIds = new HashMap<String, String>();

	private String url;

	private String identifier;

    private String title;

    private String description;

	/**
	 * Each collection field starts as the shared empty singleton and is replaced by a real
	 * collection on the first add; the add methods detect that singleton by identity.
	 */
	private Collection<StoredQueryParameterModel> parameters = Collections.emptyList();

	/**
	 * Once filled, this map is keyed case-insensitively by parameter name, so request keys match
	 * declared names whatever their case.
	 */
	private Map<String, StoredQueryParameterModel> parameterMap = Collections.emptyMap();

	private Collection<StoredQueryResultPropertyModel> resultProperties = Collections.emptyList();

	private List<StoredQueryQueryModel> queries = Collections.emptyList();

	private StoredQueryModel() {
	}

	/**
	 * The URL is the root URL, then the file name without its last extension, then a UUID built
	 * from that id. For example, "open.xml" gives id "open" and URL root + "open" + the UUID of
	 * "open". "a.b.xml" keeps "a.b", and a name with no dot is used whole. The opened file stream
	 * is passed on to the stream-based create.
	 */
	public static StoredQueryModel create(IInternalHttpServiceExecutionContext context, File storedQueryDeclaration) throws Exception {
		
		int lastDot = storedQueryDeclaration.getName().lastIndexOf('.');
		
		StringBuffer urlBuffer = new StringBuffer(getStoredQueryRootUrl());
		
		String id = lastDot == -1 ? storedQueryDeclaration.getName() : storedQueryDeclaration.getName().substring(0, lastDot);
		
		urlBuffer.append(id);
		urlBuffer.append(getUniqueId(id));
		
		return StoredQueryModel.create(context, urlBuffer.toString(), new FileInputStream(storedQueryDeclaration));
	}
	
	private static String getUniqueId(String id) {
		synchronized (uniqueIds) {
			String uid = uniqueIds.get(id);
			if (uid == null) {
				// nameUUIDFromBytes is deterministic, so the same id always yields the same
				// suffix; the map only saves computing it again.
				uid = UUID.nameUUIDFromBytes(id.getBytes()).toString();
				uniqueIds.put(id, uid);
			}
			return uid;
		}
	}

	/**
	 * identifier, title and description must be present on the root resource. Parameters and
	 * result properties are added before any query, so each query model is created against a
	 * stored query that already holds them.
	 */
	public static StoredQueryModel create(IInternalHttpServiceExecutionContext context, String url, InputStream inputStream) throws Exception {
        StoredQueryModel storedQuery = new StoredQueryModel();
        storedQuery.url = url;
        Model rdfModel = RRMRequirements.initialiseRRMModel();
		rdfModel.read(inputStream, "");
		
		Resource storedQueryResource = rdfModel.getResource("");
		
		// The identifier is taken from the URI of a resource object, while the title and
		// description are literal values.
		storedQuery.identifier = storedQueryResource.getProperty(RRMStoredQueries.identifier).getResource().getURI().toString();
		storedQuery.title = storedQueryResource.getProperty(RRMStoredQueries.title).getLiteral().toString();
        storedQuery.description = storedQueryResource.getProperty(RRMStoredQueries.description).getLiteral().toString();
		
		StmtIterator parameterIter = storedQueryResource.listProperties(RRMStoredQueries.hasParam);
		while (parameterIter.hasNext()) {
			StoredQueryParameterModel parameterModel = StoredQueryParameterModel.create(context, parameterIter.next());
			storedQuery.addParameter(parameterModel);
		}
		
		StmtIterator resultPropertyIter = storedQueryResource.listProperties(RRMStoredQueries.hasResultProperty);
		while (resultPropertyIter.hasNext()) {
			StoredQueryResultPropertyModel resultPropertyModel = StoredQueryResultPropertyModel.create(context, resultPropertyIter.next());
			storedQuery.addResultProperty(resultPropertyModel);
		}

		StmtIterator queryIter = storedQueryResource.listProperties(RRMStoredQueries.hasQuery);
		while (queryIter.hasNext()) {
			StoredQueryQueryModel queryModel = StoredQueryQueryModel.create(context, storedQuery, queryIter.next());
			storedQuery.addQuery(queryModel);
		}
		
		return storedQuery;
	}

	private void addQuery(StoredQueryQueryModel queryModel) {
		// The identity check against the shared empty list means the first added query swaps in a
		// mutable list.
		if (queries == Collections.EMPTY_LIST) {
			queries = new ArrayList<StoredQueryQueryModel>();
		}
		queries.add(queryModel);
	}

	private void addParameter(StoredQueryParameterModel parameterModel) {
		if (parameters == Collections.EMPTY_LIST) {
			parameters = new ArrayList<StoredQueryParameterModel>();
		}
		parameters.add(parameterModel);
		
		if (parameterMap == Collections.EMPTY_MAP){
			// With CASE_INSENSITIVE_ORDER, a later parameter whose name differs only in case
			// replaces the earlier map entry, while both stay in the parameters list.
			parameterMap = new TreeMap<String, StoredQueryParameterModel>(String.CASE_INSENSITIVE_ORDER);
		}
		parameterMap.put(parameterModel.getName(), parameterModel);
	}

	private void addResultProperty(StoredQueryResultPropertyModel resultPropertyModel) {
		if (resultProperties == Collections.EMPTY_LIST) {
			resultProperties = new ArrayList<StoredQueryResultPropertyModel>();
		}
		resultProperties.add(resultPropertyModel);
	}

	private static String getStoredQueryRootUrl() {
		// Joins the configured front-side URL and the stored query service name, each followed by
		// a slash, so an id can be appended directly.
		if (storedQueryRootUrl == null) {
			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append(Config.getInstance().getRDMFrontSideURL());
			urlBuffer.append("/");
			urlBuffer.append(RRCConstants.Service.StoredQuery.getName());
			urlBuffer.append("/");
			storedQueryRootUrl = urlBuffer.toString();
		}
		return storedQueryRootUrl;
	}

    /**
     * Always adds the typed resource at this URL with its identifier. Title, description,
     * parameters and result properties are added only when complete is true, and query models are
     * never written.
     */
    public void appendToModel(Model model, boolean complete) {
        Resource storedQueryResource = model.createResource(url, RRMStoredQueries.storedQueryClass);
        
        storedQueryResource.addProperty(RRMStoredQueries.identifier, model.createResource(identifier));
        if (complete) {
            
            storedQueryResource.addProperty(RRMStoredQueries.title, title);
            storedQueryResource.addProperty(RRMStoredQueries.description, description);
            
            for (StoredQueryParameterModel parameter : parameters) {
                parameter.appendToModel(storedQueryResource);
            }

            for (StoredQueryResultPropertyModel resultProperty : resultProperties) {
                resultProperty.appendToModel(storedQueryResource);
            }
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * This map is declared before the constants below, so it already exists when static
     * initialization calls putWellKnownQueryParameter; placed after them, it would still be null
     * at that point.
     */
    private static Map<String, StoredQueryParameterModel> WELL_KNOWN_PARAMETERS = new HashMap<String, StoredQueryParameterModel>();
    
    private static StoredQueryParameterModel putWellKnownQueryParameter(StoredQueryParameterModel parameter) {
        WELL_KNOWN_PARAMETERS.put(parameter.getName(), parameter);
        return parameter;
    }

    /**
     * context and size are marked pass-through to the query, while inBaseline is not. context
     * accepts an array, and size values are checked as integers.
     */
    public static final StoredQueryParameterModel 
        CONTEXT = putWellKnownQueryParameter(StoredQueryParameterModel.createPassThroughToQuery("context", null, true, StoredQueryParameterModel.PARAM_TYPE_URI)),
        SIZE = putWellKnownQueryParameter(StoredQueryParameterModel.createPassThroughToQuery("size", null, false, StoredQueryParameterModel.PARAM_TYPE_INTEGER)),
        INBASELINE = putWellKnownQueryParameter(StoredQueryParameterModel.create("inBaseline", null, false, StoredQueryParameterModel.PARAM_TYPE_URI));

    
    /**
     * Each supplied key is resolved first against the well-known parameters, by exact case, and
     * then against this query's declared ones, in any case. An unknown key is a bad request. Each
     * value is parsed by its model and stored under the model's own name, so a request key "OWNER"
     * for a declared "owner" is stored as "owner". Well-known parameters are never required.
     */
    private Map<String, StoredQueryParameterObject> validateParameters(IInternalHttpServiceExecutionContext context, Map parameterMap) throws Exception {
        Map<String, StoredQueryParameterObject> parameters = new HashMap<String, StoredQueryParameterObject>();
        
        for (Object key : parameterMap.keySet()) {
            StoredQueryParameterObject parameterObject = new StoredQueryParameterObject();
            StoredQueryParameterModel storedQueryParameterModel = WELL_KNOWN_PARAMETERS.get(key.toString());
            if (storedQueryParameterModel == null) {
                storedQueryParameterModel = this.parameterMap.get(key.toString());
                if (storedQueryParameterModel == null) {
                    throw RRSException.newBadRequestException(MessageFormat.format(ServerMessages.StoredQueryModel_2, new Object[] { key }));
                }
            }
            parameterObject.value = storedQueryParameterModel.parseValue(parameterMap.get(key));
            parameterObject.parameterModel = storedQueryParameterModel;
            // Keys that resolve to the same parameter, such as "Owner" and "owner", leave only the
            // one processed last.
            parameters.put(storedQueryParameterModel.getName(), parameterObject);
        }

        // every declared parameter must have been supplied
        for (StoredQueryParameterModel parameterModel : this.parameters) {
            // This lookup by declared name succeeds because the entries above are keyed by model
            // name, not by request key.
            if (!parameters.containsKey(parameterModel.getName())) {
                throw RRSException.newBadRequestException(MessageFormat.format(ServerMessages.StoredQueryModel_4, new String[] { parameterModel.getName() }));
            }
        }
        
        return parameters;
    }

    /**
     * Fails with not found when the declaration had no hasQuery statement. Otherwise, after
     * validation, only the first query model in declaration order runs.
     */
    public QueryServiceUtil.QueryResponse execute(IInternalHttpServiceExecutionContext context, Map parameters) throws Exception {
        if (queries.isEmpty()) {
            throw RRSException.newNotFoundException(ServerMessages.StoredQueryModel_3);
        }
        Map<String, StoredQueryParameterObject> validatedParameters = validateParameters(context, parameters);
        return queries.iterator().next().execute(context, validatedParameters);
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * 
     * @return A non-null collection of objects that represent properties that should be included in Atom entries generated for results.
     */
    public Collection<StoredQueryResultPropertyModel> getResultProperties() {
        // Returns a read-only view, so callers cannot change the list built during create.
        return Collections.unmodifiableCollection(resultProperties);
    }



}
