package com.ibm.team.enterprise.systemdefinition.common;

import com.ibm.team.enterprise.rdf.query.common.select.result.IQueryResults;
import com.ibm.team.enterprise.systemdefinition.common.dto.ChangeLogDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;

/**
 * System Definition Service
 * 
 * The System Definition Service provides access to the system definitions of a project area.
 * 
 * The System Definition Service is taking the project area UUID and the system definition name
 * as principal arguments. These arguments can be referred to as the artifact URI of
 * the system definition <code>builddef://UUID/SystemDefinitionName</code>.
 */
@Deprecated
public interface ISystemDefinitionService {
    
    /**
     * Returns the system definition XML string having the requested name in the specified project area.
     * 
     * @param projectAreaId  the UUID of the project area
     * @param systemDefinitionName  the name of the system definition
     * @return String the XML string of the system definition
     * @throws TeamRepositoryException
     */
    String getSystemDefinition(String projectAreaId, String systemDefinitionName) throws TeamRepositoryException;
    
    /**
     * Returns the system definition XML string having the requested name as it is in the specified state in the
     * specified project area.
     * 
     * @param projectAreaId  the UUID of the project area
     * @param systemDefinitionName  the name of the system definition
     * @param stateId  the UUID of the state for the specific system definition version
     * @return String the XML string of the system definition
     * @throws TeamRepositoryException
     */
    String getSystemDefinitionWithRevision(String projectAreaId, String systemDefinitionName, String stateId) throws TeamRepositoryException;
    
    /**
     * Returns the revision where the system definitions were last stored.
     * 
     * @param projectAreaId  the UUID of the project area
     * @return String the UUID of the latest revision
     * @throws TeamRepositoryException
     */
    String getSystemDefinitionRevision(String projectAreaId) throws TeamRepositoryException;
    
    /**
     * Stores the system definition XML string in the specified project area.
     * The system definition to be stored is contained in the XML string.
     * 
     * @param projectAreaId  the UUID of the project area
     * @param systemDefinitionXML  the XML string of the system definition
     * @return String the UUID of the new revision
     * @throws TeamRepositoryException
     */
    String updateSystemDefinition(String projectAreaId, String systemDefinitionXML) throws TeamRepositoryException;
    
    /**
     * Deletes the system definition from the specified project area.
     * 
     * @param projectAreaId  the UUID of the project area
     * @return String the UUID of the new revision
     * @throws TeamRepositoryException
     */
    String deleteSystemDefinition(String projectAreaId) throws TeamRepositoryException;
    
    /**
     * Returns the default language definition XML string of the specified project area.
     * 
     * @param projectAreaId  the UUID of the project area
     * @return String the XML string of the default language definition
     * @throws TeamRepositoryException
     */
    String getDefaultLanguageDefinition(String projectAreaId) throws TeamRepositoryException;
    
    /**
     * Runs the SPARQL SELECT query
     * 
     * 
     * @param query  the SPARQL SELECT query
     * @return String the query results in JSON format
     * @throws TeamRepositoryException
     */
    String runSelectQuery(String query) throws TeamRepositoryException;
    
    /**
     * Runs the parameterized SPARQL SELECT query
     * 
     * 
     * @param query  the SPARQL SELECT query
     * @param context endpoint indication 
     * @return String the query results in JSON format
     * @throws TeamRepositoryException
     */
    String runSelectQuery2(String query, String context) throws TeamRepositoryException;

    /**
     * Runs the SPARQL SELECT query
     * 
     * 
     * @param query  the SPARQL SELECT query
     * @return IQueryResults the query results
     */
    IQueryResults runQuery(String query);
    
    /**
     * Runs the parameterized SPARQL SELECT query
     * 
     * 
     * @param query  the SPARQL SELECT query
     * @param context endpoint indicator
     * @return IQueryResults the query results
     */
    IQueryResults runQuery2(String query, String context);

    /**
     * Stores the language definitions XML string in the specified project area.
     * The system definition to be stored is contained in the XML string.
     * 
     * @param projectAreaId  the UUID of the project area
     * @param propertiesStr  the XML string of the language definition
     * @param fileStr  the XML string of the language definition
     * @return String the latest revision wherein the system definition was stored
     * @throws TeamRepositoryException
     */
    String saveLanguageDefinition(String projectAreaId, String propertiesStr, String fileStr, boolean flag) throws TeamRepositoryException;

    /**
     * Stores the translator XML string in the specified project area.
     * The system definition to be stored is contained in the XML string.
     * 
     * @param projectAreaId  the UUID of the project area
     * @param propertiesStr  the XML string of the translator
     * @param translatorQueryID  the translator query
     * @return String the latest revision wherein the system definition was stored
     * @throws TeamRepositoryException
     */
    String saveTranslator(String projectAreaId, String propertiesStr, String translatorQueryID, boolean flag) throws TeamRepositoryException;

    /**
     * Stores the resource definitions XML string in the specified project area.
     * The system definition to be stored is contained in the XML string.
     * 
     * @param projectAreaId  the UUID of the project area
     * @param propertiesStr  the XML string of the resource definition
     * @param fileStr  the XML string of the resource definition
     * @return String the latest revision wherein the system definition was stored
     * @throws TeamRepositoryException
     */
    String saveResourceDefinition(String projectAreaId, String propertiesStr, String fileStr, boolean flag) throws TeamRepositoryException;
    
    /**
     * Stores the search path definitions XML string in the specified project area.
     * 
     * @param projectAreaId
     * @param propertiesStr
     * @param fileStr
     * @return String the latest revision wherein the system definition was stored
     * @throws TeamRepositoryException
     */
    String saveSearchPath(String projectAreaId, String propertiesStr, String fileStr, boolean flag) throws TeamRepositoryException;
    
    /**
     * Save method for function definitions, with the same parameter shape as the other save
     * methods: project area UUID, properties string, file string and flag. It returns a String
     * like them.
     */
    String saveFunctionDefinition(String projectAreaId, String propertiesStr, String fileStr, boolean flag) throws TeamRepositoryException;

    /**
     * Save method for version definitions, with the same parameter shape as
     * saveFunctionDefinition. Its counterpart for removal is deleteVersionDefinition.
     */
    String saveVersionDefinition(String projectAreaId, String propertiesStr, String fileStr, boolean flag) throws TeamRepositoryException;
    
    /**
     * deletes the specified language definition
     */
    String deleteLanguageDefinition(String projectAreaId, String languageDefName) throws TeamRepositoryException;
    
    /**
     * deletes the specified translator
     */
    String deleteTranslator(String projectAreaId, String languageDefName) throws TeamRepositoryException;

    /**
     * deletes the specified resource definition
     */
    String deleteResourceDefinition(String projectAreaId, String resourceDefName) throws TeamRepositoryException;

    /**
     * deletes the specified search path definition
     */
    String deleteSearchPath(String projectAreaId, String searchPathName) throws TeamRepositoryException;
    
    /**
     * deletes the specified function definition
     */
    String deleteFunctionDefinition(String projectAreaId, String functionId) throws TeamRepositoryException;
    
    /**
     * deletes the specified version definition
     */
    String deleteVersionDefinition(String projectAreaId, String versionId) throws TeamRepositoryException;
    
    /**
     * Returns a System Definition Handle for the specified System Definition
     * 
     * @param projectAreaId
     * @param systemDefinitionName
     * @return String
     * @throws TeamRepositoryException
     */
    String getSystemDefinitionHandle(UUID projectAreaId, String systemDefinitionName)
        throws TeamRepositoryException;
    
    /**
     * Returns all System Definition Handles that are in the specified state in the specified project area.
     * The user can filter on name.
     * 
     * 
     * @param projectAreaId
     * @param state
     * @param filter
     * @param maxResults
     * @param hasMoreResults
     * @param stateId
     * @return String
     * @throws TeamRepositoryException
     */
    String getAllSystemDefinitionHandles(UUID projectAreaId, String state, String filter, int maxResults, boolean hasMoreResults, String stateId)
        throws TeamRepositoryException;
    
    /**
     * Returns all System Definition Handles that are in the specified state in the specified project area.
     * The user can filter on name, ordered by the specified sort order.
     * 
     * 
     * @param projectAreaId
     * @param state
     * @param filter
     * @param maxResults
     * @param hasMoreResults
     * @param stateId
     * @param ascending
     * @return String
     * @throws TeamRepositoryException
     */
    String getAllSystemDefinitionHandlesSorted(UUID projectAreaId, String state, String filter, int maxResults, boolean hasMoreResults, String stateId, boolean ascending)
        throws TeamRepositoryException;
    
    /**
     * Returns if the current project area has a system definition.
     * 
     * 
     * @param projectAreaId
     * @return boolean
     * @throws TeamRepositoryException
     */
    boolean hasSystemDefinitions(UUID projectAreaId, String state, String filter, int maxResults, boolean hasMoreResults, String stateId)
        throws TeamRepositoryException;
    
    /**
     * Returns the file extension map.
     * 
     * @return extension map
     * @throws TeamRepositoryException
     */
    String getFileExtensionMap() throws TeamRepositoryException;
    
    /**
     * Deletes the query from the cache.
     * @param query
     */
    void deleteQueryCache(String query);
    
    /**
     * Returns change log entries for one container item, given as its id, between the two given
     * state ids. There is one array element per entry.
     */
    ChangeLogDTO[] computeHistory(String containerItemId, String stateid1, String stateid2) throws TeamRepositoryException;

    /**
     * Returns the latest stateId 
     *
     * @param filter
     * @param maxResults
     * @return String
     * @throws Exception
     */
    String getLatestStateId(String filter, String maxResults) 
        throws Exception;

    /* 
     * getModifiedDateByStateId
     */
    public Timestamp getModifiedDateByStateId(String filter, String maxResults, String stateId)
        throws TeamRepositoryException;

    /* Fixes the index of the storage area.
     */
    void fixStorageAreaIndex() throws Exception;

    /**
     * Returns whether SMPE is enabled.
     */
    public boolean isSMPEEnabled();
}
