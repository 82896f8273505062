package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

/**
 * Names the configuration an application uses for an item when a request names none.
 */
public interface IDefaultConfigurationProvider {

	/**
	 * @param innerContextHandle the item (for instance the project area) the request is about; may be null
	 * @return the default configuration, or null if there is none
	 */
	IConfiguration getDefaultConfiguration(IItemHandle innerContextHandle);
}
