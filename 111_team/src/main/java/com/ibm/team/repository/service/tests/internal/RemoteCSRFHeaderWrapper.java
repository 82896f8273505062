/*
 * Wraps a servlet request so getHeader answers null for every name and getHeaderNames enumerates
 * nothing, while all other methods delegate to the wrapped request as HttpServletRequestWrapper
 * does.
 */
package com.ibm.team.repository.service.tests.internal;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class RemoteCSRFHeaderWrapper extends HttpServletRequestWrapper {

	public RemoteCSRFHeaderWrapper(HttpServletRequest request) {
		super(request);
	}
	
	@Override
	public String getHeader(String name) {
		return null;
	}
	
    @Override
    public Enumeration getHeaderNames() {
        Vector<String> vector = new Vector<String>();
        return vector.elements();
    }

}
