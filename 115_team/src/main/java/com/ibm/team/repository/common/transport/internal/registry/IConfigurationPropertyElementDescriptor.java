package com.ibm.team.repository.common.transport.internal.registry;

import org.eclipse.core.runtime.IConfigurationElement;
/**
 * One configurationProperty element: its attributes as written, plus the policies and names
 * derived from them.
 */
public interface IConfigurationPropertyElementDescriptor {

    /** The value of the required attribute that makes a property optional. */
    String FALSE = "false"; //$NON-NLS-1$

    /**
     * Who may see a property's value: OPEN anyone, RESTRICTED administrators, SENSITIVE nobody (the
     * value is kept obfuscated and never shown).
     */
    public enum AccessPolicy {
        OPEN, RESTRICTED, SENSITIVE
    }

    /**
     * What a change of the property's value needs to take effect.
     */
    public enum UpdatePolicy {
        NO_RESTART_REQUIRED, SERVICE_RESTART_REQUIRED, FRAMEWORK_RESTART_REQUIRED
    }

    UpdatePolicy getUpdatePolicy();

    AccessPolicy getAccessPolicy();

    String getNameAttribute();

    String getTypeAttribute();

    String getDefaultAttribute();

    String getRequiredAttribute();

    /**
     * The name prefixed with the component id; "port" in component "com.x" gives "com.x.port".
     */
    String getQualifiedName();

    String getAccessPolicyAttribute();

    String getDescriptionAttribute();

    String getDisplayableNameAttribute();

    /**
     * The nearest enclosing serviceProvider element, or null when there is none.
     */
    IConfigurationElement getServiceProviderElement();

    String getImplementationClassName();

    String getUpdatePolicyAttribute();
}
