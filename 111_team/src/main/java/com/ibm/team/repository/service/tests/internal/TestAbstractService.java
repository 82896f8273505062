/*
 * Checks that the inherited runWithActiveConfiguration makes a given configuration active only
 * while a Callable runs. testRunWithActiveConfiguration first sets an outer root stream on the
 * current TeamServiceContext. It then runs a Callable under an inner stream that compares the
 * active configuration's name, and afterwards checks that the outer stream is active again. It
 * returns null on success or a message describing the mismatch, and restores the caller's
 * configuration in a finally block.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.concurrent.Callable;

public class TestAbstractService extends AbstractService implements ITestAbstractService {

	@Override
	public String testRunWithActiveConfiguration() throws TeamRepositoryException {
		// A fresh UUID suffix keeps names distinct across runs, so a name match identifies this
		// run's stream.
		String outerName = new StringBuilder("testRunWithActiveConfiguration_outer").append(UUID.generate().getUuidValue()).toString();
		IConfiguration outerConfig = createConfiguration(outerName);
		IConfiguration originalConfig = getTeamServiceContext().getConfiguration();
		TeamServiceContext.getCurrent().setConfiguration(outerConfig);
		try {
			final String name = new StringBuilder("testRunWithActiveConfiguration_inner").append(UUID.generate().getUuidValue()).toString();
			Callable<String> c = new Callable<String>() {
				@Override
				public String call() throws Exception {
					// Evaluated inside runWithActiveConfiguration, so it must see the inner
					// configuration's name.
					String configurationName = getTeamServiceContext().getConfiguration().getName();
					if (!name.equals(configurationName)) {
						return new StringBuilder("Unexpected configuration name within call, expected ").append(name).append(" but found ").append(configurationName).toString(); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return null;
				}
			};
			IConfiguration workspaceWorkingCopy = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
			workspaceWorkingCopy.setName(name);
			workspaceWorkingCopy.setContextId(IContext.PUBLIC);
			IConfiguration config = createConfiguration(name);
			String result = runWithActiveConfiguration(c, config);
			// A mismatch inside the call is reported before the outer check runs.
			if (result != null) return result;
			String configurationName = getTeamServiceContext().getConfiguration().getName();
			if (outerName.equals(configurationName)) {
				return null;
			}
			return new StringBuilder("Unexpected configuration name outside call, expected ").append(outerName).append(" but found ").append(configurationName).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Restores the configuration the context had on entry, even when creation or the call
			// throws.
			TeamServiceContext.getCurrent().setConfiguration(originalConfig);
		}
	}

	/**
	 * Creates a public root stream with the given name, with a new component that has a random id,
	 * through IConfigurationManagementService. It returns the configuration that call produces.
	 */
	private IConfiguration createConfiguration(String name) throws TeamRepositoryException {
		IConfiguration workspaceWorkingCopy = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
		workspaceWorkingCopy.setName(name);
		workspaceWorkingCopy.setContextId(IContext.PUBLIC);
		IComponent component = (IComponent) IComponent.ITEM_TYPE.createItem();
		component.setContextId(IContext.PUBLIC);
		component.setId(UUID.generate().getUuidValue());
		component.setName("Created in TestAbstractService");
		return getService(IConfigurationManagementService.class).createRootStream(workspaceWorkingCopy, component);
	}
}
