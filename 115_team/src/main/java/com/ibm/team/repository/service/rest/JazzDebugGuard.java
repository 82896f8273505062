/*
 * Admits a request when the user has the JazzDebug role, when the access file grants the servlet's
 * class to the principal, or when the debug-users system property lists the principal. Otherwise
 * guard throws a 403 and never redirects.
 */
package com.ibm.team.repository.service.rest;

import com.ibm.juno.core.utils.StringUtils;
import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestGuard;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.rest.internal.AccessMgr;

public class JazzDebugGuard extends RestGuard {

   private static final String NLS_accessDenied = "JazzDebugGuard.accessDenied";

   private static final String SP_debugUsers = "com.ibm.team.repository.debug.users";

   private static Messages messages = Messages.getMessages(JazzDebugGuard.class);

   @Override
   public boolean guard(RestRequest req, RestResponse res) throws RestException {

      if (isRequestAllowed(req))
         return true;

      throw new RestException(403, messages.getClientString(NLS_accessDenied));
   }

   public boolean isRequestAllowed(RestRequest req) {
      if (req.isUserInRole("JazzDebug"))
         return true;

      // Anonymous requests are refused here before any user name is needed.
      if (req.getUserPrincipal() == null)
         return false;

      String user = req.getUserPrincipal().getName();

      if (AccessMgr.isAccessAllowed(req.getServlet().getClass(), user))
         return true;

      // Comma-separated list of user ids, "*" or the JazzAdmins role name.
      String debugUsers = System.getProperty(SP_debugUsers);
      // An unset or empty property admits nobody through this path.
      if (!StringUtils.isEmpty(debugUsers)) {
         for (String name : debugUsers.split(",")) {
            // Entries are trimmed, so in "user1, *" the entry " *" still admits every
            // authenticated user.
            name = name.trim();
            if (name.equals("*"))
               return true;

            // The entry "JazzAdmins" admits members of that role rather than a user with that
            // name.
            if (name.equals("JazzAdmins") && req.isUserInRole("JazzAdmins"))
               return true;

            if (name.equals(user))
               return true;
         }
         // No entry matched.
         return false;
      }
      return false;
   }
}
