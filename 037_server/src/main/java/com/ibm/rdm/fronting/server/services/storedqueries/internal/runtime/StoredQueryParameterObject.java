/*
 * Pairs a stored query parameter's model with its runtime value, and supplies the built-in system
 * parameters by name. A static registry maps each system parameter name to a factory. Registration
 * sets up the factory's model before storing it, and getSystemParameter later asks that factory
 * for a fresh object whose value is computed from the request context. The three collection URLs
 * are fixed once when the class loads, while the request user is looked up on every call.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryParameterModel;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an instance of a parameter that will be made availble to
 * a StoredQuery.  
 *
 */
public class StoredQueryParameterObject {

	/**
	 * Base for system parameter factories: it holds one model and builds parameter objects, while
	 * each subclass decides only how the value is obtained from the context.
	 */
	private static abstract class SystemParameterObjectFactory {
		public SystemParameterObjectFactory() {
		}
		
		/**
		 * Shared by reference: every object this factory creates points at this same model
		 * instance.
		 */
		private StoredQueryParameterModel parameterModel;
		
		/**
		 * Needs init to have run first, or the created object carries a null model;
		 * putSystemParameterFactory guarantees that order for every registered factory.
		 */
		public StoredQueryParameterObject createSystemParameter(IInternalHttpServiceExecutionContext context) throws Exception {
			StoredQueryParameterObject parameterObject = new StoredQueryParameterObject();
			parameterObject.parameterModel = this.parameterModel;
			parameterObject.value = getValue(context);
			return parameterObject;
		}		
		
		protected abstract Object getValue(IInternalHttpServiceExecutionContext context) throws Exception;

		public void init(String name, String description, boolean isArray, String paramType) {
			this.parameterModel = StoredQueryParameterModel.create(name, description, isArray, paramType);
		}
	}
	
	/**
	 * Filled only by the static block below and read only by getSystemParameter, keyed by the
	 * parameter name passed at registration.
	 */
	private static Map<String, SystemParameterObjectFactory> systemParameterFactories = new HashMap<String, SystemParameterObjectFactory>();
	
	private static final String SYSTEM_PARAMATER_FOLDERS_COLLECTION = "foldersCollection";
	private static final String SYSTEM_PARAMATER_TAGS_COLLECTION = "tagsCollection";
	private static final String SYSTEM_PARAMATER_REVIEWS_COLLECTION = "reviewsCollection";
	private static final String SYSTEM_PARAMATER_REQUEST_USER = "requestUser";

	static {
		// Each collection URL is the configured front-side URL, a slash, then the service name,
		// computed once when the class loads rather than per request.
		final String FOLDERS_COLLECTION_URL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Folders.getName(); //$NON-NLS-1$
		putSystemParameterFactory(SYSTEM_PARAMATER_FOLDERS_COLLECTION,  null, false, "uri", new UrlSystemParameterObjectFactory(FOLDERS_COLLECTION_URL));
		final String TAGS_COLLECTION_URL =  Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getName(); //$NON-NLS-1$
		putSystemParameterFactory(SYSTEM_PARAMATER_TAGS_COLLECTION, null, false, "uri", new UrlSystemParameterObjectFactory(TAGS_COLLECTION_URL));
		final String REVIEWS_COLLECTION_URL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Reviews.getName(); //$NON-NLS-1$
		putSystemParameterFactory(SYSTEM_PARAMATER_REVIEWS_COLLECTION, null, false, "uri", new UrlSystemParameterObjectFactory(REVIEWS_COLLECTION_URL));
		// Unlike the URL parameters, the current user is resolved from the context each time a
		// parameter object is created.
		putSystemParameterFactory(SYSTEM_PARAMATER_REQUEST_USER, null, false, "uri", new SystemParameterObjectFactory() {
			public Object getValue(IInternalHttpServiceExecutionContext context) throws Exception {
				return context.getService(IProjectAreaService.class).getCurrentUser(context);
			} 			
		});
	}
	
	/**
	 * Initialises the factory's model before storing it, so a registered factory never has a null
	 * model; a repeated name replaces the earlier factory.
	 */
	private static void putSystemParameterFactory(String name, String description, boolean isArray, String paramType, SystemParameterObjectFactory objectFactor) {
		objectFactor.init(name, description, isArray, paramType);
		systemParameterFactories.put(name, objectFactor);
	}
	
	/**
	 * Returns the same URL string on every call and ignores the context.
	 */
	private static class UrlSystemParameterObjectFactory extends SystemParameterObjectFactory {

		private String url;
		
		public UrlSystemParameterObjectFactory(String url) {
			this.url = url;
		}
		protected Object getValue(IInternalHttpServiceExecutionContext context) throws Exception {
			return this.url;
		}
	}
	
	public StoredQueryParameterModel parameterModel;
	public Object value;

	/**
	 * Returns null for a name with no registered factory; otherwise each call builds a new object,
	 * so context-dependent values are recomputed.
	 */
	public static StoredQueryParameterObject getSystemParameter(IInternalHttpServiceExecutionContext context, String parameterName) throws Exception {
		SystemParameterObjectFactory factory = systemParameterFactories.get(parameterName);
		return factory == null ? null : factory.createSystemParameter(context);
	}
}
