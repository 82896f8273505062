/*
 * Lets a request through when the admins guard or the debug guard allows it. Otherwise an
 * authenticated user gets 403, and an anonymous one is redirected to the identity page with the
 * requested URI as redirectPath.
 */
package com.ibm.team.repository.service.rest;

import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestGuard;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.team.repository.service.Messages;

import java.io.IOException;

/**
 * Servlet guard that lets in the users either {@link JazzAdminsGuard} or {@link JazzDebugGuard}
 * lets in. Another authenticated user gets 403; an anonymous one is sent to authenticate.
 */
public class JazzAdminsOrDebugGuard extends RestGuard {

   private static final String NLS_accessDenied = "JazzAdminsOrDebugGuard.accessDenied";
   private static Messages messages = Messages.getMessages(JazzAdminsOrDebugGuard.class);

   private final JazzAdminsGuard adminsGuard = new JazzAdminsGuard();
   private final JazzDebugGuard debugGuard = new JazzDebugGuard();

   @Override /* RestGuard */
   public boolean guard(RestRequest req, RestResponse res) throws RestException {
      try {
         if (isRequestAllowed(req))
            return true;

         // A user who is already signed in gains nothing from another login, so the request is
         // refused outright.
         if (req.getRemoteUser() != null)
            throw new RestException(403, messages.getClientString(NLS_accessDenied));

         String redirectTo = req.getRequestURI().toString();
         res.sendRedirect(req.getContextPath() + "/authenticated/identity?redirectPath=" + redirectTo);
         return false;

      } catch (IOException e) {
         // A failed redirect is reported as a 500 error.
         throw new RestException(500, e);
      }
   }

   public boolean isRequestAllowed(RestRequest req) {
      // This short-circuits: the debug guard is only asked when the admins guard refuses.
      return adminsGuard.isRequestAllowed(req) || debugGuard.isRequestAllowed(req);
   }
}
