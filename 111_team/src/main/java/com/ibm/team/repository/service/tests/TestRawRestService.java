/*
 * A raw REST test service whose POST handler sets status 200 and writes no body, whatever the path
 * or request.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestRawRestService extends TeamRawService implements ITestRawRestService {
    
    public void perform_POST(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
    }

}
