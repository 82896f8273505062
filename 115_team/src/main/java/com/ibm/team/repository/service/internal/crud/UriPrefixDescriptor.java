package com.ibm.team.repository.service.internal.crud;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The <code>uriPrefix</code> child of a <code>crudService</code> element. Its attribute
 * <code>prefix</code> (name chosen here; no schema of the extension point exists in the parts) is
 * the start of the relative resource URIs the CRUD service handles; a leading '/' is ignored on both
 * sides.
 */
class UriPrefixDescriptor extends AbstractElementDescriptor implements IUriPrefixDescriptor {

    private static final String ATTRIBUTE_PREFIX = "prefix"; //$NON-NLS-1$

    private String prefix;

    UriPrefixDescriptor(IConfigurationElement element) {
        super(element, "uriPrefix"); //$NON-NLS-1$
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The prefix is kept without its leading '/', so "/a/b" and "a/b" in the extension
        // describe the same URIs.
        prefix = stripLeadingSlash(getAttribute(ATTRIBUTE_PREFIX));
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        // A missing attribute leaves the prefix null, which matchesUri could not compare against.
        checkAttributeIsSet(prefix, ATTRIBUTE_PREFIX);
    }

    public boolean matchesUri(String relativeUri) {
        // Both sides lose one leading '/'. The test is by characters, not path segments: prefix
        // "a/b" matches "/a/b/c" and also "a/bc".
        return stripLeadingSlash(relativeUri).startsWith(prefix);
    }

    private static String stripLeadingSlash(String value) {
        if (value != null && value.startsWith("/")) { //$NON-NLS-1$
            return value.substring(1);
        }
        return value;
    }

    @Override
    protected void printOn(StringBuffer buffer) {
        super.printOn(buffer);
        printOn(buffer, ATTRIBUTE_PREFIX, prefix);
    }
}
