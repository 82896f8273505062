/*
 * Serves reads, updates and validation of server service configuration properties as remote calls.
 * A read checks whether the caller holds the admin permission and loads one service's overrides.
 * It then turns each property descriptor into a DTO, masking values the caller may not see and
 * skipping blacklisted properties. Updates and validation both pass through processConfigUpdates,
 * which parses a JSON array, groups entries by service configuration and gives each group to a
 * callback. The update callback audits each property and stages it into one shared configuration
 * update that is applied at the end; the validation callback collects every non-OK status. The
 * blacklist reader is created on first use and stopped in deactivate.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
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
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.internal.distributed.IClusterMemberService;
import com.ibm.team.repository.service.internal.dto.AccessPolicy;
import com.ibm.team.repository.service.internal.dto.ConfigurationPropertyDTO;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.PropertyStatusDTO;
import com.ibm.team.repository.service.internal.dto.PropertyType;
import com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import com.ibm.team.repository.service.internal.dto.StatusDTO;
import com.ibm.team.repository.service.internal.dto.UpdatePolicy;
import com.ibm.team.repository.service.internal.property.BlacklistRegistryReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IStatus;

@ServiceName("ServerConfigurationRestService")
@ServiceDescription("REST service providing methods for getting and setting the configuration of a Jazz Service.")
@Visibility("Private")
public class ServerConfigurationRestService extends AbstractService implements IServerConfigurationRestService {
    /**
     * Message keys looked up through msgs. The first two wrap registry failures during updates and
     * validation. The third is used when no permission service can be found.
     */
    private static final String NLS_failedToApplyConfigUpdates = "ServerConfigurationRestService.failedToApplyConfigUpdates"; //$NON-NLS-1$
    private static final String NLS_failedToValidateConfig = "ServerConfigurationRestService.failedToValidateConfig"; //$NON-NLS-1$
    private static final String NLS_permissionDenied = "ServerConfigurationRestService.permissionDenied"; //$NON-NLS-1$
    /**
     * Server message passed to the audit call once for every property being updated.
     */
    private static final String AUDIT_CONFIG_PROPERTY_UPDATE = "ServerConfigurationRestService.configurationPropertyUpdate"; //$NON-NLS-1$
    /**
     * Used twice with the same stale node list: once with the server string for the log, and once
     * with the client string for the thrown exception.
     */
    private static final String SERVER_CONFIGURATION_REST_SERVICE_WILL_NOT_APPLY_CONFIG_UPDATES_CLUSTER_NODE_DOWN = "ServerConfigurationRestService.WillNotApplyConfigUpdatesClusterNodeDown"; //$NON-NLS-1$
    /**
     * Returned in place of a non-blank default or override value that the caller is not allowed to
     * see.
     */
    private static final String SENSITIVE_VALUE = "***********"; //$NON-NLS-1$
    /**
     * Field names read from each JSON update object. ELEMENT_UPDATES only names the request
     * parameter in error messages.
     */
    private static final String ELEMENT_UPDATES = "updates"; //$NON-NLS-1$
    protected static final String ELEMENT_NAME = "name"; //$NON-NLS-1$
    protected static final String ELEMENT_VALUE = "value"; //$NON-NLS-1$
    private static final String ELEMENT_SERVICE_IMPLEMENTATION = "serviceImplementationName"; //$NON-NLS-1$

    private static JazzLog log = JazzLog.getLog(ServerConfigurationRestService.class);
    private static Messages msgs = Messages.getMessages(ServerConfigurationRestService.class);

    /**
     * Created and started by the first successful getBlacklistRegistryReader call. It stays null
     * if the description service lookup fails, so later calls try again.
     */
    private BlacklistRegistryReader blacklistRegistryReader = null;

    /**
     * Called by OSGi framework to deactivate this service.
     */
    @Override
    protected void deactivate() {
        // Clearing the field after stop means a later getBlacklistRegistryReader call builds and
        // starts a new reader instead of returning the stopped one.
        super.deactivate();
        if (blacklistRegistryReader != null) {
            blacklistRegistryReader.stop();
            blacklistRegistryReader = null;
        }
    }

    /**
     * Maps the descriptor's access policy one-to-one onto the DTO enum. Any other constant throws
     * IllegalArgumentException, which is not caught by getServiceConfiguration.
     */
    private AccessPolicy convertAccessPolicy(IConfigurationPropertyElementDescriptor propDesc) {
        AccessPolicy policy;
        IConfigurationPropertyElementDescriptor.AccessPolicy accessPolicy = propDesc.getAccessPolicy();
        switch(accessPolicy) {
        case OPEN:
            policy = AccessPolicy.OPEN_LITERAL;
            break;
        case RESTRICTED:
            policy = AccessPolicy.RESTRICTED_LITERAL;
            break;
        case SENSITIVE:
            policy = AccessPolicy.SENSITIVE_LITERAL;
            break;
        default:
            throw new IllegalArgumentException(NLS.bind("The access policy \"{0}\" is unknown", accessPolicy));
        }
        return policy;
    }

    /**
     * Maps the descriptor's update policy one-to-one onto the DTO enum. An unknown constant throws
     * IllegalArgumentException.
     */
    private UpdatePolicy convertUpdatePolicy(IConfigurationPropertyElementDescriptor propDesc) {
        UpdatePolicy policy;
        IConfigurationPropertyElementDescriptor.UpdatePolicy updatePolicy = propDesc.getUpdatePolicy();
        switch(updatePolicy) {
        case NO_RESTART_REQUIRED:
            policy = UpdatePolicy.NO_RESTART_LITERAL;
            break;
        case SERVICE_RESTART_REQUIRED:
            policy = UpdatePolicy.SERVICE_RESTART_LITERAL;
            break;
        case FRAMEWORK_RESTART_REQUIRED:
            policy = UpdatePolicy.FRAMEWORK_RESTART_LITERAL;
            break;
        default:
            throw new IllegalArgumentException(NLS.bind("The update policy \"{0}\" is unknown", updatePolicy));
        }
        return policy;
    }

    /**
     * Looks the permission service up in the OSGi registry on every call. A registry failure is
     * logged at debug level and gives null, so callers must expect null: reads treat it as
     * non-admin and validation refuses the request.
     */
    private IPermissionService getPermissionService() {
        IPermissionService permissionService;
        try {
            permissionService = (IPermissionService)OsgiServicesManager.INSTANCE.getServiceByClass(IPermissionService.class);
        } catch (TeamServiceRegistryException e) {
            // Ignore
            permissionService = null;
            getLog().debug("Failed to get the permission service", e);
        }
        return permissionService;
    }

    /**
     * Both reads and the parsing of each update entry resolve the service configuration through
     * IServerConfigurationService.
     */
    private ServiceConfiguration getConfiguration(String implementationClass) throws TeamRepositoryException {
        return ((IServerConfigurationService) getService(IServerConfigurationService.class)).getConfiguration(implementationClass);
    }

    /**
     * Admin status is probed by asserting the permission and catching the denial, so a non-admin
     * still gets a result, only with masked values. If no permission service is found, the caller
     * is treated as non-admin.
     */
    public ServiceConfigurationDTO getServiceConfiguration(IServerConfigurationRestService.ParamsGetServiceConfiguration params) throws TeamRepositoryException {
        boolean isAdmin = false;
        IPermissionService permissionService = getPermissionService();
        if (permissionService != null) {
            try {
                permissionService.assertPermission("JazzAdmins");
                isAdmin = true;
            }
            catch (PermissionDeniedException e) {
                // Ignore - isAdmin is set to false
            }
        }

        ServiceConfiguration config = getConfiguration(params.implementationClassName);
        return getServiceConfiguration(config, isAdmin);
    }

    /**
     * Produces one property DTO for each entry of config.getOverrides(), so only properties in
     * that map appear. Descriptor names, policies and type are copied for every property that is
     * not blacklisted.
     */
    private ServiceConfigurationDTO getServiceConfiguration(ServiceConfiguration config, boolean isAdmin) {
        ServiceConfigurationDTO configDto = DtoFactory.eINSTANCE.createServiceConfigurationDTO();
        configDto.setImplementationClassName(config.getServiceImplementationClassName());

        Map<IConfigurationPropertyElementDescriptor, String> values = config.getOverrides();
        for (Entry<IConfigurationPropertyElementDescriptor, String> entry : values.entrySet()) {
            IConfigurationPropertyElementDescriptor propDesc = entry.getKey();

            // The first call creates the reader and later calls return the cached field. A null
            // reader means no property is filtered out.
            BlacklistRegistryReader reader = getBlacklistRegistryReader();
            if (reader != null
                    && reader.isPropertyBlacklisted(config.getServiceImplementationClassName(),
                            propDesc.getNameAttribute())) {
                continue;
            }

            ConfigurationPropertyDTO propertyDto = DtoFactory.eINSTANCE.createConfigurationPropertyDTO();

            propertyDto.setDescription(propDesc.getDescriptionAttribute());
            propertyDto.setDisplayName(propDesc.getDisplayableNameAttribute());
            propertyDto.setName(propDesc.getNameAttribute());
            propertyDto.setAccessPolicy(convertAccessPolicy(propDesc));
            propertyDto.setUpdatePolicy(convertUpdatePolicy(propDesc));
            // convertPropertyType throws for an unrecognised type attribute, which aborts the
            // whole read, not just this property.
            propertyDto.setPropertyType(convertPropertyType(propDesc));

            String defaultValue = propDesc.getDefaultAttribute();
            String overrideValue = entry.getValue();

            // OPEN values are always shown, RESTRICTED values only to admins, and SENSITIVE values
            // never, not even to admins.
            if (allowedToSeeValues(propDesc, isAdmin)) {
                if (defaultValue != null) {
                    propertyDto.setDefaultValue(defaultValue);
                }
                if (overrideValue != null) {
                    propertyDto.setOverrideValue(overrideValue);
                }
            } else {
                // Values that are null, empty or whitespace only are left unset instead of masked.
                // A default of "  " gives no default value, while "abc" gives the asterisk mask.
                // The caller can therefore tell blank from non-blank without seeing the value.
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
     * postConfigurationUpdates checks the result for null before asking about cluster membership.
     */
    private IClusterMemberService getClusterMemberService() {
        return (IClusterMemberService) getService(IClusterMemberService.class);
    }

    /**
     * On first use, creates the reader with the server's core-integration flag and starts it. A
     * TeamServiceRegistryException is logged and null is returned; because the field stays null,
     * the next call tries again.
     */
    private BlacklistRegistryReader getBlacklistRegistryReader() {
        try {
            if (blacklistRegistryReader == null) {
                IServerDescriptionService descService = (IServerDescriptionService) OsgiServicesManager.INSTANCE.getServiceByClass(IServerDescriptionService.class);
                blacklistRegistryReader = new BlacklistRegistryReader(descService.providesCoreIntegrationServices());
                blacklistRegistryReader.start();
            }
        } catch (TeamServiceRegistryException e) {
            // nothing to do, so just log and ignore this
            getLog().debug("Could not create the blacklist registry reader", e);
        }
        return blacklistRegistryReader;
    }

    /**
     * Shared by updates and validation. It checks the input, groups the name/value pairs per
     * ServiceConfiguration and calls the processor once per group. Bad input is reported as
     * IllegalArgumentException, not TeamRepositoryException.
     */
    private void processConfigUpdates(String updatesString, final IConfigurationUpdateProcessor processor) throws TeamServiceRegistryException, TeamRepositoryException {
        // A null string, text that cannot be parsed and an empty array are all rejected before any
        // configuration is looked up.
        if (updatesString == null) {
            throw new IllegalArgumentException(NLS.bind("''{0}'' must be non-null and non-empty", ELEMENT_UPDATES));
        }

        JSONArray updates;
        try {
            updates = JSONArray.parse(new StringReader(updatesString));
        } catch (IOException e) {
            throw new IllegalArgumentException(NLS.bind("Error processing ''{0}''", ELEMENT_UPDATES));
        }
        if (updates.isEmpty()) {
            throw new IllegalArgumentException(NLS.bind("''{0}'' must be non-null and non-empty", ELEMENT_UPDATES));
        }

        Map<ServiceConfiguration, Map<String,String>> updatesByService = new HashMap<ServiceConfiguration, Map<String,String>>();
        // Each array element is read as a JSONObject. An entry without an implementation name or a
        // property name stops the whole batch before any processor call.
        for (JSONObject jsonUpdate : updates) {
            String implementationName = (String) jsonUpdate.get(ELEMENT_SERVICE_IMPLEMENTATION);
            if (implementationName == null) {
                throw new IllegalArgumentException(NLS.bind("Error processing update: ''{0}'' must be defined", ELEMENT_SERVICE_IMPLEMENTATION));
            }

            String name = (String) jsonUpdate.get(ELEMENT_NAME);
            if (name == null) {
                throw new IllegalArgumentException(NLS.bind("Error processing update: ''{0}'' must be defined", ELEMENT_NAME));
            }

            // A missing value is stored as a null mapping and reaches the processor as null.
            String value = (String) jsonUpdate.get(ELEMENT_VALUE);

            Map<String, ServiceConfiguration> implementationToConfig = new HashMap<String, ServiceConfiguration>();

            ServiceConfiguration config = implementationToConfig.get(implementationName);
            if (config == null) {
                config = getConfiguration(implementationName);
                implementationToConfig.put(implementationName, config);
            }

            Map<String,String> configUpdates = updatesByService.get(config);
            if (configUpdates == null) {
                configUpdates = new HashMap<String,String>();
                updatesByService.put(config, configUpdates);
            }
            // A name repeated within one group overwrites the earlier value, so the later entry in
            // the array wins.
            configUpdates.put(name, value);
        }

        // Built before any callback runs, so each callback receives every update in the request,
        // not only those for its own service.
        Map<String,Map<String,String>> allConfigUpdates = buildAllConfigUpdates(updatesByService);
        
        // HashMap iteration leaves the order in which services are processed unspecified.
        for (Entry<ServiceConfiguration,Map<String,String>> entry : updatesByService.entrySet()) {
            ServiceConfiguration config = entry.getKey();
            Map<String,String> configUpdates = entry.getValue();
            processor.processUpdate(config, configUpdates, allConfigUpdates);
        }
    }

    /**
     * Re-keys the updates by the service implementation class name.
     */
    private Map<String, Map<String, String>> buildAllConfigUpdates(Map<ServiceConfiguration, Map<String, String>> updatesByService) {
        // Sized at count*4/3 so the entries fit under the default 0.75 load factor without
        // rehashing. For 3 services, 3*4/3 = 4 and the threshold is 3. Configurations with the
        // same class name would overwrite each other here.
        int mapSize = updatesByService.size() * 4/3; 
        Map<String, Map<String, String>> allConfigUpdates = new HashMap<String, Map<String, String>>(mapSize);
        
        for (java.util.Map.Entry<ServiceConfiguration,Map<String,String>> e : updatesByService.entrySet()) {
            String name = e.getKey().getServiceImplementationClassName();
            allConfigUpdates.put(name, e.getValue());
        }
        
        return allConfigUpdates;
    }
    
    /**
     * Refuses the whole batch when the server is clustered and any node is stale. Otherwise every
     * property is audited and staged into one update object, which is applied only once. A failure
     * before apply therefore leaves nothing applied by this call.
     */
    public void postConfigurationUpdates(IServerConfigurationRestService.ParamsConfigurationUpdates params) throws TeamRepositoryException {
        log.debug("postConfigurationUpdates: {0}", params.updates);
        final IPermissionService permissionService = getPermissionService();

        IClusterMemberService c = getClusterMemberService();
        if (c != null && c.getIsInCluster()) {
            List<String> staleNodes = c.getStaleNodes();

            // Both messages are bound with the list's toString form, such as "[a, b]".
            if (staleNodes.size() > 0) {
                String nodes = staleNodes.toString();
                getLog().error(NLS.bind(msgs.getServerString(SERVER_CONFIGURATION_REST_SERVICE_WILL_NOT_APPLY_CONFIG_UPDATES_CLUSTER_NODE_DOWN), nodes));
                throw new TeamRepositoryException(NLS.bind(msgs.getClientString(SERVER_CONFIGURATION_REST_SERVICE_WILL_NOT_APPLY_CONFIG_UPDATES_CLUSTER_NODE_DOWN), nodes));
            }
        }

        try {
            // A single update object collects the staged properties of every service in this
            // request.
            final ServiceConfigurationUpdate configUpdate = OsgiServicesManager.INSTANCE.createConfigurationUpdate(true);

            processConfigUpdates(params.updates, new IConfigurationUpdateProcessor() {
                public void processUpdate(ServiceConfiguration config, Map<String, String> updates, Map<String, Map<String, String>> allUpdates) throws TeamServiceRegistryException {
                    for (Entry<String, String> update : updates.entrySet()) {
                        try {
                            // The audit runs before each property is staged. A
                            // PermissionDeniedException is wrapped as TeamServiceRegistryException
                            // because that is the only checked type the callback may throw; the
                            // catch below then turns it into the failed-to-apply error.
                            permissionService.auditJazzAdmins(
                                    ServerConfigurationRestService.class.getSimpleName(),
                                    msgs.getServerString(AUDIT_CONFIG_PROPERTY_UPDATE), 
                                    config.getServiceImplementationClassName(),
                                    update.getKey(),
                                    update.getValue());
                            
                            config.addUpdate(configUpdate, update.getKey(), update.getValue());
                        } catch (PermissionDeniedException e) {
                            throw new TeamServiceRegistryException(e);
                        }
                    }
                }
            });

            // Runs only after every property across all services has been audited and staged.
            configUpdate.apply();
        } catch (TeamServiceRegistryException e) {
            // Lookup, audit, staging and apply failures all reach the client as the same message,
            // with the cause attached.
            throw new TeamRepositoryException(msgs.getClientString(NLS_failedToApplyConfigUpdates), e);
        }
    }
    
    /**
     * On success, returns the DTO from createStatusDTO(null), with no code or message set. A
     * ThreePartRepositoryException of type ERROR is rethrown; its other types become a status. Any
     * other exception propagates unchanged.
     */
    public StatusDTO postConfigurationUpdatesWithStatus(IServerConfigurationRestService.ParamsConfigurationUpdates params) throws TeamRepositoryException {

        try {
            postConfigurationUpdates(params);
        } catch (ThreePartRepositoryException  e) {
            // errors are rethrown, anything else is returned as a status
            if (e.getType() == ThreePartRepositoryException.Type.ERROR) {       
                throw e;       
            }       

            return createStatusDTO(e);  
        }       

        return createStatusDTO(null);  
    }

    /**
     * Sets code and message from the exception. WARNING becomes WARNING_LITERAL, INFO and OK
     * become OK_LITERAL, and ERROR becomes ERROR_LITERAL. For null, the new DTO is returned
     * without setting either field.
     */
    private StatusDTO createStatusDTO(final ThreePartRepositoryException e) {
        StatusDTO status = DtoFactory.eINSTANCE.createStatusDTO();

        StatusCode code = StatusCode.OK_LITERAL;;

        if (e == null) {
           return status; 
        }

        switch (e.getType()) {
            case WARNING:           
                code = StatusCode.WARNING_LITERAL;       
                break;       
            case INFO: // fall thru  
            case OK:        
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
     * Any access policy outside the three cases falls through to false, so unknown policies hide
     * values.
     */
    private boolean allowedToSeeValues(IConfigurationPropertyElementDescriptor propDesc, boolean isAdmin) {
        switch (propDesc.getAccessPolicy()) {
        case OPEN:
            return true;
        case RESTRICTED:
            return isAdmin;
        case SENSITIVE:
            return false;
        }
        return false;
    }

    /**
     * Maps IStatus severity for validation results: CANCEL counts as an error and INFO as OK. Any
     * other severity throws IllegalStateException.
     */
    private StatusCode getStatusCode(IStatus status) {
        switch (status.getSeverity()) {
        case IStatus.WARNING:
            return StatusCode.WARNING_LITERAL;
        case IStatus.ERROR: // fall through
        case IStatus.CANCEL:
            return StatusCode.ERROR_LITERAL;
        case IStatus.INFO: // fall through
        case IStatus.OK:
            return StatusCode.OK_LITERAL;
        default:
            throw new IllegalStateException(NLS.bind("An unkown IStatus code, {0}, was found.", status.getCode()));
        }
    }

    /**
     * Matches exactly and case-sensitively, so "string" or a null attribute throws
     * IllegalArgumentException.
     */
    private PropertyType convertPropertyType(IConfigurationPropertyElementDescriptor propDesc) {
        PropertyType propType;
        String typeAttribute = propDesc.getTypeAttribute();
        if ("STRING".equals(typeAttribute)) {//$NON-NLS-1$
            propType = PropertyType.STRING_LITERAL;
        } else if ("BOOLEAN".equals(typeAttribute)) {//$NON-NLS-1$
            propType = PropertyType.BOOLEAN_LITERAL;
        } else if ("INTEGER".equals(typeAttribute)) {//$NON-NLS-1$
            propType = PropertyType.INTEGER_LITERAL;
        } else if ("LONG".equals(typeAttribute)) {//$NON-NLS-1$
            propType = PropertyType.LONG_LITERAL;
        } else {
            throw new IllegalArgumentException(NLS.bind("The property type \"{0}\" is unknown", typeAttribute));
        }

        return propType;
    }

    /**
     * Unlike reads, validation requires the admin permission: assertPermission throws for
     * non-admins, and a missing permission service is refused outright.
     */
    public PropertyStatusDTO[] postConfigurationValidation(IServerConfigurationRestService.ParamsConfigurationValidation params) throws TeamRepositoryException {
        IPermissionService permissionService = getPermissionService();

        if (permissionService != null) {
            permissionService.assertPermission("JazzAdmins");
        } else {
            throw new TeamRepositoryException(msgs.getClientString(NLS_permissionDenied));
        }

        try {
            final List<PropertyStatusDTO> result = new ArrayList<PropertyStatusDTO>();
            processConfigUpdates(params.updates, new IConfigurationUpdateProcessor() {
                public void processUpdate(ServiceConfiguration config, Map<String, String> updates, 
                        Map<String, Map<String, String>> allUpdates) throws TeamServiceRegistryException {
                    // Each configuration validates its own updates but also receives the whole
                    // batch. The returned map is keyed by property name, which becomes the DTO
                    // name.
                    Map<String, IStatus> validateProperties = config.validateProperties(updates, allUpdates, params.fast);
                    for (Entry<String, IStatus> entry : validateProperties.entrySet()) {
                        IStatus status = entry.getValue();
                        if (!status.isOK()) {
                            // For a multi-status, only its non-OK children are reported, each
                            // under the parent entry's property name; the parent itself is not
                            // added.
                            if (status.isMultiStatus()) {
                                for (IStatus s : status.getChildren()) {
                                    if (!s.isOK()) {
                                        PropertyStatusDTO propertyStatusDTO = createPropertyDTO(s, entry.getKey(), config.getServiceImplementationClassName());
                                        // Error children go to the front and other children to the
                                        // end. Children W1, E1, E2 give [E2, E1, W1]. A non-multi
                                        // status is always appended, whatever its severity.
                                        if (s.getSeverity() == IStatus.ERROR) {
                                            result.add(0, propertyStatusDTO);
                                        } else {
                                            result.add(propertyStatusDTO);
                                        }
                                    }
                                }
                            } else {
                                result.add(createPropertyDTO(status, entry.getKey(), config.getServiceImplementationClassName()));
                            }
                        }
                    }
                }
                
                // code comes from the status severity through getStatusCode, while id copies the
                // status's own integer code.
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
            // Gives an empty array when every property validates as OK.
            return result.toArray(new PropertyStatusDTO[result.size()]);
        } catch (TeamServiceRegistryException e) {
            // Registry failures while looking up or validating configurations reach the client as
            // one message, with the cause attached.
            throw new TeamRepositoryException(msgs.getClientString(NLS_failedToValidateConfig), e);
        }
    }

}
