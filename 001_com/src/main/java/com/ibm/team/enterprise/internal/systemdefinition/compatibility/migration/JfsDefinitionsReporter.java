/*
 * Loads the system definitions stored in JFS and returns them either as a list or grouped by type.
 * A SPARQL query first finds each definition's UUID and type. Each UUID is then passed through the
 * mapping service, and the resulting target is fetched as XML and parsed by a parser chosen from
 * the type. getSystemDefinitionsByType builds the grouped map once and caches it, and
 * getAllSystemDefinitions flattens that same cache, so both keep showing the first query's results
 * for the life of this reporter. A definition that fails to load is logged and skipped, but a
 * failed query ends the call with a TeamRepositoryException.
 */
package com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.internal.systemdefinition.service.JfsSystemDefinitionClient;
import com.ibm.team.enterprise.jfs.commons.query.JfsQueryAPI;
import com.ibm.team.enterprise.rdf.query.common.select.result.IQueryResults;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResult;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionParser;
import com.ibm.team.enterprise.systemdefinition.common.mapping.ISystemDefinitionMappingService;
import com.ibm.team.enterprise.systemdefinition.common.parsers.SystemDefinitionParserFactory;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.enterprise.systemdefinition.compatibility.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class JfsDefinitionsReporter {

	private EnterpriseLog fLogger;
	private JfsQueryAPI fJfsQueryApi;
	private JfsSystemDefinitionClient fJfsClient;
	private ISystemDefinitionMappingService fSysDefMappingService;
	/**
	 * Stays null until the first getSystemDefinitionsByType call, then holds definitions keyed by
	 * their own getType() value.
	 */
	private Map<String, List<ISystemDefinition>> fSystemDefinitionsByJfsType;

	public JfsDefinitionsReporter(EnterpriseLog logger, 
								JfsQueryAPI jfsQueryApi, 
								JfsSystemDefinitionClient jfsClient, 
								ISystemDefinitionMappingService mappingService) {
		fLogger = logger;
		this.fJfsQueryApi = jfsQueryApi;
		this.fJfsClient = jfsClient;
		fSysDefMappingService = mappingService;
	}
	
	public Map<String, List<ISystemDefinition>> getSystemDefinitionsByType() throws TeamRepositoryException{
		// Built only once, so later calls return the same map instance, even when it is empty,
		// without querying JFS again.
		if (fSystemDefinitionsByJfsType == null){
			// find all system definitions
			List<ISystemDefinition> defs = querySystemDefinitions(null);
			fSystemDefinitionsByJfsType = new HashMap<String, List<ISystemDefinition>>();
			// put them in the map
			if (defs != null && !defs.isEmpty()){
				for (ISystemDefinition def : defs){
					// Groups the definitions by type. A definition whose type is null lands under
					// the HashMap's null key.
					List<ISystemDefinition> defsOfType = fSystemDefinitionsByJfsType.get(def.getType());
					if (defsOfType == null){
						defsOfType = new ArrayList<ISystemDefinition>();
						fSystemDefinitionsByJfsType.put(def.getType(), defsOfType);
					}
					defsOfType.add(def);
				}
			}
		}
		return fSystemDefinitionsByJfsType;
	}

	/**
	 * The result follows HashMap iteration order, so definitions of one type stay together but the
	 * order of the types is not fixed.
	 */
	public List<ISystemDefinition> getAllSystemDefinitions() throws TeamRepositoryException{
		Map<String, List<ISystemDefinition>> defsByTypeMap = getSystemDefinitionsByType();
		List<ISystemDefinition> defs = new ArrayList<ISystemDefinition>();
		for (Map.Entry<String, List<ISystemDefinition>> defsByTypeEntry : defsByTypeMap.entrySet()){
			List<ISystemDefinition> defsByType = defsByTypeEntry.getValue();
			if (defsByType != null && !defsByType.isEmpty()){
				defs.addAll(defsByType);
			}
		}
		return defs;
	}

	/**
	 * A null or empty type queries every type. Definitions that cannot be retrieved or parsed are
	 * left out rather than failing the call.
	 */
	public List<ISystemDefinition> querySystemDefinitions(String type) throws TeamRepositoryException {
		if (type != null && !type.isEmpty()) {
			fLogger.debug(NLS.bind("Retrieving all the JFS system definitions of type {0}", type));
		} else {
			fLogger.debug("Retrieving all the JFS system definitions");
		}
		List<ISystemDefinition> systemDefinitions = new ArrayList<ISystemDefinition>();
		String query = getSystemDefinitionUUIDs(type);
		IQueryResults results = runSparqlQuery(query, null);
		List<SelectResult> selectResults = null;
		try {
			// If runSparqlQuery returned null after an error, this call throws a
			// NullPointerException, which the catch below turns into a TeamRepositoryException.
			selectResults = results.getResults();
			fLogger.debug(NLS.bind("System Definitions SPARQL Query = {0}", query));
			fLogger.debug(NLS.bind("System Definitions SPARQL Query Results = {0}", selectResults.toString()));
		} catch (Exception e) {
			fLogger.error("Error querying for JFS based system definitions");
			throw new TeamRepositoryException(e.getLocalizedMessage(), e);
		}

		if (selectResults != null) {
			for (SelectResult result : selectResults) {
				String uuid = result.getBindingValue("uuid");
				//the type can be provided or included in the results (if mixed types were selected)
				String queryType = (type != null && !type.isEmpty()) ? type : result.getBindingValue("type");
				ISystemDefinition sysDef = null;
				if (uuid != null) {
					try {
						// The revision is passed as null. A retrieval error for one UUID only
						// drops that row.
						sysDef = getJFSSystemDefinition(uuid, null, queryType);
					} catch (TeamRepositoryException e) { 
						// ignore
						fLogger.debug(NLS.bind("Cannot get system definition for {0}", uuid));
					}
				} else {
					fLogger.error("The JFS query returned an unexpected result with null UUID");
				}
				// sysDef stays null when no parser matched or parsing returned null, so such rows
				// are silently dropped here.
				if (sysDef != null) {
					systemDefinitions.add(sysDef);
				}
			}
		}
		fLogger.info(NLS.bind("Found {0} JFS system definitions", systemDefinitions.size()));
		return systemDefinitions;
	}

	private ISystemDefinition getJFSSystemDefinition(String uuid, String revision, String type) throws TeamRepositoryException {
		// Mapping happens outside the try, so a mapping-service exception propagates unwrapped.
		// The slug is built from the mapped UUID, not the queried one.
		String targetUuid = fSysDefMappingService.getMappedUuid(uuid, type);
		String systemDefinitionSlug = SystemDefinitionUtil.createSystemDefinitionSlug(targetUuid, revision);
		ISystemDefinition systemDefinition = null;

		try {
			String xml = fJfsClient.retrieveSystemDefinition(systemDefinitionSlug);

			ISystemDefinitionParser parser = null;
			// "resourcedefinition" selects the resource parser and any other type selects the
			// system parser. With no type, the system parser is tried first and the resource
			// parser is the fallback.
			if (type != null && !type.isEmpty()){
				if (type.equals("resourcedefinition")) {
					parser = new SystemDefinitionParserFactory().getResourceDefinitionParser(xml);
				}
				else {
					parser = new SystemDefinitionParserFactory().getSystemDefinitionParser(xml);
				}
			} else { 
				parser = new SystemDefinitionParserFactory().getSystemDefinitionParser(xml);
				if (parser == null){
					parser = new SystemDefinitionParserFactory().getResourceDefinitionParser(xml);
				}
			}
			
			
			if (parser != null) {
				systemDefinition = parser.parse(xml);
				if (systemDefinition == null) {
					fLogger.error(NLS.bind("Parsing of system definition with slug ({0}) has failed", systemDefinitionSlug));
					fLogger.error(NLS.bind("Parser class is {0}", parser.getClass().getName()));
				} else {
					fLogger.debug(NLS.bind("Successfully parsed ({0}): {1}", systemDefinition.getType(), systemDefinition.getName()));
				}
			} else if (type != null && !type.isEmpty()) {
				fLogger.debug(NLS.bind("Cannot find a parser for System Definition of type {0}", type));
			} else {
				fLogger.debug(NLS.bind("Cannot find a parser for System Definition of unknown type with UUID {0}", uuid));
			}
			// Returns null when no parser was found or the parser produced nothing. Only
			// exceptions become a TeamRepositoryException.
			return systemDefinition;
		} catch (Exception e) {
			fLogger.error("exception in getSystemDefinition : ", e); //$NON-NLS-1$
			throw new TeamRepositoryException(NLS.bind(Messages.SystemDefinitionService_ERROR_RETRIEVE, e.getMessage()), e);
		}
	}

	/**
	 * Returns a SPARQL query for retrieving system definition uuids from JFS
	 * 
	 * @param type -- the system definition type to restrict to, or null for all types
	 * @return String -- SPARQL query to run against JFS
	 */
	private static String getSystemDefinitionUUIDs(String type) {
		// The query selects ?uuid and ?type from any named graph. With type "x", the ?type
		// variable is replaced by the literal "x", so rows carry only ?uuid.
		StringBuffer buffer = new StringBuffer();
		buffer.append("PREFIX sd: <" + SystemDefinitionUtil.SYSTEMDEFINITION_NAMESPACE.getNamespace() + "> \n");
		buffer.append("SELECT ?uuid ?type\n");
		buffer.append("WHERE { \n  ");
		buffer.append("GRAPH ?g {");
		buffer.append("?resource sd:uuid ?uuid .\n");
		if (type != null && !type.isEmpty()){
			// escape the literal so the type cannot alter the query
			String escapedType = type.replace("\\", "\\\\").replace("\"", "\\\"");
			buffer.append("?resource sd:type \"" + escapedType + "\"" + ".\n");
		} else {
			// With no type, ?type is bound so querySystemDefinitions can pick up each row's type.
			buffer.append("?resource sd:type ?type .\n");
		}
		buffer.append("}\n");
		buffer.append("}\n");
		return buffer.toString();
	}

	/**
	 * Run SPARQL query against JFS
	 * 
	 * @param sparql -- Is the SPARQL query to run
	 * @param ifModifiedSince -- passed on to the JFS query
	 * @return IQueryResults -- Results of query, or null on error
	 */
	private IQueryResults runSparqlQuery(String sparql, String ifModifiedSince) {
		IQueryResults result = null;

		try {
			// Any exception is logged and swallowed, and null is returned; the caller turns that
			// null into a TeamRepositoryException.
			result = (IQueryResults) fJfsQueryApi.query(sparql, 
						null,
						ifModifiedSince, 
						-1);
		} catch (Exception e) {
			fLogger.error(e);
		}
		return result;
	}
}
