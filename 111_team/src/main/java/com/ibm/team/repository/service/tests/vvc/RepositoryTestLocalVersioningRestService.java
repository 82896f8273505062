/*
 * Raw REST service published under the localVersioning alias that forwards GET, POST and PUT
 * requests to ILocalVersioningRestService. Only a GET whose uri is exactly testResource takes
 * another path: a new TestLocalVersioningRestResource is built for that request around the real
 * REST service and handles it.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.annotation.ProvidesService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.internal.vvc.rest.ILocalVersioningRestResource;
import com.ibm.team.repository.service.vvc.ILocalVersioningRestService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Service(
		provides = { @ProvidesService(
				service = IRepositoryTestLocalVersioningRestService.class,
				uriAlias = "localVersioning" )
		},
		requiredServices = {
				ILocalVersioningRestService.class
		}
)
@SuppressWarnings("restriction")
public class RepositoryTestLocalVersioningRestService extends TeamRawService 
implements IRepositoryTestLocalVersioningRestService{

	/** 
	 * Special URI that has a test implementation of the Local Versioning REST service.
	 */
	public static final String TEST_CUSTOM_URI_HANDLING = "testResource";
	
	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.TeamRawService#perform_GET(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void perform_GET(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		
		// The match is exact and case-sensitive; any other uri, including a longer one starting
		// with testResource, goes to the real service.
		if(uri.equals(TEST_CUSTOM_URI_HANDLING)){
			ILocalVersioningRestResource testResource = new TestLocalVersioningRestResource(getRestService());
			testResource.perform_GET(uri, req, resp);
		}
		else{
		
			getRestService().perform_GET(uri, req, resp);
		}
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		
		// POST and PUT have no test path and always go to the real service.
		getRestService().perform_POST(uri, req, resp);
	}

	@Override
	public void perform_PUT(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		
		getRestService().perform_PUT(uri, req, resp);
	}

	// Fetched through getService on each request rather than held in a field.
	private ILocalVersioningRestService getRestService() {
		
		return getService(ILocalVersioningRestService.class);
	}
	
}
