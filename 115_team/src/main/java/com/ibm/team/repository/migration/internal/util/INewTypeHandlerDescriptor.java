package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;

/**
 * Declarative descriptor for a 'newTypeHandler' extension element of the 'newTypeHandlers' extension point.
 */
public interface INewTypeHandlerDescriptor {

	/**
	 * The "newTypeHandler" element name.
	 */
	public static final String ELEMENT = "newTypeHandler";//$NON-NLS-1$

	/**
	 * The "name" attribute of the "newTypeHandler" element.
	 */
	public static final String ATTR_name = "name";//$NON-NLS-1$

	/**
	 * Attribute names read by getPackageUriAttribute and getAddedInVersion. packageURI is matched
	 * against the keys of the model version change map, and addedInVersion is parsed with
	 * Version.getVersion.
	 */
	public static final String ATTR_packageURI = "packageURI";//$NON-NLS-1$
	public static final String ATTR_addedInVersion = "addedInVersion";//$NON-NLS-1$

	/**
	 * @return the value of the "name" attribute
	 */
	public String getNameAttribute();

	/**
	 * @return the value of the "packageURI" attribute
	 */
	public String getPackageUriAttribute();

	/**
	 * @return the value of the "addedInVersion" attribute
	 */
	public String getAddedInVersion();

	/**
	 * @return the extension service element descriptor of this handler.
	 */
	public IExtensionServiceElementDescriptor<INewTypeHandler> getExtensionServiceElementDescriptor();
}
