/*
 * Reads and changes the configuration properties of registered service implementations for remote
 * callers. Reading looks up the configuration by implementation class name, turns each overridden
 * property into a DTO, skips names the blacklist reader lists, and masks values by access policy
 * and by whether the caller holds "JazzAdmins". Posting updates or a validation both require that
 * permission, parse a JSON array of updates in processConfigUpdates, group them per configuration,
 * and pass each group to a callback that either stages updates into one ServiceConfigurationUpdate
 * applied at the end or collects non-OK statuses. The blacklist reader is the one piece of shared
 * state: created on first use, stopped in deactivate.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.IConfigurationPropertyElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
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
     * Shown instead of a value the caller may not see, but only for non-blank values; null or
     * blank values stay unset, so a masked field still tells whether something was configured.
     */
    private static final String SENSITIVE_VALUE = "***********"; //$NON-NLS-1$
    private static final String ELEMENT_UPDATES = "updates"; //$NON-NLS-1$
    private static final String ELEMENT_NAME = "name"; //$NON-NLS-1$
    private static final String ELEMENT_VALUE = "value"; //$NON-NLS-1$
    private static final String ELEMENT_SERVICE_IMPLEMENTATION = "serviceImplementationName"; //$NON-NLS-1$

    /**
     * Built lazily by getBlacklistRegistryReader and reused by later requests; deactivate stops it
     * and resets the field so the next use after reactivation builds and starts a fresh one.
     */
    private BlacklistRegistryReader blacklistRegistryReader = null;

    public ServerConfigurationRestService() {}

    @Override
    protected void deactivate() {
        super.deactivate();
        // The reader may never have been created if no configuration was read while active, so it
        // is only stopped when present.
        if (blacklistRegistryReader != null) {
            blacklistRegistryReader.stop();
            blacklistRegistryReader = null;
        }
    }

    /**
     * Translates the descriptor's access policy into the DTO literal one to one; an unmapped value
     * throws IllegalArgumentException, which escapes getServiceConfiguration and fails the whole
     * read.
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
     * Same one-to-one translation for the update policy, with the same IllegalArgumentException
     * for an unmapped value.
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
     * Gets the permission service for checking whether the current user is an
     * administrator.
     *
     * @return the permission service or null if none available.
     */
    private IPermissionService getPermissionService() {
        try {
            // A lookup failure is logged at debug level and turned into null; the read path then
            // treats the caller as a non-admin, while both post methods reject the request.
            return OsgiServicesManager.INSTANCE.getServiceByClass(IPermissionService.class);
        } catch (TeamServiceRegistryException e) {
            getLog().debug("Failed to get the permission service", e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Gets the configuration for a given service implementation.
     *
     * @param implemenationClass
     *        the fully-qualified class name of the service implementation to
     *        get the configuration for.
     * @return the service configuration
     * @throws TeamRepositoryException
     *         if there was no matching configuration
     */
    private ServiceConfiguration getConfiguration(String implemenationClass) throws TeamRepositoryException {
        // Looks up by fully qualified implementation class name and turns a missing configuration
        // into a TeamRepositoryException, so callers of this method never get null.
        ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(implemenationClass);

        if (config == null) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ServerConfigurationRestService.ConfigurationNotFound"), implemenationClass)); //$NON-NLS-1$
        }

        return config;
    }

    public ServiceConfigurationDTO getServiceConfiguration(ParamsGetServiceConfiguration params) throws TeamRepositoryException {
        // Admin status is decided by whether assertPermission throws PermissionDeniedException; a
        // missing permission service or a denial leaves isAdmin false and the read goes on with
        // masked values instead of failing.
        boolean isAdmin = false;
        IPermissionService permissionService = getPermissionService();

        if (permissionService != null) {
            try {
                permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
                isAdmin = true;
            } catch (PermissionDeniedException e) {
                /* intentionally empty - isAdmin already false */
            }
        }

        ServiceConfiguration config = getConfiguration(params.implementationClassName);

        return getServiceConfiguration(config, isAdmin);
    }

    /**
     * Reports only properties present in getOverrides; each key is a property descriptor and each
     * value is its override string, which may be null.
     */
    private ServiceConfigurationDTO getServiceConfiguration(ServiceConfiguration config, boolean isAdmin) {
        ServiceConfigurationDTO configDto = DtoFactory.eINSTANCE.createServiceConfigurationDTO();

        configDto.setImplementationClassName(config.getServiceImplementationClassName());

        Map<IConfigurationPropertyElementDescriptor, String> values = config.getOverrides();

        for (Entry<IConfigurationPropertyElementDescriptor, String> entry : values.entrySet()) {
            IConfigurationPropertyElementDescriptor propDesc = entry.getKey();

            // After the first successful creation this returns the cached reader; if creation
            // failed it is null and no property is skipped.
            BlacklistRegistryReader reader = getBlacklistRegistryReader();

            // Blacklisting is looked up per pair of implementation class name and property name,
            // and a blacklisted property is left out of the DTO entirely.
            if (reader != null && reader.isPropertyBlacklisted(config.getServiceImplementationClassName(), propDesc.getNameAttribute())) {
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

            // Example: a RESTRICTED property with default "10" and override " " read by a
            // non-admin gets the mask as default and no override, because the override trims to
            // empty.
            if (allowedToSeeValues(propDesc, isAdmin)) {
                if (defaultValue != null) {
                    propertyDto.setDefaultValue(defaultValue);
                }

                if (overrideValue != null) {
                    propertyDto.setOverrideValue(overrideValue);
                }
            } else {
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
     * Needs IServerDescriptionService to build the reader; a registry failure is logged and null
     * returned, and since the field stays null the next call tries again.
     */
    private BlacklistRegistryReader getBlacklistRegistryReader() {
        try {
            if (blacklistRegistryReader == null) {
                IServerDescriptionService descService = OsgiServicesManager.INSTANCE.getServiceByClass(IServerDescriptionService.class);
                blacklistRegistryReader = new BlacklistRegistryReader(descService.providesCoreIntegrationServices());
                blacklistRegistryReader.start();
            }
        } catch (TeamServiceRegistryException e) {
            getLog().debug("Could not create the blacklist registry reader", e); //$NON-NLS-1$
        }
        return blacklistRegistryReader;
    }

    /**
     * Expects a JSON array of objects with string fields serviceImplementationName, name and
     * value; null, unparsable or empty input throws IllegalArgumentException before any
     * configuration is touched.
     */
    private void processConfigUpdates(String updatesString, IConfigurationUpdateProcessor processor) throws TeamServiceRegistryException, TeamRepositoryException {
        if (updatesString == null) {
            throw new IllegalArgumentException(NLS.bind("''{0}'' must be non-null and non-empty", ELEMENT_UPDATES)); //$NON-NLS-1$
        }

        JSONArray updates;

        try {
            updates = JSONArray.parse(new StringReader(updatesString));
        } catch (IOException e) {
            throw new IllegalArgumentException(NLS.bind("Error processing ''{0}''", ELEMENT_UPDATES), e); //$NON-NLS-1$
        }

        if (updates.isEmpty()) {
            throw new IllegalArgumentException(NLS.bind("''{0}'' must be non-null and non-empty", ELEMENT_UPDATES)); //$NON-NLS-1$
        }

        Map<ServiceConfiguration, Map<String, String>> updatesByService = new HashMap<ServiceConfiguration, Map<String, String>>();

        for (JSONObject jsonUpdate : updates) {
            // A present field that is not a JSON string fails this cast with ClassCastException.
            String implementationName = (String) jsonUpdate.get(ELEMENT_SERVICE_IMPLEMENTATION);

            if (implementationName == null) {
                throw new IllegalArgumentException(NLS.bind("Error processing update: ''{0}'' must be defined", ELEMENT_SERVICE_IMPLEMENTATION)); //$NON-NLS-1$
            }

            String name = (String) jsonUpdate.get(ELEMENT_NAME);

            if (name == null) {
                throw new IllegalArgumentException(NLS.bind("Error processing update: ''{0}'' must be defined", ELEMENT_NAME)); //$NON-NLS-1$
            }

            // value may be absent; the null is then stored as the new value for that property
            // name.
            String value = (String) jsonUpdate.get(ELEMENT_VALUE);

            Map<String, ServiceConfiguration> implementationToConfig = new HashMap<String, ServiceConfiguration>();

            ServiceConfiguration config = implementationToConfig.get(implementationName);

            if (config == null) {
                // An unknown implementation name throws here, and because all entries are grouped
                // before any processor call, one bad entry aborts the whole batch with nothing
                // staged or validated.
                config = getConfiguration(implementationName);
                implementationToConfig.put(implementationName, config);
            }

            // Example: two entries for class a.B with names p=1 and q=2 end in one group {p=1,
            // q=2}, so the processor runs once for a.B; a repeated name keeps the later value.
            Map<String, String> configUpdates = updatesByService.get(config);
            if (configUpdates == null) {
                configUpdates = new HashMap<String, String>();
                updatesByService.put(config, configUpdates);
            }
            configUpdates.put(name, value);
        }

        // Built before the processor loop so each call sees every service's pending updates, not
        // just its own; validation passes this along to validateProperties.
        Map<String, Map<String, String>> allConfigUpdates = buildAllConfigUpdates(updatesByService);

        for (Entry<ServiceConfiguration, Map<String, String>> entry : updatesByService.entrySet()) {
            ServiceConfiguration config = entry.getKey();
            Map<String, String> configUpdates = entry.getValue();
            processor.processUpdate(config, configUpdates, allConfigUpdates);
        }
    }

    /**
     * Builds a map keyed by the fully-qualified service implementation class
     * name. Each entry in the map is a map from the name of a property
     * to be updated to the new value that the specified property will take
     * after the update is performed.
     * 
     * @param updatesByService
     *        a map from a service configuration to the map from the name of
     *        a property to be updated to its new value in that
     *        configuration
     * @return a map from the fully-qualified class name of a service
     *         implementation to the property updates for that
     *         service implementation
     */
    private Map<String, Map<String, String>> buildAllConfigUpdates(Map<ServiceConfiguration, Map<String, String>> updatesByService) {
        // Sizes the map so its entries stay under the default 0.75 load factor; for 3 services
        // 3*4/3 gives a capacity of 4, and for 1 service it gives 1.
        int mapSize = updatesByService.size() * 4 / 3; // Account for default load factor
        Map<String, Map<String, String>> allConfigUpdates = new HashMap<String, Map<String, String>>(mapSize);
        for (Map.Entry<ServiceConfiguration, Map<String, String>> e : updatesByService.entrySet()) {
            String name = e.getKey().getServiceImplementationClassName();
            allConfigUpdates.put(name, e.getValue());
        }
        return allConfigUpdates;
    }

    /**
     * The permission assertion runs before the updates are parsed, so a non-admin caller gets an
     * exception and no input is examined.
     */
    public void postConfigurationUpdates(ParamsConfigurationUpdates params) throws TeamRepositoryException {
        IPermissionService permissionService = getPermissionService();

        if (permissionService != null) {
            permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$

            try {
                final ServiceConfigurationUpdate configUpdate = OsgiServicesManager.INSTANCE.createConfigurationUpdate(true);

                // This callback only stages each name/value pair into the shared configUpdate;
                // nothing takes effect until apply below.
                processConfigUpdates(params.updates, new IConfigurationUpdateProcessor() {

                    public void processUpdate(ServiceConfiguration config, Map<String, String> updates, Map<String, Map<String, String>> allUpdates) {
                        for (Entry<String, String> update : updates.entrySet()) {
                            config.addUpdate(configUpdate, update.getKey(), update.getValue());
                        }
                    }
                });

                // apply is reached only after every group has been staged; an exception earlier in
                // processing skips it.
                configUpdate.apply();
            }
            catch (TeamServiceRegistryException e) {
                // Only registry exceptions are wrapped here; IllegalArgumentException from
                // malformed input passes out unwrapped.
                throw new TeamRepositoryException(Messages.getClientString("ServerConfigurationRestService.FailedToApplyConfigUpdates"), e); //$NON-NLS-1$
            }
        } else {
            throw new TeamRepositoryException(Messages.getClientString("ServerConfigurationRestService.PermissionDenied")); //$NON-NLS-1$
        }
    }

    /**
     * OPEN values are visible to everyone, RESTRICTED only to admins, SENSITIVE to nobody
     * including admins, and any other policy is treated as hidden.
     */
    private boolean allowedToSeeValues(IConfigurationPropertyElementDescriptor propDesc, boolean isAdmin) {
        switch (propDesc.getAccessPolicy()) {
            case OPEN:
                return true;
            case RESTRICTED:
                return isAdmin;
            case SENSITIVE:
                return false;
            default:
                return false;
        }
    }

    private StatusCode getStatusCode(IStatus status) {
        // INFO and WARNING both map to WARNING, ERROR and CANCEL both to ERROR; any other severity
        // throws IllegalStateException.
        switch (status.getSeverity()) {
            case IStatus.OK:
                return StatusCode.OK_LITERAL;
            case IStatus.INFO:
                return StatusCode.WARNING_LITERAL;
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
     * Matching is exact and case-sensitive: "string" or a null type attribute throws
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
     * Returns one DTO per non-OK status; OK statuses are omitted, so a fully valid request yields
     * an empty array.
     */
    public PropertyStatusDTO[] postConfigurationValidation(final ParamsConfigurationValidation params) throws TeamRepositoryException {
        IPermissionService permissionService = getPermissionService();

        if (permissionService != null) {
            permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$

            try {
                final List<PropertyStatusDTO> result = new ArrayList<PropertyStatusDTO>();
                processConfigUpdates(params.updates, new IConfigurationUpdateProcessor() {

                    public void processUpdate(ServiceConfiguration config, Map<String, String> updates, Map<String, Map<String, String>> allUpdates) throws TeamServiceRegistryException {
                        // params.fast is handed through unchanged together with this group's
                        // updates and the updates for every service in the request.
                        Map<String, IStatus> validateProperties = config.validateProperties(updates, allUpdates, params.fast);

                        for (Entry<String, IStatus> entry : validateProperties.entrySet()) {
                            IStatus status = entry.getValue();

                            if (!status.isOK()) {
                                // A multi-status is flattened into its non-OK children; ERROR
                                // children are inserted at index 0, so errors come before warnings
                                // but in reverse order, e.g. e1 then e2 become [e2, e1, ...].
                                if (status.isMultiStatus()) {
                                    IStatus[] childStatuses = status.getChildren();

                                    for (IStatus childStatus : childStatuses) {
                                        if (!childStatus.isOK()) {
                                            PropertyStatusDTO propertyStatusDTO = createPropertyDTO(childStatus, entry.getKey(), config.getServiceImplementationClassName());
                                            // errors go to the front of the result
                                            if (childStatus.getSeverity() == IStatus.ERROR) {
                                                result.add(0, propertyStatusDTO);
                                            } else {
                                                result.add(propertyStatusDTO);
                                            }

                                        }
                                    }
                                } else {
                                    // A non-OK status without children is appended in iteration
                                    // order whatever its severity; only children of multi-statuses
                                    // move to the front.
                                    result.add(createPropertyDTO(status, entry.getKey(), config.getServiceImplementationClassName()));
                                }
                            }
                        }
                    }

                    private PropertyStatusDTO createPropertyDTO(IStatus status, String name, String implementationClassName) {
                        PropertyStatusDTO propDto = DtoFactory.eINSTANCE.createPropertyStatusDTO();

                        propDto.setName(name);
                        propDto.setImplementationClassName(implementationClassName);
                        // code carries the mapped severity class, while id carries the status's
                        // own numeric code.
                        propDto.setCode(getStatusCode(status));
                        propDto.setId(status.getCode());
                        propDto.setMessage(status.getMessage());

                        return propDto;
                    }

                });

                return result.toArray(new PropertyStatusDTO[result.size()]);
            }
            catch (TeamServiceRegistryException e) {
                throw new TeamRepositoryException(Messages.getClientString("ServerConfigurationRestService.FailedToValidateConfig"), e); //$NON-NLS-1$
            }
        } else {
            throw new TeamRepositoryException(Messages.getClientString("ServerConfigurationRestService.PermissionDenied")); //$NON-NLS-1$
        }
    }

}
