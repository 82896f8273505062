/*
 * Supplies an in-memory IConfigurationElement for tests. Attributes and executable objects are
 * registered by name, and createExecutableExtension returns the registered object unless that
 * attribute holds one of two marker strings, which make it return a plain Object or throw
 * CoreException instead. The namespace id and name come from the constructor, getAttribute with a
 * locale ignores the locale, and many of the other registry queries answer null.
 */
package com.ibm.team.repository.service.tests.internal;

import java.util.HashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Status;

public class MockConfigurationElement implements IConfigurationElement {
	
	/**
	 * Attribute name to string value. addExecutableExtension also writes the executable's
	 * canonical class name here, so getAttribute on that name returns the class name rather than
	 * the object.
	 */
	private HashMap<String, String> attributes = new HashMap<String, String>();
	/**
	 * Executables keyed by the same attribute name that createExecutableExtension is later called
	 * with.
	 */
	private HashMap<String, Object> executables = new HashMap<String, Object>();
	private String namespaceId;
	private String name;
	
	/**
	 * Marker values: an attribute set to one of these through addAttribute makes
	 * createExecutableExtension simulate a wrongly typed result or a failed class load for that
	 * attribute.
	 */
	public static final String WRONG_TYPE = "MockConfigurationElement.Wrong.Type";
	public static final String CLASS_NOT_FOUND = "MockConfigurationElement.Class.Not.Found";
	
	public MockConfigurationElement(String namespaceId, String name) {
		this.namespaceId = namespaceId;
		this.name = name;
	}
	
	public void addAttribute(String attributeName, String attributeValue) {
		attributes.put(attributeName, attributeValue);		
	}
	
	/**
	 * Replaces any earlier attribute of the same name, and executable must be non-null because
	 * getClass is called on it.
	 */
	public void addExecutableExtension(String attributeName, Object executable) {
		executables.put(attributeName, executable);	
		attributes.put(attributeName, executable.getClass().getCanonicalName());		
	}
	
	public Object createExecutableExtension(String propertyName)
			throws CoreException {
		// The marker checks run before the executable lookup, and propertyName must already have
		// an attribute, since the value from getAttribute is dereferenced; an attribute added with
		// addAttribute alone and no marker yields null.
		if (getAttribute(propertyName).equals(WRONG_TYPE)) {
			return new Object();
		}
		if (getAttribute(propertyName).equals(CLASS_NOT_FOUND)) {
			// The status reports namespaceId as its plugin id.
			throw new CoreException(new Status(IStatus.ERROR, namespaceId, "Class not found"));
		}
		return executables.get(propertyName);
	}

	@Override
	public String getAttribute(String nameString) throws InvalidRegistryObjectException {
		return attributes.get(nameString);
	}

	public String getAttributeAsIs(String nameString)
			throws InvalidRegistryObjectException {
		return null;
	}

	public String[] getAttributeNames() throws InvalidRegistryObjectException {
		return null;
	}

	@Override
	public IConfigurationElement[] getChildren() throws InvalidRegistryObjectException {
		return null;
	}

	@Override
	public IConfigurationElement[] getChildren(String nameString)
			throws InvalidRegistryObjectException {
		return null;
	}

	public IContributor getContributor() throws InvalidRegistryObjectException {
		// Inside the anonymous class getClass refers to the IContributor instance, so the
		// contributor's name is that anonymous class's name, not this element's.
		return new IContributor() {
			public String getName() {
				return getClass().getName();
			}};
	}

	public IExtension getDeclaringExtension() throws InvalidRegistryObjectException {
		return null;
	}

	@Override
	public String getName() throws InvalidRegistryObjectException {
		return name;
	}

	public String getNamespace() throws InvalidRegistryObjectException {
		return null;
	}

	public String getNamespaceIdentifier() throws InvalidRegistryObjectException {
		return namespaceId;
	}

	@Override
	public Object getParent() throws InvalidRegistryObjectException {
		return null;
	}

	@Override
	public String getValue() throws InvalidRegistryObjectException {
		return null;
	}

	public String getValueAsIs() throws InvalidRegistryObjectException {
		return null;
	}

	public boolean isValid() {
		return false;
	}

	public String getAttribute(String attrName, String locale)
			throws InvalidRegistryObjectException {
		return getAttribute(attrName);
	}

	public String getValue(String locale)
			throws InvalidRegistryObjectException {
		return getValue();
	}	
}
