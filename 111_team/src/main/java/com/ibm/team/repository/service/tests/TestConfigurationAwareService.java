/*
 * Serves a raw HTTP test endpoint for configuration handling. GET reports the configuration
 * context URI the request asked for, and the configuration the service context resolved, as
 * response headers, writing the literal text null when either is absent. POST builds a public
 * configuration and a public component with a new UUID and passes both to the configuration
 * management service to create a root stream. The item id of the returned configuration goes out
 * in the createdConfig header. Both handlers read or create state only through TeamServiceContext
 * and the looked-up service and answer with status 200.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @see ITestConfigurationAwareService
 */
public class TestConfigurationAwareService extends TeamRawService implements ITestConfigurationAwareService {
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
		
		String requestedConfiguration = teamServiceContext.getRequestedConfigurationContextUri();
		// Writing the text null keeps the header present, so a client can tell an absent value
		// from a missing header.
		if (requestedConfiguration == null)
			response.setHeader("testRequestedConfigResult", "null");
		else
			response.setHeader("testRequestedConfigResult", requestedConfiguration);

		IConfiguration config = teamServiceContext.getConfiguration();
		if (config == null)
			response.setHeader("testConfigResult", "null");
		else
			response.setHeader("testConfigResult", config.getName());

		response.setStatus(HttpServletResponse.SC_OK);
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		IConfiguration config = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
		config.setName("test config from TestConfigurationService");
		config.setContextId(IContext.PUBLIC);

		try {
			IComponent component = (IComponent) IComponent.ITEM_TYPE.createItem();
			component.setContextId(IContext.PUBLIC);
			// A fresh UUID on every POST keeps components from repeated calls distinct.
			component.setId(UUID.generate().getUuidValue());
			component.setName("Created in TestConfigurationAwareService");
			IConfigurationManagementService service = getService(IConfigurationManagementService.class);

			// The returned configuration replaces the local one, so the id sent in the header is
			// the one the service assigned.
			config = service.createRootStream(config, component);
		} catch (TeamRepositoryException e) {
			// Wrapped because perform_POST may only throw IOException.
			throw new IOException(e);
		}

		response.addHeader("createdConfig", config.getItemId().getUuidValue());
		response.setStatus(HttpServletResponse.SC_OK);
	}
}
