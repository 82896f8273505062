package com.ibm.team.repository.common.transport;

import java.util.Arrays;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Base of the descriptors of extension elements (an element of an extension in the Equinox
 * registry). Constructing a descriptor reads the element: {@link #initialize()} hands each child to
 * {@link #processChild(IConfigurationElement)} (subclasses then read their attributes), and
 * {@link #checkElement()} validates it, throwing IllegalArgumentException for an illegal element.
 */
public abstract class AbstractElementDescriptor {

    private final IConfigurationElement element;
    private final String expectedElementName;

    /**
     * @param element the extension element
     * @param elementName the name the element must have
     */
    protected AbstractElementDescriptor(IConfigurationElement element, String elementName) {
        // Rejected here because initialize, called below, reads the element's children at once.
        if (element == null) {
            throw new IllegalArgumentException("element must not be null"); //$NON-NLS-1$
        }
        this.element = element;
        // May be null, and then checkElement accepts any element name.
        this.expectedElementName = elementName;
        // Both run inside this constructor, before a subclass's field initializers and constructor
        // body. Overrides must not depend on subclass fields, and values they assign to
        // initialized fields are overwritten afterwards.
        initialize();
        checkElement();
    }

    /**
     * Reads the element: hands each child element to {@link #processChild(IConfigurationElement)}.
     * Subclasses read their attributes after calling this.
     */
    protected void initialize() {
        // Children are handed over one by one in the order the registry returns them.
        for (IConfigurationElement child : element.getChildren()) {
            processChild(child);
        }
    }

    /**
     * Handles a child element; subclasses handle the children they know and pass the others here,
     * where they are ignored.
     */
    protected void processChild(IConfigurationElement child) {
        // a child no descriptor knows is ignored
    }

    /**
     * Checks that the element has the expected name; subclasses add their checks.
     * 
     * @throws IllegalArgumentException when the element is illegal
     */
    protected void checkElement() {
        String name = element.getName();
        // Case is ignored: an expected "service" accepts an element named "Service".
        if (expectedElementName != null && !expectedElementName.equalsIgnoreCase(name)) {
            String message = NLS.bind("The extension element \"{0}\" of bundle \"{1}\" was described as an element \"{2}\"", //$NON-NLS-1$
                    new Object[] { name, getBundleSymbolicName(), expectedElementName });
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @throws IllegalArgumentException when the attribute's value is null or empty
     */
    protected void checkAttributeIsSet(String value, String attributeName) {
        // Blank counts as unset: "  " fails just like null or "".
        if (value == null || value.trim().length() == 0) {
            String message = NLS.bind("The attribute \"{0}\" of the extension element \"{1}\" of bundle \"{2}\" must be set", //$NON-NLS-1$
                    new Object[] { attributeName, getElementName(), getBundleSymbolicName() });
            throw new IllegalArgumentException(message);
        }
    }

    public IConfigurationElement getElement() {
        return element;
    }

    /**
     * @return the attribute's value, or null when the element doesn't set it
     */
    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    /**
     * @return the attribute's value, or the default when the element doesn't set it
     */
    public String getAttribute(String name, String defaultValue) {
        String value = element.getAttribute(name);
        return value != null ? value : defaultValue;
    }

    /**
     * @return the name of the element
     */
    public String getElementName() {
        return element.getName();
    }

    /**
     * @return whether the element has child elements
     */
    protected boolean hasChildren() {
        return element.getChildren().length > 0;
    }

    /**
     * @throws IllegalArgumentException when the element has no child elements
     */
    protected void checkHasChildren() {
        if (!hasChildren()) {
            String message = NLS.bind("The extension element \"{0}\" of bundle \"{1}\" must have child elements", //$NON-NLS-1$
                    getElementName(), getBundleSymbolicName());
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @throws IllegalArgumentException when the attribute's value is not one of the legal values
     *             (an attribute that is not set is not checked)
     */
    protected void checkAttributeIsLegal(String value, String attributeName, String[] legalValues) {
        // An unset attribute passes, so optional attributes are checked only when given. Unlike
        // the element name, values are compared case-sensitively: "True" does not match "true".
        if (value == null) {
            return;
        }
        for (String legal : legalValues) {
            if (legal.equals(value)) {
                return;
            }
        }
        String message = NLS.bind("The attribute \"{0}\" of the extension element \"{1}\" of bundle \"{2}\" has the value \"{3}\", which is not one of {4}", //$NON-NLS-1$
                new Object[] { attributeName, getElementName(), getBundleSymbolicName(), value, Arrays.asList(legalValues) });
        throw new IllegalArgumentException(message);
    }

    /**
     * @return the text content of the element, or null when it has none
     */
    public String getValue() {
        return element.getValue();
    }

    /**
     * @return the number of child elements of the element
     */
    protected int getNumberOfChildren() {
        return element.getChildren().length;
    }

    /**
     * @return the symbolic name of the bundle that contributes the element
     */
    public String getBundleSymbolicName() {
        return element.getContributor().getName();
    }

    /**
     * @return the bundle that contributes the element, or null when the registry is not backed by
     *         an OSGi framework
     */
    public Bundle getBundle() {
        try {
            // resolve throws IllegalArgumentException for a contributor that is not an OSGi
            // bundle; that is turned into null.
            return ContributorFactoryOSGi.resolve(element.getContributor());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the context of the bundle that contributes the element, or null when it has none
     */
    public BundleContext getBundleContext() {
        Bundle bundle = getBundle();
        // An OSGi bundle that is not starting, active or stopping has no context, so null is
        // possible even with a bundle.
        return bundle == null ? null : bundle.getBundleContext();
    }

    /**
     * Loads a class through the bundle that contributes the element (through this class's loader
     * when there is no bundle).
     */
    @SuppressWarnings("unchecked")
    public <C> Class<C> loadClass(String className) throws ClassNotFoundException {
        Bundle bundle = getBundle();
        if (bundle != null) {
            // The cast is unchecked; a wrong C only shows later as a ClassCastException where the
            // class is used.
            return (Class<C>) bundle.loadClass(className);
        }
        // getClass() is the runtime subclass, so its loader is used, and the class is initialized.
        return (Class<C>) Class.forName(className, true, getClass().getClassLoader());
    }

    /**
     * Creates the object whose class the attribute names (an executable extension of the element).
     */
    protected Object createInstance(String attributeName) throws CoreException {
        // Throws CoreException when the named class can't be loaded or instantiated.
        return element.createExecutableExtension(attributeName);
    }

    /**
     * Writes the description of the descriptor (used by {@link #toString()}); subclasses add
     * their attributes.
     */
    protected void printOn(StringBuffer buffer) {
        printOn(buffer, "element", getElementName()); //$NON-NLS-1$
        printOn(buffer, "bundle", getBundleSymbolicName()); //$NON-NLS-1$
    }

    /**
     * Logs an error met while reading the element (under the descriptor's class).
     */
    protected void logError(String message, Throwable throwable) {
        // Logged under the runtime subclass, not this base class.
        LogFactory.getLog(getClass()).error(message, throwable);
    }

    /**
     * Writes one attribute of the description.
     */
    protected void printOn(StringBuffer buffer, String key, Object value) {
        // A separator goes only between entries, never right after '(' or at the start. "Foo("
        // gets "element=x", then ", bundle=y".
        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '(') {
            buffer.append(", "); //$NON-NLS-1$
        }
        buffer.append(key).append('=').append(value);
    }

    @Override
    public String toString() {
        // Example: "Foo(element=x, bundle=y)".
        StringBuffer buffer = new StringBuffer(getClass().getSimpleName()).append('(');
        printOn(buffer);
        return buffer.append(')').toString();
    }
}
