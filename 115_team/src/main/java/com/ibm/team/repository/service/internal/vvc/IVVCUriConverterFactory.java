package com.ibm.team.repository.service.internal.vvc;

/**
 * Registered with the configuration cache service by an application whose query hits use other
 * URIs than its versioned resources: makes the converter for a kind of query.
 */
public interface IVVCUriConverterFactory {

    /**
     * Called with the kind of query whose hits the converter will translate.
     */
    IVVCUriConverter createVVCUriConverter(IInternalVVCConfigurationCacheService.QueryExecutorContext context);
}
