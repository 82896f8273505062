/*
 * Exercises the role-asserting service through two tests. The first calls getAssertRole for
 * "JazzAdmins" as the secured user TestJazzAdmin1, under a copied service context whose HTTP
 * request is wrapped in RemoteCSRFHeaderWrapper. The second expects an IllegalArgumentException
 * when the role name is null.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.IRoleAssertingService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import javax.servlet.http.HttpServletRequest;

public class RoleAssertingServiceTest extends AbstractRemoteServiceTestCase {

    public RoleAssertingServiceTest(String name) {
        super(name);
    }

    @Secure(userid="TestJazzAdmin1")
    public void testAssertAdminWithoutCSRFHeader() throws TeamRepositoryException {

        // A copy is changed rather than the live context, so the wrapped request exists only in
        // this copy.
        TeamServiceContext thisContext = TeamServiceContext.duplicateContext();
        HttpServletRequest wrapper = new RemoteCSRFHeaderWrapper(thisContext.getHttpServletRequest());
        thisContext.setHttpServletRequest(wrapper);
        // setCurrent returns the context it replaces, and the finally block puts it back.
        TeamServiceContext oldContext = TeamServiceContext.setCurrent(thisContext);
        try {
            IRoleAssertingService.ParamRoleName paramRoleName = new IRoleAssertingService.ParamRoleName();
            paramRoleName.roleName = "JazzAdmins";
            getService(IRoleAssertingService.class).getAssertRole(paramRoleName);
        } finally {
            // Restoring in finally means that later calls on this thread never see the wrapped
            // request, even if getAssertRole throws.
            TeamServiceContext.setCurrent(oldContext);
        }
    }

    public void testRoleAssertingServiceNullParameter() throws TeamRepositoryException {
        IRoleAssertingService.ParamRoleName paramRoleName = new IRoleAssertingService.ParamRoleName();
        paramRoleName.roleName = null;
        try {
            getService(IRoleAssertingService.class).getAssertRole(paramRoleName);
            // This line is reached only if the call returns normally; any exception other than
            // IllegalArgumentException propagates and fails the test.
            fail("Above call should have failed because of the null parameter");
        } catch (IllegalArgumentException e) {
            // Expecting exception
        }
    }
}
