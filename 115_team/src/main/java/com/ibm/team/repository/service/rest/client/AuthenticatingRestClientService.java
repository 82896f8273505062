/*
 * Builds RestClients whose HTTP requests are sent through the authenticating client service
 * instead of directly. Each request goes either as the application's functional user or through
 * the per-request send. createClient instantiates the serializer and parser classes and hands off
 * to createClient2.
 */
package com.ibm.team.repository.service.rest.client;

import com.ibm.juno.client.RestClient;
import com.ibm.juno.core.parser.Parser;
import com.ibm.juno.core.serializer.Serializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

@Service(requiredServices = {
	IAuthenticatingClientService.class})
public class AuthenticatingRestClientService
	extends AbstractService
	implements IAuthenticatingRestClientService {
	
	@Override
	public RestClient createClient(final boolean useFunctionalUser, Class<? extends Serializer<?>> serializer, Class<? extends Parser<?>> parser) throws TeamRepositoryException {
		try {
			// newInstance needs an accessible no-arg constructor, and instantiation failures are
			// wrapped in TeamRepositoryException.
			return createClient2(useFunctionalUser, serializer.newInstance(), parser.newInstance());
		} catch (InstantiationException e) {
			throw new TeamRepositoryException(e);
		} catch (IllegalAccessException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	@Override
	public RestClient createClient2(final boolean useFunctionalUser, Serializer<?> serializer, Parser<?> parser) throws TeamRepositoryException {
		// The anonymous subclass replaces only execute, and the service is looked up again on
		// every request rather than once at creation.
		return new RestClient(serializer, parser) {
			@Override
            protected HttpResponse execute(HttpUriRequest req) throws Exception {
				IAuthenticatingClientService s = getAuthenticatingClientService();
				final IClientResponse r;
				// useFunctionalUser is captured when the client is built and applies to every
				// request that client sends.
				if (useFunctionalUser)
					r = s.sendAsApplicationWithResponse(null, req);
				else
					r = s.sendWithResponse(null, req, true);
				// The raw HttpResponse from the client response is handed back to RestClient for
				// parsing.
				return r.getResponse();
			}
		};
	}
	
	private IAuthenticatingClientService getAuthenticatingClientService() {
		return getService(IAuthenticatingClientService.class);
	}
}
