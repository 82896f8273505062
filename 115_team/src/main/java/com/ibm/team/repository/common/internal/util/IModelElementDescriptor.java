package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IType;

/**
 * A <code>model</code> element of a component: the EMF model (by namespace URI) the component
 * stores, its current version and how it evolved.
 */
public interface IModelElementDescriptor {

    /**
     * @return the namespace URI of the model (attribute <code>uri</code>)
     */
    String getUriAttribute();

    /**
     * @return the current version of the model (attribute <code>version</code>), or null
     */
    String getVersionAttribute();

    /**
     * @param className the instance type name of the class that declares the attribute
     * @param attributeName the attribute's name
     * @return whether the attribute was added to the class by a model evolution
     */
    boolean hasAttributeEvolved(String className, String attributeName);

    /**
     * @param className the instance class name of the type
     * @return whether the type was added to the model by a model evolution
     */
    boolean hasTypeEvolved(String className);

    /**
     * @return the model version that the given version of the component configuration uses: the
     *         model version listed for the greatest component version not above it, or the current
     *         model version when none is listed
     */
    String getModelVersionForComponentVersion(String componentVersion);

    /**
     * @param typeName the name of the class that declares the attribute
     * @param attributeName the attribute's name
     * @return the type the attribute referred to before it was generalized to a super type, or
     *         null when the model records no such change
     */
    IType getNamespaceAndTypeBeforeAttributeWasGeneralized(String typeName, String attributeName);
}
