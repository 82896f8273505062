package com.ibm.team.repository.common.transport.services;

import java.util.Map;
public interface IService {

    /**
     * Properties come as a map of name to value.
     */
    void updateConfigurationProperties(Map<String, Object> map);

    /**
     * Required services come all at once in one map. Optional ones come and go one by one by name.
     */
    void bindRequiredServices(Map<String, Object> map);

    /**
     * Releases the required services bound by {@link #bindRequiredServices(Map)}.
     */
    void unbindRequiredServices();

    /**
     * Binds an optional service that has become available.
     */
    void bindOptionalService(String serviceName, Object service);

    /**
     * Releases an optional service that is going away.
     */
    void unbindOptionalService(String serviceName, Object service);

    String getComponentId();
}
