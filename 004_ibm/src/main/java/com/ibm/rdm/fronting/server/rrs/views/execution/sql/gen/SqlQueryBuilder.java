package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.ListOfUriSlugs;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A class that is responsible for building SqlQuery_Plain
 */
public class SqlQueryBuilder {

	/**
	 * The internal instance data holder of SqlQueryBuilder and its descendants
	 */
	private static final class SqlQueryBuilderDataInstance {
		
		/** A constructed low-level SQL query model */
		private final SqlQuery_Plain sqlQuery;

		/**
		 * Constructor
		 * 
		 * @param clientConfiguration A local configuration
		 * @param bClientPerf TRUE if configuration management is not enabled
		 */
		protected SqlQueryBuilderDataInstance(IConfiguration clientConfiguration,
											  boolean bClientPerf) {
			// The data instance owns the query model; builders created with the sharing
			// constructor reuse this one instance, so every parameter they create lands in the
			// same query.
			this.sqlQuery = new SqlQuery_Plain(clientConfiguration, bClientPerf);
		}

		/**
		 * Gets the accumulated low-level SQL query model
		 * 
		 * @return The accumulated low-level SQL query model.
		 */
		protected SqlQuery_Plain sqlQuery() {
			return this.sqlQuery;
		}

		/**
		 * Factory method: Creates a new query parameter for UUID
		 * 
		 * @param sUuid UUID value of the parameter
		 * @return A new query parameter.
		 */
		protected SqlQueryParameter newUuidParameter(String sUuid) {
			// A placeholder is generated and the parameter registered in one step, so the query's
			// parameter order follows the order of these factory calls; reordering calls changes
			// the placeholder order.
			SqlQueryParameter parameter = new SqlQueryParameter.UuidParameter(this.sqlQuery.generateParameterPlaceholder(), sUuid);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}
		
		/**
		 * Factory method: Creates a new query parameter for UUID
		 * 
		 * @param uuid UUID value of the parameter
		 * @return A new query parameter.
		 */
		protected SqlQueryParameter newUuidParameter(UUID uuid) {
			SqlQueryParameter parameter = new SqlQueryParameter.UuidParameter(this.sqlQuery.generateParameterPlaceholder(), uuid);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}

		/**
		 * Factory method: Creates a new query parameter list of UUIDs
		 * 
		 * @param listValues List of UUIDs UUID values of the parameter
		 * @return A new query parameter list.
		 */
		protected SqlQueryParamList newUuidParameterList(ListOfUriSlugs listValues) {

			// Above 1000 values the list is registered once as a large value list instead of one
			// placeholder per value; exactly 1000 still takes the per-value path.
			if ( listValues.size() > 1000 ) {
				// Use large parameter list
				Collection<Object> listParameters = new ArrayList<>(listValues.size());
				// Each slug is parsed here with UUID.valueOf, so a malformed slug fails while
				// building, before anything is registered with the query.
				for ( String sValue : listValues )
					listParameters.add(UUID.valueOf(sValue));
				LargeSqlQueryParamList paramList = new LargeSqlQueryParamList(listParameters, LargeSqlQueryParamList.PARAM_TYPE.UUID);
				// The large list is registered with the query itself; none of its values are added
				// as individual parameters.
				this.sqlQuery.registerLargeValueList(paramList);
				return new SqlQueryParamList(paramList);
			}

			// Normal query
			@SuppressWarnings("rawtypes")
			ArrayList<SqlQueryParameter> listParameters = new ArrayList<>(listValues.size());
			// Each value goes through newUuidParameter, so every element gets its own placeholder
			// and is added to the query; an empty input yields an empty list and no parameters.
			for ( String sValue : listValues )
				listParameters.add(newUuidParameter(sValue));
			return new SqlQueryParamList(listParameters);
		}

		/**
		 * Factory method: Creates a new query parameter list of UUIDs
		 * 
		 * @param listUuids List of UUIDs UUID values of the parameter
		 * @return A new query parameter list.
		 */
		protected SqlQueryParamList newUuidParameterList(Collection<UUID> listUuids) {

			// Same threshold as the slug variant: more than 1000 UUIDs switch to a single
			// registered large value list.
			if ( listUuids.size() > 1000 ) {
				// Use large parameter list
				Collection<Object> listValues = new ArrayList<>(listUuids.size());
				// The UUIDs are copied into a fresh collection, so later changes to the caller's
				// collection do not alter the registered list.
				listValues.addAll(listUuids);
				LargeSqlQueryParamList paramList = new LargeSqlQueryParamList(listValues, LargeSqlQueryParamList.PARAM_TYPE.UUID);
				this.sqlQuery.registerLargeValueList(paramList);
				return new SqlQueryParamList(paramList);
			}

			// Normal query
			@SuppressWarnings("rawtypes")
			ArrayList<SqlQueryParameter> listParameters = new ArrayList<>(listUuids.size());
			// One placeholder and one registered parameter per UUID, in iteration order of the
			// collection.
			for ( UUID uuid : listUuids )
				listParameters.add(newUuidParameter(uuid));
			return new SqlQueryParamList(listParameters);
		}

		/**
		 * Factory method: Creates a new query parameter for extensions key 
		 *   
		 * @param sUuid Extensions key value of the parameter
		 * @return A new query parameter.
		 */
		protected SqlQueryParameter newExtensionsKeyParameter(String sUuid) {
			SqlQueryParameter parameter = new SqlQueryParameter.ExtensionsKeyParameter(this.sqlQuery.generateParameterPlaceholder(), sUuid);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}

		/**
		 * Factory method: Creates a new query parameter for string
		 *  
		 * @param sString String value of the parameter
         * @param bInTheMiddle TRUE for an in-the-middle string parameter
		 * @return A new query parameter.
		 */
		protected SqlQueryParameter newStringParameter(String sString, boolean bInTheMiddle) {
			SqlQueryParameter parameter = new SqlQueryParameter.StringParameter(this.sqlQuery.generateParameterPlaceholder(), sString, bInTheMiddle);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}

		/**
		 * Factory method: Creates a new query parameter list of strings
		 * 
		 * @param listStrings List of string values for the parameters
		 * @return A new query parameter list.
		 */
		protected SqlQueryParamList newStringParameterList(Collection<String> listStrings) {

			// More than 1000 strings go into one large value list of type STRING; 1000 or fewer
			// get one placeholder each.
			if ( listStrings.size() > 1000 ) {
				// Use large parameter list
				Collection<Object> listValues = new ArrayList<>(listStrings.size());
				listValues.addAll(listStrings);
				LargeSqlQueryParamList paramList = new LargeSqlQueryParamList(listValues, LargeSqlQueryParamList.PARAM_TYPE.STRING);
				this.sqlQuery.registerLargeValueList(paramList);
				return new SqlQueryParamList(paramList);
			}

			// Normal query
			@SuppressWarnings("rawtypes")
			ArrayList<SqlQueryParameter> listParameters = new ArrayList<SqlQueryParameter>(listStrings.size());
			for ( String sString : listStrings )
				listParameters.add(newStringParameter(sString, false));
			return new SqlQueryParamList(listParameters);
		}

		/**
		 * Factory method: Creates a new query parameter list of strings. It make sense for non-string values, like integers,
		 *   that need to be converted to string values in query.  
		 * 
		 * @param listObjects List of Objects, which string values will be used for parameters
		 * @return A new query parameter list.
		 */
		protected SqlQueryParamList newStringParameterList2(Collection<Object> listObjects) {

			// The objects are converted with toString here, so a null element throws before the
			// large list is registered.
			if ( listObjects.size() > 1000 ) {
				// Use large parameter list
				Collection<Object> listStrings = new ArrayList<>(listObjects.size());
				for ( Object object : listObjects )
					listStrings.add(object.toString());
				LargeSqlQueryParamList paramList = new LargeSqlQueryParamList(listStrings, LargeSqlQueryParamList.PARAM_TYPE.STRING);
				this.sqlQuery.registerLargeValueList(paramList);
				return new SqlQueryParamList(paramList);
			}

			// Normal query
			@SuppressWarnings("rawtypes")
			ArrayList<SqlQueryParameter> listParameters = new ArrayList<>(listObjects.size());
			for ( Object object : listObjects )
				listParameters.add(newStringParameter(object.toString(), false));
			return new SqlQueryParamList(listParameters);
		}

		/**
		 * Factory method: Creates a new query parameter int integer value
		 * 
		 * @param nInt Integer value of the parameter
		 * @return A new query parameter.
		 */		
		protected SqlQueryParameter newIntegerParameter(int nInt) {
			SqlQueryParameter parameter = new SqlQueryParameter.IntegerParameter(this.sqlQuery.generateParameterPlaceholder(), nInt);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}

		/**
		 * Factory method: Creates a new query parameter int long value
		 * 
		 * @param nLong Long value of the parameter
		 * @return A new query parameter.
		 */		
		protected SqlQueryParameter newLongParameter(long nLong) {
			SqlQueryParameter parameter = new SqlQueryParameter.LongParameter(this.sqlQuery.generateParameterPlaceholder(), nLong);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}

		/**
		 * Factory method: Creates a new query parameter for decimal value
		 * 
		 * @param bigDecimal A decimal value
		 * @return A new query parameter.
		 */		
		protected SqlQueryParameter newBigDecimalParameter(BigDecimal bigDecimal) {
			SqlQueryParameter parameter = new SqlQueryParameter.BigDecimalParameter(this.sqlQuery.generateParameterPlaceholder(), bigDecimal);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}

		/**
		 * Factory method: Creates a new query parameter for floating-point value
		 * 
		 * @param f A floating-point value
		 * @return A new query parameter.
		 */		
		public SqlQueryParameter newFloatParameter(Float f) {
			SqlQueryParameter parameter = new SqlQueryParameter.FloatParameter(this.sqlQuery.generateParameterPlaceholder(), f);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}

		/**
		 * Factory method: Creates a new query parameter for DateTime value
		 * 
		 * @param timestamp A timestamp
		 * @return A new query parameter.
		 */		
		protected SqlQueryParameter newTimestampParameter(Timestamp timestamp) {
			SqlQueryParameter parameter = new SqlQueryParameter.TimestampParameter(this.sqlQuery.generateParameterPlaceholder(), timestamp);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}

		/**
		 * Factory method: Creates a new query parameter for boolean value
		 * 
		 * @param bBoolean Value of true or false
		 * @return A new query parameter.
		 */		
		protected SqlQueryParameter newBooleanParameter(boolean bBoolean) {
			SqlQueryParameter parameter = new SqlQueryParameter.BooleanParameter(this.sqlQuery.generateParameterPlaceholder(), bBoolean);
			this.sqlQuery.addParameter(parameter);
			return parameter;
		}
	}

	/** The data model provider */
	private final ISqlQueryModelProvider queryModelProvider;

	/** A context of the query generation */
	private final GenContext genContext;
	
	/** A context of the particular request/execution */
	private final QueryContext queryContext;
	
	/** An instance-specific data */
	private final SqlQueryBuilderDataInstance instance;

	/**
	 * Constructor
	 * 
	 * @param queryModelProvider A data model provider
	 * @param dataConfiguration A data configuration for the query 
	 * @param genContext A context of the query generation
	 * @param queryContext A context of the particular request/execution
	 */
	public SqlQueryBuilder(ISqlQueryModelProvider queryModelProvider,
						   IConfiguration dataConfiguration,
						   GenContext genContext,
						   QueryContext queryContext) {

		this.queryModelProvider = queryModelProvider;
		this.genContext = genContext;
		this.queryContext = queryContext;
		// Client performance mode is the inverse of configuration management: when CM is disabled
		// the query model is built with bClientPerf set to true.
		this.instance = new SqlQueryBuilderDataInstance(dataConfiguration, !this.queryContext.isCMEnabled());
	}

	/**
	 * Constructor for a builder sharing its data with another source builder 
	 * 
	 * @param sqlQueryBuilderSource The source for shared data across builders 
	 * @param queryModelProvider A data model provider for the new builder
	 */
	public SqlQueryBuilder(SqlQueryBuilder sqlQueryBuilderSource,
						   ISqlQueryModelProvider queryModelProvider) {

		this.queryModelProvider = queryModelProvider;
		this.genContext = sqlQueryBuilderSource.genContext;
		this.queryContext = sqlQueryBuilderSource.queryContext;
		// The data instance is shared, not copied: both builders append parameters and large lists
		// to the same query model, while the model provider may differ.
		this.instance = sqlQueryBuilderSource.instance;
	}

	/**
	 * Gets the accumulated low-level SQL query model
	 * 
	 * @return The accumulated low-level SQL query model.
	 */
	public SqlQuery_Plain sqlQuery() {
		return this.instance.sqlQuery();
	}

	/**
	 * Gets the data model provider
	 * 
	 * @return The data model provider.
	 */
	public ISqlQueryModelProvider modelProvider() {
		return this.queryModelProvider;
	}

	/**
	 * Gets the context of the query generation
	 * 
	 * @return The context of the query generation.
	 */
	public GenContext genContext() {
		return this.genContext;
	}

	/**
	 * Gets the context of the particular request/execution
	 * 
	 * @return The context of the particular request/execution.
	 */
	public QueryContext queryContext() {
		return this.queryContext;
	}
	
	/**
	 * Factory method: Creates a new query parameter for UUID
	 * 
	 * @param sUuid UUID value of the parameter
	 * @return A new query parameter.
	 */
	public SqlQueryParameter newUuidParameter(String sUuid) {
		return this.instance.newUuidParameter(sUuid);
	}
	
	/**
	 * Factory method: Creates a new query parameter for UUID
	 * 
	 * @param uuid UUID value of the parameter
	 * @return A new query parameter.
	 */
	public SqlQueryParameter newUuidParameter(UUID uuid) {
		return this.instance.newUuidParameter(uuid);
	}

	/**
	 * Factory method: Creates a new query parameter list of UUIDs
	 * 
	 * @param listValues List of UUIDs UUID values of the parameter
	 * @return A new query parameter list.
	 */
	public SqlQueryParamList newUuidParameterList(ListOfUriSlugs listValues) {
		return this.instance.newUuidParameterList(listValues);
	}

	/**
	 * Factory method: Creates a new query parameter list of UUIDs
	 * 
	 * @param listUuids List of UUIDs UUID values of the parameter
	 * @return A new query parameter list.
	 */
	public SqlQueryParamList newUuidParameterList(Collection<UUID> listUuids) {
		return this.instance.newUuidParameterList(listUuids);
	}

	/**
	 * Factory method: Creates a new query parameter for extensions key 
	 *   
	 * @param sUuid Extensions key value of the parameter
	 * @return A new query parameter.
	 */
	public SqlQueryParameter newExtensionsKeyParameter(String sUuid) {
		return this.instance.newExtensionsKeyParameter(sUuid);
	}

	/**
	 * Factory method: Creates a new query parameter for string
	 *  
	 * @param sString String value of the parameter 
	 * @return A new query parameter.
	 */
	public SqlQueryParameter newStringParameter(String sString) {
		// Defaults to a plain string parameter, not an in-the-middle one.
		return this.instance.newStringParameter(sString, false);
	}

	/**
	 * Factory method: Creates a new query parameter for string
	 *  
	 * @param sString String value of the parameter 
	 * @param bInTheMiddle TRUE for an in-the-middle string parameter
	 * @return A new query parameter.
	 */
	public SqlQueryParameter newStringParameter(String sString, boolean bInTheMiddle) {
		return this.instance.newStringParameter(sString, bInTheMiddle);
	}

	/**
	 * Factory method: Creates a new query parameter list of strings
	 * 
	 * @param listStrings List of string values of the parameter 
	 * @return A new query parameter list.
	 */
	public SqlQueryParamList newStringParameterList(Collection<String> listStrings) {
		return this.instance.newStringParameterList(listStrings);
	}

	/**
	 * Factory method: Creates a new query parameter list of strings from the string values of objects
	 * 
	 * @param listObjects List of Objects, which string values will be used as parameter values 
	 * @return A new query parameter list.
	 */
	public SqlQueryParamList newStringParameterList2(Collection<Object> listObjects) {
		return this.instance.newStringParameterList2(listObjects);
	}

	/**
	 * Factory method: Creates a new query parameter int integer value
	 * 
	 * @param nInt Integer value of the parameter
	 * @return A new query parameter.
	 */		
	public SqlQueryParameter newIntegerParameter(int nInt) {
		return this.instance.newIntegerParameter(nInt);
	}

	/**
	 * Factory method: Creates a new query parameter int long value
	 * 
	 * @param nLong Long value of the parameter
	 * @return A new query parameter.
	 */		
	public SqlQueryParameter newLongParameter(long nLong) {
		return this.instance.newLongParameter(nLong);
	}

	/**
	 * Factory method: Creates a new query parameter for decimal value
	 * 
	 * @param bigDecimal A decimal value
	 * @return A new query parameter.
	 */		
	public SqlQueryParameter newBigDecimalParameter(BigDecimal bigDecimal) {
		return this.instance.newBigDecimalParameter(bigDecimal);
	}

	/**
	 * Factory method: Creates a new query parameter for floating-point value
	 * 
	 * @param fFloat A floating-point value
	 * @return A new query parameter.
	 */		
	public SqlQueryParameter newFloatParameter(Float fFloat) {
		return this.instance.newFloatParameter(fFloat);
	}

	/**
	 * Factory method: Creates a new query parameter for DateTime value
	 * 
	 * @param timestamp A timestamp
	 * @return A new query parameter.
	 */		
	public SqlQueryParameter newTimestampParameter(Timestamp timestamp) {
		return this.instance.newTimestampParameter(timestamp);
	}

	/**
	 * Factory method: Creates a new query parameter for boolean value
	 * 
	 * @param bBoolean Value of true or false
	 * @return A new query parameter.
	 */		
	public SqlQueryParameter newBooleanParameter(boolean bBoolean) {
		return this.instance.newBooleanParameter(bBoolean);
	}
	
	/**
	 * Factory method: Creates a new query parameter for current local configuration parameter. If the configuration
	 *   parameter was not specified in request, an IllegalStateException is thrown.   
	 *   
	 * @return A new query parameter.
	 */
	public SqlQueryParameter newLocalConfigurationParameter() {

		// The local configuration comes from the request context, not from the configuration
		// passed to the constructor.
		String sLocalConfigurationUri = this.queryContext.getLocalConfiguration();
		
		// Without a local configuration URI in the request there is nothing to resolve, so this
		// fails fast with IllegalStateException.
		if ( sLocalConfigurationUri == null )
			throw new IllegalStateException("Local configuration is missing in request");

		// The URI is resolved to a configuration, and only its item id is bound, as a UUID
		// parameter; get() is called on the result without a presence check.
		return this.instance.newUuidParameter(Jaf06Util.getConfigurationByUri(sLocalConfigurationUri).get().getItemId());
	}
	
}
