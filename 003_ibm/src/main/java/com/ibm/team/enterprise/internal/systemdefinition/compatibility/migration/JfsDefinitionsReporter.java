package com.ibm.team.enterprise.internal.systemdefinition.compatibility.migration;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.internal.systemdefinition.service.JfsSystemDefinitionClient;
import com.ibm.team.enterprise.jfs.commons.query.JfsQueryAPI;
import com.ibm.team.enterprise.rdf.query.common.select.result.Binding;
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

/**
 * JFS system definition reporter for migration of system definition data
 *
 */
public class JfsDefinitionsReporter {

	private EnterpriseLog fLogger;
	private JfsQueryAPI fJfsQueryApi;
	private JfsSystemDefinitionClient fJfsClient;
	
	private ISystemDefinitionMappingService fSysDefMappingService;
	private Map<String, List<ISystemDefinition>> fSystemDefinitionsByJfsType;
	
	/**
	 * 
	 * @param logger Logger to report the status of the reporter
	 * @param jfsQueryApi Query service to retrieve JFS data from SPARQL
	 * @param jfsClient Client of system definition related JFS CRUD operations
	 * @param mappingService Mapping service, which can find the correct UUID for system definitions
	 */
	public JfsDefinitionsReporter(EnterpriseLog logger,
			JfsQueryAPI jfsQueryApi,
			JfsSystemDefinitionClient jfsClient,
			ISystemDefinitionMappingService mappingService) {
		fLogger = logger;
		fJfsQueryApi = jfsQueryApi;
		fJfsClient = jfsClient;
		fSysDefMappingService = mappingService;
	}
	
	/**
	 * Get for each JFS system definition type, its list of system definitions
	 * @return Map<JFS system definition type, List of values for the system definitions>
	 * @throws TeamRepositoryException 
	 */
	@SuppressWarnings("deprecation")
	public Map<String, List<ISystemDefinition>> getSystemDefinitionsByType() throws TeamRepositoryException {
		// The map is built once and cached; later calls return the same map, so later changes in
		// JFS are not seen by this instance.
		if (fSystemDefinitionsByJfsType == null) {
			// A null type means the query is not filtered by type, so every definition is fetched
			// and then grouped here by the type each one reports.
			List<ISystemDefinition> defs = querySystemDefinitions(null);
			fSystemDefinitionsByJfsType = new HashMap<>();
			if (defs != null && !defs.isEmpty()) {
				List<ISystemDefinition> defsOfType;
				for (ISystemDefinition def : defs) {
					// Grouping goes by the parsed definition's own type, not by the type used in
					// the query.
					defsOfType = fSystemDefinitionsByJfsType.get(def.getType());
					if (defsOfType == null) {
						defsOfType = new ArrayList<>();
						fSystemDefinitionsByJfsType.put(def.getType(), defsOfType);
					}
					defsOfType.add(def);
				}
			}
		}
		return fSystemDefinitionsByJfsType;
	}
	
	/**
	 * Get all JFS system definition values
	 * @return All the JFS system definition values
	 * @throws TeamRepositoryException
	 */
	public List<ISystemDefinition> getAllSystemDefinitions() throws TeamRepositoryException {
		Map<String, List<ISystemDefinition>> defsByTypeMap = getSystemDefinitionsByType();
		List<ISystemDefinition> defsByType;
		List<ISystemDefinition> defs = new ArrayList<>();
		// Each list is appended in the map's iteration order; with a HashMap that order across
		// types is not defined.
		for (Map.Entry<String, List<ISystemDefinition>> defsByTypeEntry : defsByTypeMap.entrySet()) {
			defsByType = defsByTypeEntry.getValue();
			if (defsByType != null && !defsByType.isEmpty()) {
				defs.addAll(defsByType);
			}
		}
		return defs;
	}
	/**
	 * Run a SPARQL query to retrieve the UUIDs of the system definitions and
	 * return the system definitions retrieved for them. If no system definitions
	 * match the system definition type given, return an empty list.
	 * 
	 * @param type
	 *            system definition type, may be null
	 * @return the JFS system definitions found
	 * @throws TeamRepositoryException 
	 */
	public List<ISystemDefinition> querySystemDefinitions(String type) throws TeamRepositoryException {
		if (type != null && ! type.isEmpty()) {
			fLogger.debug(NLS.bind("Retrieving all the JFS system definitions of type {0}", type));
		} else {
			fLogger.debug("Retrieving all the JFS system definitions");
		}
		List<ISystemDefinition> systemDefinitions = new ArrayList<ISystemDefinition>();
		String query = getSystemDefinitionUUIDs(type);
		// runSparqlQuery returns null when the query call throws; results.getResults() below then
		// raises, and the catch turns that into a TeamRepositoryException.
		IQueryResults results = runSparqlQuery(query, null);
		List<SelectResult> selectResults = null;

		try {
			selectResults = results.getResults();
			fLogger.debug(NLS.bind("System Definitions SPARQL Query = {0}", query));
			// toString is called on the results before the null check below, so a null result list
			// also ends up in the catch block.
			fLogger.debug(NLS.bind("System Definitions SPARQL Query Results = {0}", selectResults.toString()));
		} catch (Exception e) {
			fLogger.error("Error querying for JFS based system definitions");
			throw new TeamRepositoryException(e.getLocalizedMessage(), e);
		}

		ISystemDefinition sysDef;
		if (selectResults != null) {
			for (SelectResult result : selectResults) {
				for (Binding binding : result.getBindings()) {
					// Only the "uuid" binding is used, matching the single variable the query
					// selects; other bindings are ignored.
					if (binding.getName().equals("uuid")) {
						sysDef = null;
						String uuid = binding.getValue();
						try {
							// A null revision is passed, so the slug is built for the UUID without
							// a revision.
							sysDef = getJFSSystemDefinition(uuid, null, type);
						}
						catch (TeamRepositoryException e) {
							// a definition that cannot be retrieved is skipped
							fLogger.debug(NLS.bind("cannot get system definition for {0}", uuid));
						}
						// A definition can also be null without an exception, when no parser fits
						// or parsing returns null.
						if (sysDef != null) {
							systemDefinitions.add(sysDef);
						}
					}
				}
			}
		}
		fLogger.info(NLS.bind("Found {0} JFS system definitions", systemDefinitions.size()));
		return systemDefinitions;
	}

	/**
	 * Download the XML of a system definition. Create and populate a
	 * SystemDefinition/ResourceDefinition object from that XML.
	 * 
	 * When the type is not known, a system definition parser is tried first
	 * and then a resource definition parser.
	 * 
	 * @param uuid
	 *            - UUID of system definition to retrieve
	 * @param revision
	 *            - revision of the system definition, may be null
	 * @param type
	 *            - system definition type, may be null
	 * @return ISystemDefinition
	 * @throws TeamRepositoryException
	 *             - thrown when retrieving the system definition from the
	 *             client API fails
	 */
	@SuppressWarnings("deprecation")
	private ISystemDefinition getJFSSystemDefinition(final String uuid, final String revision, final String type) throws TeamRepositoryException {
		// The UUID from the query is translated by the mapping service before the slug is built,
		// so the stored UUID may differ from the one requested.
		String targetUuid = fSysDefMappingService.getMappedUuid(uuid, type);
		String systemDefinitionSlug = SystemDefinitionUtil.createSystemDefinitionSlug(targetUuid, revision);
		ISystemDefinition systemDefinition = null;
		try {
			String xml = fJfsClient.retrieveSystemDefinition(systemDefinitionSlug);
			SystemDefinitionParserFactory factory;
			ISystemDefinitionParser parser = null;
			if (type != null && !type.isEmpty()) {
				// Only the exact lower-case "resourcedefinition" selects the resource definition
				// parser; any other non-empty type uses the system definition parser.
				if (type.equals("resourcedefinition")) {
					factory = new SystemDefinitionParserFactory();
					parser = factory.getResourceDefinitionParser(xml);
				} else {
					factory = new SystemDefinitionParserFactory();
					parser = factory.getSystemDefinitionParser(xml);
				}
			} else {
				// With no type known, the system definition parser is tried first and the resource
				// definition parser only if none is returned.
				factory = new SystemDefinitionParserFactory();
				parser = factory.getSystemDefinitionParser(xml);
				if (parser == null) {
					factory = new SystemDefinitionParserFactory();
					parser = factory.getResourceDefinitionParser(xml);
				}
			}
			if (parser != null) {
				systemDefinition = parser.parse(xml);
				// A null parse result is logged as an error but still returned as null, not
				// thrown.
				if (systemDefinition == null) {
					fLogger.error(NLS.bind("Parsing of system definition with slug ({0}) has failed", systemDefinitionSlug));
					fLogger.error(NLS.bind("Parser class is {0}", parser.getClass().getName()));
				} else {
					fLogger.debug(NLS.bind("Successfully parsed ({0}): {1}", systemDefinition.getType(), systemDefinition.getName()));
				}
			} else {
				if (type != null && ! type.isEmpty()) {
					fLogger.debug(NLS.bind("Cannot find a parser for System Definition of type {0}", type));
				} else {
					fLogger.debug(NLS.bind("Cannot find a parser for System Definition of unknown type with UUID {0}", uuid));
				}
			} 
		} catch (Exception e) {
			fLogger.error("exception in getSystemDefinition : ", e);
			throw new TeamRepositoryException(NLS.bind(Messages.SystemDefinitionService_ERROR_RETRIEVE, e.getMessage()), e);
		}
		return systemDefinition;
	}
	
	/**
	 * Returns a SparQL query for returning a list of system definition UUIDs
	 * 
	 * @param type system definition type, may be null
	 * @return String query
	 */
	@SuppressWarnings("deprecation")
	private static String getSystemDefinitionUUIDs(String type) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("PREFIX sd: <"
				+ SystemDefinitionUtil.SYSTEMDEFINITION_NAMESPACE
						.getNamespace() + "> \n");

		buffer.append("SELECT ?uuid \n");
		buffer.append("WHERE { \n  ");
		buffer.append("GRAPH ?g {");
		buffer.append("?resource sd:uuid ?uuid .\n");

		// A null or empty type adds no type filter, so the query returns every resource that has
		// an sd:uuid.
		if (type != null && !type.isEmpty()) {
			// escape the literal so the type cannot alter the query
			String escapedType = type.replace("\\", "\\\\").replace("\"", "\\\"");
			buffer.append("?resource sd:type \"" + escapedType + "\"" + ".\n");
		}

		buffer.append("}\n}\n");

		return buffer.toString();
	}

	/**
	 * Run a SparQL query that returns a list of system definition UUIDs
	 * 
	 * @param sparql
	 *            the query
	 * @param ifModifiedSince
	 *            may be null
	 * @return IQueryResults, or null if the query failed
	 */
	private IQueryResults runSparqlQuery(String sparql, String ifModifiedSince) {
		IQueryResults result = null;
		try {
			// The -1 argument and the null second argument are passed through to the query API as
			// given.
			result = (IQueryResults) fJfsQueryApi.query(sparql, null, ifModifiedSince, -1);
		} catch (Exception e) {
			// The failure is only logged; the null result is left for the caller to handle.
			fLogger.error(e);
			return null;
		}
		return result;
	}	
}
