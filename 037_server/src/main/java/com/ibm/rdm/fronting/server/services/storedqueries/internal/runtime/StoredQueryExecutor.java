package com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Abstract class which handles execution a stored query.
 */
public abstract class StoredQueryExecutor {
	
	/**
	 * Builds one executor per stored query, so each registered type maps to a factory rather than
	 * to a shared instance.
	 */
	private static abstract class StoredQueryExecutorFactory {
		abstract StoredQueryExecutor createStoredQueryExecutor(StoredQueryModel storedQuery);
	}
	
	/**
	 * Fallback returned when no executor applies; it defers the failure until execute is called,
	 * where it raises a 500 naming the query identifier.
	 */
	private final static StoredQueryExecutor NO_EXECUTOR_FOUND_STORED_QUERY_EXECUTOR = new StoredQueryExecutor() {
		
		@Override
		public QueryServiceUtil.QueryResponse execute(IInternalHttpServiceExecutionContext context, StoredQueryModel storedQuery, Map<String, StoredQueryParameterObject> parameters) throws Exception {
			throw RRSException.newJFS500Exception(MessageFormat.format(ServerMessages.StoredQueryExecutor_1, storedQuery.getIdentifier()));
		}
	};
	
	private static Map<String, StoredQueryExecutorFactory> storedQueryExecutorFactories = new HashMap<String, StoredQueryExecutorFactory>();
	
	/**
	 * The registered class must have an accessible no-argument constructor; if reflection fails
	 * the factory returns null, and create passes that null back to its caller.
	 */
	private static void putStoredQueryExecutor(String type, final Class<? extends StoredQueryExecutor> clazz) {
		storedQueryExecutorFactories.put(type, new StoredQueryExecutorFactory() {
			@Override
			StoredQueryExecutor createStoredQueryExecutor(StoredQueryModel storedQuery) {
				StoredQueryExecutor storedQueryExectutor = null;
				try {
					storedQueryExectutor =  clazz.newInstance();
				} catch (IllegalAccessException e) {
				} catch (InstantiationException e) {
				} 
				return storedQueryExectutor;
			}
		});
	}

	static {
		putStoredQueryExecutor("http://www.ibm.com/xmlns/rrm/storedqueries/1.0/queryType#simple", SimpleStoredQueryExecutor.class); //$NON-NLS-1$
		putStoredQueryExecutor("http://www.ibm.com/xmlns/rrm/storedqueries/1.0/queryType#mockResults", MockResultsStoredQueryExecutor.class); //$NON-NLS-1$
		putStoredQueryExecutor("http://www.ibm.com/xmlns/rrm/storedqueries/1.0/queryType#sparql", SPARQLStoredQueryExecutor.class); //$NON-NLS-1$
		// Internal queries are resolved by the last path segment of the identifier, e.g.
		// ".../queries/foo" becomes "foo", looked up first as "foo.sparql" and then as
		// "foo.class".
		storedQueryExecutorFactories.put("http://www.ibm.com/xmlns/rrm/storedqueries/1.0/queryType#internal", new StoredQueryExecutorFactory() { //$NON-NLS-1$
			
			@Override
			StoredQueryExecutor createStoredQueryExecutor(StoredQueryModel storedQuery) {
				String identifier = storedQuery.getIdentifier();
				String shortId = identifier.substring(identifier.lastIndexOf('/') + 1);
				//First check for a sparql query
				String sparqlQuery = getSparqlQuery(shortId);
				// A SPARQL entry wins over a class entry with the same short id.
				if (sparqlQuery != null) {
					return new SPARQLStoredQueryExecutor(sparqlQuery);
				}
				//then check for a class
				StoredQueryExecutor programmaticQuery = getProgrammaticQuery(shortId);
				if (programmaticQuery != null) {
					return programmaticQuery;
				}
				// Reached when neither property exists or the named class cannot be loaded or
				// instantiated.
				return NO_EXECUTOR_FOUND_STORED_QUERY_EXECUTOR;
			}
		});
	}
	
	/**
	 * Creates a new instance of the stored query executor for the given type.  If no
	 * factory is registered for the type, <code>NO_EXECUTOR_FOUND_STORED_QUERY_EXECUTOR</code>
	 * is returned, which will throw an exception if used.
	 * @param storedQuery  The stored query the executor is created for.
	 * @param type  The type of stored query to create.
	 * @return The executor created by the factory for the type.
	 */
	public static StoredQueryExecutor create(StoredQueryModel storedQuery, String type) {
		StoredQueryExecutorFactory factory = storedQueryExecutorFactories.get(type);
		if (factory == null) {
			return NO_EXECUTOR_FOUND_STORED_QUERY_EXECUTOR;
		}
		return factory.createStoredQueryExecutor(storedQuery);
	}
	
	private static final String INTERNAL_QUERIES_FILE_NAME = "storedQueries.internal.properties"; //$NON-NLS-1$
	private static final String SPARQL_EXTENSION = ".sparql"; //$NON-NLS-1$
	private static final String CLASS_EXTENSION = ".class"; //$NON-NLS-1$
	/**
	 * Loaded lazily on first lookup and dropped by clearCaches; access is not synchronized, so
	 * concurrent first calls may each load their own copy.
	 */
	private static volatile Properties internalQueries;
	
	private static String getSparqlQuery(String storedQueryId) {
		StringBuffer sb = new StringBuffer();
		sb.append(storedQueryId);
		sb.append(SPARQL_EXTENSION);
		return getInternalQueries().getProperty(sb.toString());
	}
	private static StoredQueryExecutor getProgrammaticQuery(String storedQueryId) {
		StringBuffer sb = new StringBuffer();
		sb.append(storedQueryId);
		sb.append(CLASS_EXTENSION);
		String className = getInternalQueries().getProperty(sb.toString());
		if (className != null) {
			try {
				Class<?> clazz = Class.forName(className);
				return (StoredQueryExecutor) clazz.newInstance();
			} catch (ClassNotFoundException ex) {
			} catch (IllegalAccessException e) {
			} catch (InstantiationException e) {
			}
		}
		return null;
	}
	/**
	 * If the resource cannot be read, the error is logged and an empty or partly filled Properties
	 * is kept, so every internal lookup then finds nothing until clearCaches runs.
	 */
	private static Properties getInternalQueries() {
		Properties queries = internalQueries;
		if (queries == null) {
			queries = new Properties();
			try {
				queries.load(StoredQueryExecutor.class.getResourceAsStream(INTERNAL_QUERIES_FILE_NAME));
			} catch (IOException e) {
				Activator.getInstance().getLogger().error(e.getMessage());
			}
			internalQueries = queries;
		}
		return queries;
	}
	
	public void load(Resource resource) throws Exception {
		
	}
	
	/**
	 * Called to execute a stored query.
	 * 
	 * @param context  Context for execution
	 * @param storedQuery  StoredQuery to execute
	 * @param parameters  Parameters for execution
	 * 
	 * @return A response for the stored query execution.
	 * @throws Exception  Thrown if something errors in execution.
	 */
	public abstract QueryServiceUtil.QueryResponse execute(final IInternalHttpServiceExecutionContext context, final StoredQueryModel storedQuery, final Map<String, StoredQueryParameterObject> parameters) throws Exception;
	
	/**
	 * Returns the original map when no stored-query parameter applies; otherwise it returns a
	 * copy, so the caller's map is never modified.
	 */
	protected Map updateRequestMapFromBody(Map requestMap, Map<String, StoredQueryParameterObject> parameters) {
		//These are properties made available to the sparql query
		Map newValues = new HashMap();
		//These are properties that will be removed from the map because they do not map
		Set<String> keysToRemove = new HashSet<String>();
		//Handle context first
		StoredQueryParameterObject contextObj = parameters.get(StoredQueryModel.CONTEXT.getName());
		if (contextObj != null) {
			// The context value is expected to be a List; its entries are joined with commas, e.g.
			// [a, b, c] gives "a,b,c". An empty list gives an empty string.
			List<Object> contextVal = (List<Object>) contextObj.value;
			StringBuffer sb = new StringBuffer();
			for(int i=0; i < contextVal.size(); i++) {
				sb.append(contextVal.get(i).toString());
				if (i != (contextVal.size() -1) ) {
					sb.append(',');
				}
			}
			newValues.put(QueryServiceInternal.CONTEXT_PARAM, new String[] { sb.toString() });
		}
		//size gets translated to standard size parameter
		StoredQueryParameterObject sizeObj = parameters.get(StoredQueryModel.SIZE.getName());
		if (sizeObj != null) {
			newValues.put(QueryServiceInternal.SIZE_PARAM, new String[] { sizeObj.value.toString() });
		}
		//Process inBaseline
		StoredQueryParameterObject inBaselineObj = parameters.get(StoredQueryModel.INBASELINE.getName());
		if (inBaselineObj != null) {
			//remove from map as no matching sparql parameter
			keysToRemove.add(StoredQueryModel.INBASELINE.getName());
			// inBaseline is exposed under the key "baseline", and its original key is removed from
			// the copy.
			newValues.put("baseline", new String[] {inBaselineObj.value.toString()}); //$NON-NLS-1$
		}
		if (!newValues.isEmpty()) {
			Map newRequestMap = new HashMap();
			// New values are put after the request values, so they replace any request entry with
			// the same key.
			newRequestMap.putAll(requestMap);
			//put our new keyvalues in the map
			newRequestMap.putAll(newValues);
			//content was processed remove values that do not map to any sparql parameters
			for(String toRemove : keysToRemove) {
				newRequestMap.remove(toRemove);
			}
			requestMap = newRequestMap;
		}
		return requestMap;
	}
	
	/**
	 * Forces the internal queries file to be read again on the next lookup.
	 */
	public static void clearCaches() {
		internalQueries = null;
	}
}
