/*
 * Exposes server service configuration properties for reading, updating and validating. A read
 * looks up a ServiceConfiguration by implementation class name and skips properties the blacklist
 * reader lists. It copies each remaining override into a DTO, masking values the property's access
 * policy hides from the caller. Updates and validation both demand the "JazzAdmins" permission and
 * share processConfigUpdates, which parses a JSON array, groups name/value pairs by configuration
 * and passes each group to a callback. That callback either stages changes into one
 * ServiceConfigurationUpdate applied at the end, or collects per-property statuses. The blacklist
 * reader is created lazily on the first read and stopped in deactivate.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.IConfigurationPropertyElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.dto.AccessPolicy;
import com.ibm.team.repository.service.internal.dto.ConfigurationPropertyDTO;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.PropertyStatusDTO;
import com.ibm.team.repository.service.internal.dto.PropertyType;
import com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import com.ibm.team.repository.service.internal.dto.StatusDTO;
import com.ibm.team.repository.service.internal.dto.UpdatePolicy;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.property.BlacklistRegistryReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IStatus;

public class ServerConfigurationRestService extends AbstractService implements IServerConfigurationRestService {
    /**
     * Written in place of a non-blank default or override value the caller may not see; null or
     * blank values are left unset instead, so the mask never suggests a value where none exists.
     */
    private static final String SENSITIVE_VALUE = "***********";
    
    /**
     * Used only in error messages about the updates string.
     */
    private static final String ELEMENT_UPDATES = "updates";
    
    /**
     * JSON keys read from each update object; also visible to subclasses and the package.
     */
    protected static final String ELEMENT_NAME = "name";
    protected static final String ELEMENT_VALUE = "value";
    private static final String ELEMENT_SERVICE_IMPLEMENTATION = "serviceImplementationName";
        
    private static JazzLog log = JazzLog.getLog(ServerConfigurationRestService.class);

    /**
     * Built and started by getBlacklistRegistryReader on first use; deactivate stops it and clears
     * the field, so a later read would build a new one.
     */
    private BlacklistRegistryReader blacklistRegistryReader = null;

    public ServerConfigurationRestService() {
        
    }

    @Override
    protected void deactivate() {
        // The superclass is deactivated first; the reader is then stopped only if it was ever
        // created.
        super.deactivate();
        if (blacklistRegistryReader != null) {
            blacklistRegistryReader.stop();
            blacklistRegistryReader = null;
        }
    }
     
    /**
     * Maps the descriptor's access policy one-to-one onto the DTO literal; an unmatched value
     * throws IllegalArgumentException, which aborts building the whole configuration DTO.
     */
    private AccessPolicy convertAccessPolicy(IConfigurationPropertyElementDescriptor propDesc) {
        IConfigurationPropertyElementDescriptor.AccessPolicy accessPolicy = propDesc.getAccessPolicy();
        switch (accessPolicy) {
        case OPEN:
            return AccessPolicy.OPEN_LITERAL;
        case RESTRICTED:
            return AccessPolicy.RESTRICTED_LITERAL;
        case SENSITIVE:
            return AccessPolicy.SENSITIVE_LITERAL;
        default:
            throw new IllegalArgumentException(NLS.bind("The access policy \"{0}\" is unknown", accessPolicy)); //$NON-NLS-1$
        }
    }
    
    /**
     * Same one-to-one mapping for the update policy; an unmatched value likewise aborts the whole
     * read.
     */
    private UpdatePolicy convertUpdatePolicy(IConfigurationPropertyElementDescriptor propDesc) {
        IConfigurationPropertyElementDescriptor.UpdatePolicy updatePolicy = propDesc.getUpdatePolicy();
        switch (updatePolicy) {
        case NO_RESTART_REQUIRED:
            return UpdatePolicy.NO_RESTART_LITERAL;
        case SERVICE_RESTART_REQUIRED:
            return UpdatePolicy.SERVICE_RESTART_LITERAL;
        case FRAMEWORK_RESTART_REQUIRED:
            return UpdatePolicy.FRAMEWORK_RESTART_LITERAL;
        default:
            throw new IllegalArgumentException(NLS.bind("The update policy \"{0}\" is unknown", updatePolicy)); //$NON-NLS-1$
        }
    }

    /**
     * Returns null instead of throwing when the OSGi registry cannot supply the service. Reads
     * then treat the caller as a non-admin, while updates and validation reject the request with a
     * PermissionDenied message.
     */
    private IPermissionService getPermissionService() {
        IPermissionService permissionService = null;
        try {
            permissionService = OsgiServicesManager.INSTANCE.getServiceByClass(IPermissionService.class);
        } catch (TeamServiceRegistryException e) {
            getLog().debug("Failed to get the permission service", e); //$NON-NLS-1$
        }
        return permissionService;
    }

    /**
     * Throws TeamRepositoryException from the configuration service when the class name cannot be
     * resolved; the callers let it propagate.
     */
    private ServiceConfiguration getConfiguration(String implementationClass) throws TeamRepositoryException {
        IServerConfigurationService configService = getService(IServerConfigurationService.class);
        return configService.getConfiguration(implementationClass);
    }
    
    /**
     * Admin status is decided by whether assertPermission throws PermissionDeniedException; only
     * that exception is swallowed, and any other failure propagates. With no permission service,
     * isAdmin stays false, so RESTRICTED and SENSITIVE values come back masked.
     */
    public ServiceConfigurationDTO getServiceConfiguration(ParamsGetServiceConfiguration params) throws TeamRepositoryException {
        boolean isAdmin = false;
        IPermissionService permissionService = getPermissionService();
        if (permissionService != null) {
            try {
                permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
                isAdmin = true;
                // user is a jazz admin -- they have rights to view the values
            } catch (PermissionDeniedException e) {
                // the user is not an admin, they do not have heightened rights
            }
        }
        ServiceConfiguration config = getConfiguration(params.implementationClassName);
        return getServiceConfiguration(config, isAdmin);
    }
    
    /**
     * Only properties present in getOverrides() appear in the result. Example: a RESTRICTED
     * property with default "10" and override "  " read by a non-admin gets the mask as default
     * and no override, because the override is blank after trim.
     */
    private ServiceConfigurationDTO getServiceConfiguration(ServiceConfiguration config, boolean isAdmin) {
        ServiceConfigurationDTO configDto = DtoFactory.eINSTANCE.createServiceConfigurationDTO();
        configDto.setImplementationClassName(config.getServiceImplementationClassName());
        Map<IConfigurationPropertyElementDescriptor, String> values = config.getOverrides();
        for (Entry<IConfigurationPropertyElementDescriptor, String> entry : values.entrySet()) {
            IConfigurationPropertyElementDescriptor propDesc = entry.getKey();
            // Fetched for each entry, but after the first successful creation this returns the
            // cached field. If creation failed, the reader is null and nothing is filtered.
            BlacklistRegistryReader reader = getBlacklistRegistryReader();
            if (reader != null && reader.isPropertyBlacklisted(config.getServiceImplementationClassName(),
                    propDesc.getNameAttribute())) {
                // Skip blacklisted property
                continue;
            }
            ConfigurationPropertyDTO propertyDto = DtoFactory.eINSTANCE.createConfigurationPropertyDTO();
            propertyDto.setDescription(propDesc.getDescriptionAttribute());
            propertyDto.setDisplayName(propDesc.getDisplayableNameAttribute());
            propertyDto.setName(propDesc.getNameAttribute());
            propertyDto.setAccessPolicy(convertAccessPolicy(propDesc));
            propertyDto.setUpdatePolicy(convertUpdatePolicy(propDesc));
            propertyDto.setPropertyType(convertPropertyType(propDesc));
            String defaultValue = propDesc.getDefaultAttribute();
            String overrideValue = entry.getValue();
            // OPEN always shows values, RESTRICTED shows them only to admins, SENSITIVE never
            // does.
            if (allowedToSeeValues(propDesc, isAdmin)) {
                if (defaultValue != null) {
                    propertyDto.setDefaultValue(defaultValue);
                }
                if (overrideValue != null) {
                    propertyDto.setOverrideValue(overrideValue);
                }
            } else {
                // The trim check keeps whitespace-only values unset rather than masked.
                if (defaultValue != null && defaultValue.trim().length() > 0) {
                    propertyDto.setDefaultValue(SENSITIVE_VALUE);
                }
                if (overrideValue != null && overrideValue.trim().length() > 0) {
                    propertyDto.setOverrideValue(SENSITIVE_VALUE);
                }
            }
            configDto.getProperties().add(propertyDto);
        }
        return configDto;
    }

    /**
     * If the registry lookup throws, the field stays null and the next call tries again. The
     * reader is told whether this server provides core integration services, which the reader
     * itself uses when deciding what is blacklisted.
     */
    private BlacklistRegistryReader getBlacklistRegistryReader() {
        try {
            if (blacklistRegistryReader == null) {
                IServerDescriptionService descService = OsgiServicesManager.INSTANCE
                        .getServiceByClass(IServerDescriptionService.class);

                blacklistRegistryReader = new BlacklistRegistryReader(descService.providesCoreIntegrationServices());
                blacklistRegistryReader.start();
            }
        } catch (TeamServiceRegistryException e) {
            getLog().debug("Could not create the blacklist registry reader", e); //$NON-NLS-1$
        }
        return blacklistRegistryReader;
    }

    /**
     * updates string is a JSON array in this format:
     * [
     *    {
     *        "serviceImplementationName" : "com.ibm.team.rtc.MyService",
     *        "name": "aProperty",
     *        "value": "aValue"
     *    }
     * ]
     * 
     */
    @SuppressWarnings("unchecked")
    private void processConfigUpdates(String updatesString, IConfigurationUpdateProcessor processor)
            throws TeamServiceRegistryException, TeamRepositoryException {
        // A null string is rejected with the same message as an empty array.
        if (updatesString == null) {
            throw new IllegalArgumentException(
                    NLS.bind("''{0}'' must be non-null and non-empty", ELEMENT_UPDATES)); //$NON-NLS-1$
        }
        JSONArray updates;
        try {
            // Each element must be a JSON object whose three keys hold strings; otherwise the
            // casts below throw ClassCastException before any update is processed.
            updates = JSONArray.parse(new StringReader(updatesString));
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    NLS.bind("Error processing ''{0}''", ELEMENT_UPDATES), //$NON-NLS-1$
                    e);
        }
        // An empty array is rejected before any configuration is looked up.
        if (updates.isEmpty()) {
            throw new IllegalArgumentException(
                    NLS.bind("''{0}'' must be non-null and non-empty", ELEMENT_UPDATES)); //$NON-NLS-1$
        }
        // Keyed by the ServiceConfiguration objects returned by getConfiguration; updates for one
        // implementation share a group only when those objects compare equal as map keys.
        Map<ServiceConfiguration, Map<String, String>> updatesByService = new HashMap<ServiceConfiguration, Map<String, String>>();
        for (Object update : updates) {
            JSONObject jsonUpdate = (JSONObject) update;
            String implementationName = (String) jsonUpdate.get(ELEMENT_SERVICE_IMPLEMENTATION);
            if (implementationName == null) {
                throw new IllegalArgumentException(
                        NLS.bind("Error processing update: ''{0}'' must be defined", //$NON-NLS-1$
                                ELEMENT_SERVICE_IMPLEMENTATION));
            }
            String name = (String) jsonUpdate.get(ELEMENT_NAME);
            if (name == null) {
                throw new IllegalArgumentException(
                        NLS.bind("Error processing update: ''{0}'' must be defined", //$NON-NLS-1$
                                ELEMENT_NAME));
            }
            // The value key may be absent; null is then stored for that property name.
            String value = (String) jsonUpdate.get(ELEMENT_VALUE);

            Map<String, ServiceConfiguration> implementationToConfig = new HashMap<String, ServiceConfiguration>();
            ServiceConfiguration config = implementationToConfig.get(implementationName);
            if (config == null) {
                // An unknown implementation name throws here and aborts the whole batch before the
                // processor runs.
                config = getConfiguration(implementationName);
                implementationToConfig.put(implementationName, config);
            }
            Map<String, String> configUpdates = updatesByService.get(config);
            if (configUpdates == null) {
                configUpdates = new HashMap<String, String>();
                updatesByService.put(config, configUpdates);
            }
            // A later entry for the same property of the same service overwrites an earlier one:
            // two updates to "aProperty" with "1" then "2" keep "2".
            configUpdates.put(name, value);
        }
        // Built before any callback runs, so each callback sees every service's pending changes,
        // not just its own.
        Map<String, Map<String, String>> allConfigUpdates = buildAllConfigUpdates(updatesByService);
        for (Entry<ServiceConfiguration, Map<String, String>> entry : updatesByService.entrySet()) {
            ServiceConfiguration config = entry.getKey();
            Map<String, String> configUpdates = entry.getValue();
            // HashMap iteration order is unspecified, so services are processed in no guaranteed
            // order.
            processor.processUpdate(config, configUpdates, allConfigUpdates);
        }
    }

    private Map<String, Map<String, String>> buildAllConfigUpdates(Map<ServiceConfiguration, Map<String, String>> updatesByService) {
        // Sized for the default 0.75 load factor: 3 services give 3 * 4 / 3 = 4, which holds 3
        // entries without resizing.
        int mapSize = updatesByService.size() * 4 / 3;
        Map<String, Map<String, String>> allConfigUpdates = new HashMap<String, Map<String, String>>(mapSize);
        for (Entry<ServiceConfiguration, Map<String, String>> e : updatesByService.entrySet()) {
            // Keyed by implementation class name; if two configurations share a name, the later
            // one in iteration order wins.
            String name = e.getKey().getServiceImplementationClassName();
            allConfigUpdates.put(name, e.getValue());
        }
        return allConfigUpdates;
    }

    public void postConfigurationUpdates(ParamsConfigurationUpdates params) throws TeamRepositoryException {
        
        // the update values are not logged, they may hold sensitive properties
        log.debug("postConfigurationUpdates", new Object[0]);
        
        // Permission is checked before parsing, so a denied caller gets no parse errors.
        IPermissionService permissionService = getPermissionService();
        if (permissionService != null) {
            permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$            
            try {
                // A single update object collects changes for all services. It is applied only
                // after every group is staged, so an exception thrown while parsing or looking up
                // configurations leaves nothing applied.
                final ServiceConfigurationUpdate configUpdate = OsgiServicesManager.INSTANCE.createConfigurationUpdate(true);
                processConfigUpdates(params.updates, new IConfigurationUpdateProcessor() {
                    public void processUpdate(ServiceConfiguration config, Map<String, String> updates, Map<String, Map<String, String>> allUpdates) {
                        for (Entry<String, String> update : updates.entrySet()) {
                            // Stages each name/value pair, including null values, into the shared
                            // update.
                            config.addUpdate(configUpdate, update.getKey(), update.getValue());
                        }
                    }
                });
                configUpdate.apply();
            } catch (TeamServiceRegistryException e) {
                // Registry failures from staging or applying are wrapped with a client message;
                // other TeamRepositoryExceptions pass through unchanged.
                throw new TeamRepositoryException(
                        Messages.getClientString("ServerConfigurationRestService.FailedToApplyConfigUpdates"), e); //$NON-NLS-1$
            }
        } else {
            throw new TeamRepositoryException(Messages.getClientString("ServerConfigurationRestService.PermissionDenied")); //$NON-NLS-1$
        }

    }

    /**
     * Returns whether the default value and override value (if one exists)
     * can be displayed to the user.
     * 
     * @param propDesc the configuration property descriptor
     * @param isAdmin true if user is a Jazz admin
     * @return true if the values may be shown
     */
    private boolean allowedToSeeValues(IConfigurationPropertyElementDescriptor propDesc, boolean isAdmin) {
        // Any policy not matched by the switch falls through to false, hiding values.
        IConfigurationPropertyElementDescriptor.AccessPolicy policy = propDesc.getAccessPolicy();
        switch (policy) {
        case OPEN: return true;
        case RESTRICTED:
            return isAdmin;
        case SENSITIVE: return false;
        }
        return false;
    }
    
    private StatusCode getStatusCode(IStatus status) {
        // INFO counts as OK and CANCEL as ERROR; any other severity throws IllegalStateException.
        switch (status.getSeverity()) {
        case IStatus.OK:
            return StatusCode.OK_LITERAL;
        case IStatus.INFO:
            return StatusCode.OK_LITERAL;
        case IStatus.WARNING:
            return StatusCode.WARNING_LITERAL;
        case IStatus.ERROR:
            return StatusCode.ERROR_LITERAL;
        case IStatus.CANCEL:
            return StatusCode.ERROR_LITERAL;
        default:
            throw new IllegalStateException(NLS.bind("An unkown IStatus code, {0}, was found.", status.getCode())); //$NON-NLS-1$
        }
    }
    
    /**
     * Matches are exact and case-sensitive: "string" or a null type attribute throws
     * IllegalArgumentException.
     */
    private PropertyType convertPropertyType(IConfigurationPropertyElementDescriptor propDesc) {    
        String typeAttribute = propDesc.getTypeAttribute();        
        if ("STRING".equals(typeAttribute)) { //$NON-NLS-1$
            return PropertyType.STRING_LITERAL;
        }
        if ("BOOLEAN".equals(typeAttribute)) { //$NON-NLS-1$
            return PropertyType.BOOLEAN_LITERAL;
        }
        if ("INTEGER".equals(typeAttribute)) { //$NON-NLS-1$
            return PropertyType.INTEGER_LITERAL;
        }
        if ("LONG".equals(typeAttribute)) { //$NON-NLS-1$
            return PropertyType.LONG_LITERAL;
        }
        throw new IllegalArgumentException(NLS.bind("The property type \"{0}\" is unknown", typeAttribute)); //$NON-NLS-1$
    }

    /**
     * Applies the updates like postConfigurationUpdates, but answers a non-error outcome reported as
     * a ThreePartRepositoryException (a warning or information) as a status instead of an exception.
     */
    public StatusDTO postConfigurationUpdatesWithStatus(ParamsConfigurationUpdates params) throws TeamRepositoryException {
        // ERROR-type ThreePartRepositoryExceptions are still thrown; WARNING and INFO come back as
        // a status DTO. Other exceptions propagate unchanged.
        try {
            postConfigurationUpdates(params);
        } catch (ThreePartRepositoryException e) {
            // errors are rethrown, anything else is returned as a status
            if (e.getType() == ThreePartRepositoryException.Type.ERROR) {
                throw e;
            }
            return createStatusDTO(e);
        }
        return createStatusDTO(null);
    }

    /**
     * A null exception yields a status with no code or message set, which stands for a plain
     * success.
     */
    private StatusDTO createStatusDTO(final ThreePartRepositoryException e) {
        StatusDTO status = DtoFactory.eINSTANCE.createStatusDTO();
        if (e == null) {
            return status;
        }
        // Stays OK for any type not listed, including INFO.
        StatusCode code = StatusCode.OK_LITERAL;
        switch (e.getType()) {
            case WARNING:
                code = StatusCode.WARNING_LITERAL;
                break;
            case INFO:
                code = StatusCode.OK_LITERAL;
                break;
            case ERROR:
                code = StatusCode.ERROR_LITERAL;
                break;
        }
        status.setCode(code);
        status.setMessage(e.getSummary());
        return status;
    }

    /**
     * Runs the same parsing and grouping as an update, but only validates the changes and returns
     * one status per problem found. Statuses that are OK are dropped.
     */
    public PropertyStatusDTO[] postConfigurationValidation(ParamsConfigurationValidation params) throws TeamRepositoryException {
        IPermissionService permissionService = getPermissionService();
        if (permissionService != null) {
            permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$            
            try {
                final List<PropertyStatusDTO> result = new ArrayList<PropertyStatusDTO>();
                processConfigUpdates(params.updates, new IConfigurationUpdateProcessor() {
                    public void processUpdate(ServiceConfiguration config, Map<String, String> updates, Map<String, Map<String, String>> allUpdates)
                            throws TeamServiceRegistryException {
                        // Each service validates its own changes with every service's pending
                        // changes in view; the fast flag is passed through as given.
                        Map<String, IStatus> validateProperties = config.validateProperties(updates, allUpdates, params.fast);
                        for (Entry<String, IStatus> entry : validateProperties.entrySet()) {
                            IStatus status = entry.getValue();
                            if (!status.isOK()) {
                                // For a multi-status, each failing child becomes its own entry.
                                // ERROR children go to the front of the list and others to the
                                // end. Children [WARNING w, ERROR e1, ERROR e2] therefore give
                                // [e2, e1, w].
                                if (status.isMultiStatus()) {
                                    IStatus[] childStatuses = status.getChildren();
                                    for (IStatus childStatus : childStatuses) {
                                        if (!childStatus.isOK()) {
                                            PropertyStatusDTO propertyStatusDTO = createPropertyDTO(childStatus, entry.getKey(),
                                                    config.getServiceImplementationClassName());
                                            if (childStatus.getSeverity() == IStatus.ERROR) {
                                                result.add(0, propertyStatusDTO);
                                            } else {
                                                result.add(propertyStatusDTO);
                                            }
                                        }
                                    }
                                } else {
                                    // A single failing status is appended at the end whatever its
                                    // severity.
                                    result.add(createPropertyDTO(status, entry.getKey(), config.getServiceImplementationClassName()));
                                }
                            }
                        }
                    }
                    
                    // The severity is mapped into the DTO code, while the status's own numeric
                    // code is kept as the id.
                    private PropertyStatusDTO createPropertyDTO(IStatus status, String name, String implementationClassName) {
                        PropertyStatusDTO propDto = DtoFactory.eINSTANCE.createPropertyStatusDTO();
                        propDto.setName(name);
                        propDto.setImplementationClassName(implementationClassName);
                        propDto.setCode(getStatusCode(status));
                        propDto.setId(status.getCode());
                        propDto.setMessage(status.getMessage());
                        return propDto;
                    }
                });
                return result.toArray(new PropertyStatusDTO[result.size()]);
            } catch (TeamServiceRegistryException e) {
                throw new TeamRepositoryException(
                        Messages.getClientString("ServerConfigurationRestService.FailedToValidateConfig"), e); //$NON-NLS-1$
            }
        } else {
            throw new TeamRepositoryException(Messages.getClientString("ServerConfigurationRestService.PermissionDenied")); //$NON-NLS-1$
        }
    }
   
}
