package com.ibm.team.repository.service.productregistry;

/**
 * A patch installed on the server for a product, as its <code>patch</code> element in the patch
 * registry extension point declares it.
 */
public interface IPatchElementDescriptor {

    /**
     * These are the raw attributes of the patch element. PatchRegistry passes them through
     * unchecked, so any of them may be null.
     */
    String getId();

    String getName();

    String getVersion();

    String getBuildId();

    /** The id of the product the patch is for. */
    String getProductId();
}
