/*
 * Registers a raw service under the URI alias lpa, and its GET handler forwards each request to
 * the servlet path /WEB-INF/lpa, which then produces the response.
 */
package com.ibm.team.lpa.app;

import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.annotation.ProvidesService;
import com.ibm.team.repository.service.annotation.Service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Service(provides=@ProvidesService(uriAlias="lpa", service=LpaWebService.ILpaWebService.class))
public class LpaWebService extends TeamRawService {
    
    public void perform_GET(String rawUri, HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
    	try
    	{
    		// A forward passes the same request and response objects to the target, so nothing may
    		// be committed to resp before this call.
    		req.getRequestDispatcher("/WEB-INF/lpa").forward(req,resp);
    	}
    	catch (ServletException e)
    	{
    		// ServletException is not declared by perform_GET, so it is wrapped unchecked, while
    		// IOException propagates as declared.
    		throw new RuntimeException(e);
    	}
    }


    
    public interface ILpaWebService extends ITeamRestService {
        
    }

}
