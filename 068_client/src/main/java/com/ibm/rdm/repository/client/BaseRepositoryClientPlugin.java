/*
 * Eclipse plug-in class whose only content is this bundle's identifier constant.
 */
package com.ibm.rdm.repository.client;

import org.eclipse.core.runtime.Plugin;

public class BaseRepositoryClientPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.repository.client.base"; //$NON-NLS-1$

	
}
