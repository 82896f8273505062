/*
 * Admits a request whose user has the JazzAdmins role, or whose principal the access file grants
 * for the target servlet's class. An authenticated user who fails both checks gets a 403. An
 * anonymous request is redirected to the identity page, and guard returns false. An IOException
 * from the redirect becomes a 500.
 */
package com.ibm.team.repository.service.rest;

import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestGuard;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.rest.internal.AccessMgr;

import java.io.IOException;

/**
* Servlet guard that restricts access to JazzAdmins users and users granted access through AccessMgr.
*/
public class JazzAdminsGuard extends RestGuard {


   private static final String NLS_accessDenied = "JazzAdminsGuard.accessDenied";
   private static Messages messages = Messages.getMessages(JazzAdminsGuard.class);

   @Override /* RestGuard */
   public boolean guard(RestRequest req, RestResponse res) throws RestException {
      try {

         if (isRequestAllowed(req))
            return true;
         
         // If we've authenticated user as non-administrator, show Forbidden error.
         if (req.getRemoteUser() != null)
            throw new RestException(403, messages.getClientString(NLS_accessDenied));

         // Not authenticated, redirect to authentication service.
         String redirectTo = req.getRequestURI().toString();
         // The current request URI is passed as redirectPath.
         res.sendRedirect(req.getContextPath() + "/authenticated/identity?redirectPath=" + redirectTo);
         return false;

      } catch (IOException e) {
         throw new RestException(500, e);
      }
   }
   
   /**
    * The role check comes first, and with no principal the access file is never consulted.
    */
   public boolean isRequestAllowed(RestRequest req) {
      if (req.isUserInRole("JazzAdmins"))
         return true;

      if (req.getUserPrincipal() == null)
         return false;

      if (AccessMgr.isAccessAllowed(req.getServlet().getClass(), req.getUserPrincipal().getName()))
         return true;

      return false;
   }
}
