/*
 * Answers every GET by writing a fixed marker string through the inherited configuration-data
 * serializer, so a caller can recognise this resource's output; if serialization fails, the client
 * gets an HTTP 500 carrying the exception message.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.vvc.AbstractLocalVersioningRestResource;
import com.ibm.team.repository.service.vvc.ILocalVersioningRestService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A resource for testing of the default JFS implementation for new configurations.
 *
 */
public class TestLocalVersioningRestResource extends AbstractLocalVersioningRestResource
{
    /**
     * The value serialized for every GET, whatever the request URI.
     */
    public static final String GET_RESPONSE = "TestLocalVersioningRestResource";

	public TestLocalVersioningRestResource(ILocalVersioningRestService serviceContext)
	{
		super(serviceContext);
	}

    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            serializeConfigurationData(response, GET_RESPONSE, null);
        }
        catch (SerializeException e)
        {
            // A serialization failure is turned into an error response rather than rethrown, so
            // only an IOException leaves this method.
            ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
