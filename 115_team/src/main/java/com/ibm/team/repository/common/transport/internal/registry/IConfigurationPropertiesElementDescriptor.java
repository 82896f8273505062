package com.ibm.team.repository.common.transport.internal.registry;

import java.util.List;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IConfigurationPropertyValidator;

/**
 * The configuration properties of a service and the validator that checks their values.
 */
public interface IConfigurationPropertiesElementDescriptor {

    /**
     * Never null in ConfigurationPropertiesElementDescriptor: empty when no configurationProperty
     * element is declared.
     */
    List<IConfigurationPropertyElementDescriptor> getConfigurationPropertyElementDescriptors();

    /**
     * @return the name of the validator class, or null when there is none
     */
    String getValidatorClassAttribute();

    /**
     * @return a new instance of the validator, or null when there is none
     */
    IConfigurationPropertyValidator createValidatorInstance() throws TeamServiceRegistryException;
}
