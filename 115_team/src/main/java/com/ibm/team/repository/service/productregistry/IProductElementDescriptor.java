package com.ibm.team.repository.service.productregistry;

/**
 * A product installed on the server, as its <code>product</code> element in the product registry
 * extension point declares it.
 */
public interface IProductElementDescriptor {

    /**
     * These are the raw attributes of the product element, each null when the element omits it.
     */
    String getIdAttribute();

    String getNameAttribute();

    String getVersionAttribute();

    String getBuildId();

    /** Whether the product stores configuration-aware items (makes the server configuration-aware). */
    boolean isConfigurationAware();

    /** The version of the bundle that declares the product. */
    String getBundleVersion();
}
