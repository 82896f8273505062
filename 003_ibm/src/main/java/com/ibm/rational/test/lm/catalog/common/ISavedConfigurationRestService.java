/*
 * Declares a REST service contract for asset configurations. It joins the team modelled REST
 * service with full-text artifact search and a trash service typed to AssetConfiguration. Requests
 * arrive as IParameterWrapper classes whose public fields carry the inputs, and results come back
 * as DTOs, DTO arrays or item handles. Every operation declares TeamRepositoryException, and
 * create and update also declare PropertyConstraintException.
 */
package com.ibm.rational.test.lm.catalog.common;

import com.ibm.rational.test.lm.common.ISearchQueryCommon;
import com.ibm.rational.test.lm.common.MultiUUIDParam;
import com.ibm.rational.test.lm.common.ProjectAreaWrapper;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.rest.dto.AssetConfigurationDTO;
import com.ibm.rational.test.lm.common.rest.dto.SearchResultDTO;
import com.ibm.rqm.common.service.ITrashService;
import com.ibm.rqm.common.service.rest.UuidParameter;
import com.ibm.rqm.process.migration.IFulltextArtifactService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.Date;
import java.util.List;

/**
 * API for rest services for configuration.
 */
public interface ISavedConfigurationRestService extends ITeamModelledRestService,
                                                        IFulltextArtifactService,
                                                        ITrashService<AssetConfiguration> {

    /**
     * The $NON-NLS-1$ markers tell Eclipse string externalization to skip these literals.
     */
    public final static String DEPRECATED_SERIALIZED_CONFIG_FIELD_NAME = "configuration"; //$NON-NLS-1$
    public final static String CONSTRAINT_FIELD_MSG = "property constraint: name"; //$NON-NLS-1$
    /**
     * As an interface field it is static and final, so it is parsed once when the interface
     * initializes and every implementation sees the same UUID.
     */
    public final static UUID NEW_LRD_ID = UUID.valueOf("_ljcWED5NEd6i_ZciPMaWDQ");

    /**
     * Create and update share one parameter wrapper, and both return the resulting configuration
     * as a DTO.
     */
    public AssetConfigurationDTO postCreateConfiguration(SavedConfigurationParameters parameters)
            throws TeamRepositoryException, PropertyConstraintException;

    public AssetConfigurationDTO postUpdateConfiguration(SavedConfigurationParameters parameters)
            throws TeamRepositoryException, PropertyConstraintException;

    /**
     * Takes several UUIDs in one MultiUUIDParam and reports back as a String rather than a DTO.
     */
    public String postDeleteConfigurations(MultiUUIDParam uuids) throws TeamRepositoryException;

    public AssetConfigurationDTO getRetrieveConfiguration(UuidParameter uuid)
            throws TeamRepositoryException;

    /**
     * These two lookups return a handle, not a DTO, and take the id as a String, with a flag for
     * the default component.
     */
    public AssetConfigurationHandle getByExternalId(IProjectAreaHandle projectAreaHandle, String id,
            boolean includeDefaultComponent) throws TeamRepositoryException;

    public AssetConfigurationHandle getByInternalId(IProjectAreaHandle projectAreaHandle, String internalId,
            boolean includeDefaultComponent) throws TeamRepositoryException;

    public AssetConfigurationDTO getRetrieveConfigurationWithDetails(IdParameters parameters)
                              throws TeamRepositoryException;

    public AssetConfigurationDTO[] postConfigurationsWithDetails(MultiUUIDParam uuids) throws TeamRepositoryException;

    public AssetConfigurationDTO[] getMatchingConfiguration(SavedConfigurationParameters parameters)
            throws TeamRepositoryException;

    /**
     * Three project-wide listings with the same input and output types; only their names set them
     * apart here.
     */
    public AssetConfigurationDTO[] getAll(ProjectAreaWrapper projectArea) throws TeamRepositoryException;

    public AssetConfigurationDTO[] getAllMinimal(ProjectAreaWrapper projectArea) throws TeamRepositoryException;

    public AssetConfigurationDTO[] getAllWithDetails(ProjectAreaWrapper projectArea) throws TeamRepositoryException;

    public void deleteConfiguration(AssetConfigurationHandle configurationHandle) throws TeamRepositoryException;

    public String getJsonSerializedConfig(AssetConfigurationHandle configurationHandle) throws TeamRepositoryException;

    public SearchResultDTO getSearchTestEnvironment(ISearchQueryCommon.SearchQueryParamsCommon searchParams)throws TeamRepositoryException;

    /**
     * Takes the serialized text as an argument alongside the handle.
     */
    public void migrateJsonSerializedConfigToList(AssetConfigurationHandle configurationHandle, String configurationStringToParse)
            throws TeamRepositoryException;

    public List<IItemHandle> getAllAssetConfigurations(IProjectAreaHandle projectAreaHandle, IQueryService queryService)
            throws TeamRepositoryException;

    public List<IItemHandle> getAssetConfigurations (ChannelHandle channelHandle) throws TeamRepositoryException;

    public List<IItemHandle> getChannels (AssetConfigurationHandle assetHandle)throws TeamRepositoryException;

    /**
     * Takes a modification-date cutoff under a configuration context, with includeDeleted choosing
     * whether deleted items count. It returns an array, where the neighbouring lookups return
     * Lists.
     */
    public IItemHandle[] findAllConfigurationsByModifiedSince(IProjectAreaHandle projectArea,
            IConfiguration configContext, Date modifiedSince, boolean includeDeleted) throws TeamRepositoryException;



    public final static class IdParameters implements IParameterWrapper{
        /**
         * A String id, unlike the UUID id of SavedConfigurationParameters.
         */
        public String id;
        public UUID projectAreaItemId;
    }


    /**
     * No field has an initializer except synchWithChannel, so unset references stay null and unset
     * booleans stay false.
     */
    public static final class SavedConfigurationParameters implements IParameterWrapper {
        public UUID projectAreaItemId;
        public UUID id;
        public UUID stateId;
        public String configuration;
        public String name;
        public String description;
        public String summary;
        public String externalId;
        public boolean buildUniqueName;
        public UUID[] resourceDescriptionIds;
        /**
         * Defaults to true, so a caller must set it to false explicitly to turn it off.
         */
        public boolean synchWithChannel = true;
        public UUID[] channelIds;
        public UUID componentUUID;
    }
}
