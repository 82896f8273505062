package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>ExternalRegistryConfigurationDTO</b></em>'.
 * @generated
 */
public interface ExternalRegistryConfigurationDTO extends Helper {
} // ExternalRegistryConfigurationDTO
